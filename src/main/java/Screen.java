/*
 * Runs the game's full-screen canvas and its main loop. A thread started by the constructor
 * repeats a frame at most ten times a second: it waits out the frame, passes the keys queued by
 * keyPressed and keyReleased to the menu or the game, applies the state the handler returns,
 * updates the game and paints. screenState selects the active screen (1 game, 2 menu, 3 exiting).
 * The game and the settings are each kept in their own record store, rewritten as a single record.
 * Text passed to logError replaces the frame with an error screen until a key is pressed.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class Screen extends FullCanvas implements Runnable {

    /**
     * Set by the constructor so the static helpers can reach the display and the MIDlet.
     */
    public static Display display;
    public static BigFoot midlet;
    private MenuScreen menuScreen;
    private Game playScreen;
    /**
     * saveGame, saveSettings and flush go through this field, so a Screen must have been
     * constructed before they are called.
     */
    private static Screen instance;
    /**
     * Length of the last frame in milliseconds, raised to 100 when the frame finished early; the
     * FPS readout uses it.
     */
    public static long frameTimeMs = 0;
    public static int width = 208;
    public static int height = 208;
    /**
     * 1 game, 2 menu, 3 exiting; it starts at the menu.
     */
    private static int screenState = 2;
    /**
     * Starts true so the first resumeGame clears it and a later pauseGame takes effect.
     */
    private boolean paused = true;
    /**
     * Stops run from pausing before the canvas has first become current.
     */
    private boolean firstFrame = true;
    /**
     * While set, key events are dropped and paint draws nothing.
     */
    private boolean busy = false;
    private boolean showFps = false;
    private int idleTicks = 0;
    private int exitTicks = 0;
    /**
     * Lets paint draw once per loop pass; run clears it just before asking for a repaint.
     */
    private boolean frameDrawn = false;
    /**
     * Settings are saved once each time play starts; returning to the menu clears the flag for the
     * next game.
     */
    private boolean settingsSaved = false;
    /**
     * Key codes and press/release flags queued by the event thread and drained by run, up to ten
     * per frame.
     */
    private int[] keyQueue = new int[10];
    private boolean[] keyDownQueue = new boolean[10];
    private int keyQueueSize = 0;
    private int paintCount = 0;
    /**
     * -3 means the property is not yet checked, -2 codes are disabled, -1 idle, 0 after '#', 10 to
     * 90 after the first digit, 11 to 99 once a code is complete.
     */
    private byte cheatState = -3;
    /**
     * Each entry ends with a newline; any content makes paint show the error screen.
     */
    private static String errorLog = "";
    private static String debugLog = "";
    private static boolean showDebugLog = false;
    private static boolean showBackground = true;

    public Screen(Display display, BigFoot midlet) {
        // Order matters: settings load between the two Localization.init calls, and the loop
        // thread starts only after menuScreen exists, so its first frame has a screen to use.
        instance = this;
        Screen.display = display;
        Screen.midlet = midlet;
        Localization.init();
        loadSettings();
        Localization.init();
        menuScreen = new MenuScreen(midlet);
        new Thread(this).start();
        HighScores.modeIndex++;
    }

    public final void keyPressed(int keyCode) {
        // Codes are checked before the busy and exit tests, so they are seen even while key input
        // is blocked.
        handleCheat(keyCode);
        if (screenState == 3 || busy) {
            return;
        }
        // Any key press dismisses the error screen.
        if (hasErrors()) {
            clearErrors();
        }
        // At most ten key events are kept per frame; further ones are dropped until run empties
        // the queue. The queue is locked while run empties it.
        synchronized (keyQueue) {
            if (keyQueueSize < 10) {
                keyQueue[keyQueueSize] = keyCode;
                keyDownQueue[keyQueueSize] = true;
                keyQueueSize++;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // Releases are queued like presses, but they never clear the error screen.
        if (screenState == 3 || busy) {
            return;
        }
        synchronized (keyQueue) {
            if (keyQueueSize < 10) {
                keyQueue[keyQueueSize] = keyCode;
                keyDownQueue[keyQueueSize] = false;
                keyQueueSize++;
            }
        }
    }

    private void processAction(int keyCode, boolean keyDown) {
        if (screenState == 3) {
            return;
        }
        int keyAction = 0;
        try {
            // getGameAction throws for a key code that isn't valid; the catch leaves keyAction at
            // 0.
            keyAction = getGameAction(keyCode);
            // FIRE on a soft key is not treated as a game action
            if (keyAction == FIRE && (keyCode == -7 || keyCode == -6)) {
                keyAction = 0;
            }
        } catch (Exception e) {
        }
        // Handlers return 0 to stay on the current screen; only 1 to 5 change state.
        int nextScreenState = 0;
        switch (screenState) {
            case 1:
                nextScreenState = playScreen.handleKey(keyCode, keyAction, keyDown);
                break;
            case 2:
                nextScreenState = menuScreen.handleKey(keyCode, keyAction, keyDown);
                break;
        }
        switch (nextScreenState) {
            // Back to the menu: an unfinished game and the settings are saved first, and the game
            // stays in memory so Continue can reuse it.
            case 1:
                if (playScreen != null && !playScreen.isFinished()) {
                    saveGame();
                    saveSettings();
                }
                System.gc();
                menuScreen = new MenuScreen(midlet);
                screenState = 2;
                break;
            // The game is over: it is discarded and a fresh menu shows the results.
            case 2:
                playScreen = null;
                System.gc();
                menuScreen = new MenuScreen(midlet);
                menuScreen.showResults();
                screenState = 2;
                break;
            // A new game is started and marked as continuable.
            case 3:
                menuScreen = null;
                playScreen = null;
                System.gc();
                playScreen = new Game();
                HighScores.canContinue = true;
                screenState = 1;
                playScreen.resume();
                break;
            // Continue: the saved game is loaded only when no game is in memory, otherwise the one
            // in memory resumes.
            case 4:
                menuScreen = null;
                System.gc();
                if (playScreen == null) {
                    playScreen = new Game();
                    loadGame();
                }
                screenState = 1;
                playScreen.resume();
                break;
            // Exit: progress is saved at once and updateFrame ends the application two frames
            // later.
            case 5:
                screenState = 3;
                saveProgress();
                menuScreen = null;
                playScreen = null;
                System.gc();
                break;
        }
    }

    private void updateFrame() {
        // Exceptions are swallowed so one failing frame does not stop the loop.
        try {
            if (screenState == 3) {
                exitTicks++;
                // notifyDestroyed is called once, on the second frame after exit starts. It does
                // not call destroyApp, so destroyApp is called first: it saves progress and asks
                // for the more-games page when that was chosen.
                if (exitTicks == 2) {
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                }
                return;
            }
            // Back at the menu, the flag is cleared so the next game start saves the settings
            // again.
            if (screenState == 2 && settingsSaved) {
                settingsSaved = false;
            }
            if (screenState == 1) {
                if (!settingsSaved) {
                    saveSettings();
                    settingsSaved = true;
                }
                if (playScreen != null) {
                    playScreen.process();
                }
            }
        } catch (Exception e) {
        }
    }

    public final void paint(Graphics g) {
        // Repaints requested by the system between frames draw nothing.
        if (frameDrawn) {
            return;
        }
        try {
            if (screenState == 3) {
                frameDrawn = true;
                return;
            }
            // The error screen takes priority over the game and the menu.
            if (hasErrors()) {
                drawErrors(g);
                frameDrawn = true;
                return;
            }
            if (busy) {
                frameDrawn = true;
                return;
            }
            paintCount++;
            switch (screenState) {
                case 1:
                    playScreen.paint(g);
                    break;
                case 2:
                    menuScreen.paint(g);
                    break;
            }
            if (showFps) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0xFFFFFF);
                if (frameTimeMs > 0) {
                    // The fraction has no zero padding: 100 ms shows "10.0", 120 ms shows "8.333";
                    // the check against zero avoids a division by zero.
                    g.drawString("FPS = " + (1000 / frameTimeMs) + "." + (1000000 / frameTimeMs) % 1000, 5, 5, 0);
                }
            }
            if (showDebugLog) {
                drawDebugLog(g);
            }
        } catch (Exception e) {
            logError("GameCanvas.paint", e);
        }
        frameDrawn = true;
    }

    /**
     * The whole store is deleted first so the new data is always record 1, which loadRecord reads;
     * the delete fails harmlessly when no store exists yet.
     */
    private void saveRecord(String recordName, boolean isGame) {
        RecordStore rs = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        byte[] info = null;
        try {
            RecordStore.deleteRecordStore(recordName);
            System.out.println("savePreparing - RS deleted.");
        } catch (Exception e) {
            System.out.println("savePreparing - deleteRS - aborted. -> " + e);
        }
        try {
            System.out.println("savePreparing - writting...");
            rs = RecordStore.openRecordStore(recordName, true);
            if (isGame) {
                // With isGame, playScreen must not be null; a failure is logged and so shows on
                // the error screen.
                playScreen.save(o);
            } else {
                HighScores.save(o);
            }
            info = b.toByteArray();
            rs.addRecord(info, 0, info.length);
            b.close();
            o.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            logError("Screen.saveRecord", e);
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    private void loadRecord(String recordName, boolean isGame) {
        RecordStore rs = null;
        ByteArrayInputStream b = null;
        DataInputStream i = null;
        byte[] info = null;
        try {
            System.out.println("rsName = " + recordName);
            // If the store is missing, rs stays null and getRecord below throws, which sends a
            // first run down the default path.
            rs = RecordStore.openRecordStore(recordName, false);
        } catch (Exception e) {
            System.out.println("loadPreparing - opening aborted -> " + e);
        }
        try {
            System.out.println("loadPreparing - reading...");
            info = rs.getRecord(1);
            b = new ByteArrayInputStream(info);
            i = new DataInputStream(b);
            if (isGame) {
                playScreen.load(i);
            } else {
                HighScores.load(i);
            }
            rs.closeRecordStore();
            b.close();
            i.close();
            System.out.println("reading ended.");
        } catch (Exception e) {
            System.out.println(">>>>>>>>> reading aborted. -> " + e);
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) {
            }
            try {
                b.close();
            } catch (Exception ignored) {
            }
            try {
                i.close();
            } catch (Exception ignored) {
            }
            // A failed game load turns off Continue; a failed settings load resets the scores and
            // writes the defaults back.
            if (isGame) {
                HighScores.canContinue = false;
            } else {
                HighScores.reset();
                saveSettings();
            }
        }
    }

    public static void saveGame() {
        instance.saveRecord("MTBG", true);
    }

    private void loadGame() {
        loadRecord("MTBG", true);
    }

    public static void saveSettings() {
        instance.saveRecord("MTBS", false);
    }

    private void loadSettings() {
        loadRecord("MTBS", false);
    }

    public static void drawMessage(Graphics graphics, String s1, String s2, boolean withSoftKeyBar) {
        if (withSoftKeyBar) {
            // withSoftKeyBar adds the soft key bar along the bottom edge.
            graphics.drawImage(MenuScreen.softKeyBar, 0, height - MenuScreen.softKeyBar.getHeight(), 0);
        }
        HighScores.drawSoftKeyLabels(graphics, s1, s2);
    }

    /**
     * Makes any pending repaint happen now, before returning.
     */
    public static void flush() {
        instance.serviceRepaints();
    }

    public static void drawSoftKeys(Graphics graphics, String s1, String s2) {
        HighScores.drawSoftKeyLabels(graphics, s1, s2);
    }

    public final void run() {
        // time follows the planned start of each frame: after 30 ms of work it gains 30 and then
        // 70, the thread sleeps 70 ms, and frameTimeMs reads 100.
        long time = System.currentTimeMillis();
        try {
            while (true) {
                // Once the canvas has been current, losing visibility pauses the game even without
                // a hideNotify.
                if (!isShown() && !firstFrame) {
                    pauseGame();
                }
                if (display.getCurrent() == this) {
                    firstFrame = false;
                }
                frameTimeMs = System.currentTimeMillis() - time;
                time += frameTimeMs;
                // cap the loop at 10 frames per second
                if (frameTimeMs < 100) {
                    time += 100 - frameTimeMs;
                    Thread.sleep(100 - frameTimeMs);
                    frameTimeMs = 100;
                }
                // Queued keys are handled after the wait; once exit is chosen, the rest are
                // discarded. Keys pressed meanwhile wait for the lock and go to the next frame.
                synchronized (keyQueue) {
                    for (int i = 0; i < keyQueueSize; i++) {
                        processAction(keyQueue[i], keyDownQueue[i]);
                        if (screenState == 3) {
                            break;
                        }
                    }
                    keyQueueSize = 0;
                }
                updateFrame();
                frameDrawn = false;
                // serviceRepaints blocks until paint finishes, so frames never overlap.
                super.repaint();
                super.serviceRepaints();
            }
        } catch (Exception e) {
            // On any uncaught exception a new thread restarts the loop with fresh timing and this
            // one ends.
            new Thread(this).start();
            return;
        }
    }

    public final void saveProgress() {
        // An unfinished game is suspended and written before the settings; the settings are
        // written in every case.
        if (playScreen != null && !playScreen.isFinished()) {
            playScreen.suspend();
            saveGame();
        }
        saveSettings();
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        resumeGame();
    }

    public final void pauseGame() {
        // The paused flag makes repeated calls harmless; the menu and game are paused only when
        // they exist.
        if (paused) {
            return;
        }
        paused = true;
        if (menuScreen != null) {
            menuScreen.pause();
        }
        if (playScreen != null) {
            playScreen.suspend();
        }
    }

    public final void resumeGame() {
        if (!paused) {
            return;
        }
        // Only the flag changes; neither the menu nor the game is called.
        paused = false;
    }

    // Debug codes entered as '#' followed by two digits; only active when the CheatsEnable property is set.
    private void handleCheat(int keyCode) {
        if (cheatState == -2) {
            return;
        }
        if (cheatState == -3) {
            // The application property is read on the first key only; if it is absent every later
            // call returns at once.
            cheatState = (byte) ((midlet.getAppProperty("CheatsEnable") == null) ? -2 : -1);
            if (cheatState == -2) {
                return;
            }
        }
        // '0' or any other key cancels the code. Pressing '#', '8', '8' gives 88 and toggles the
        // FPS display.
        if (keyCode == KEY_POUND) {
            cheatState = 0;
        } else if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            if (cheatState == 0) {
                cheatState = (byte) (10 * (keyCode - KEY_NUM1 + 1));
                return;
            }
            if (cheatState > 0) {
                // A second digit completes the code in the range 11 to 99; a digit with no '#'
                // before it leaves the state idle.
                cheatState += (keyCode - KEY_NUM1 + 1);
            }
        } else {
            cheatState = -1;
        }
        // Any complete code, known or not, returns the state to idle afterwards.
        if (cheatState > 10) {
            System.out.println("Cheat: #" + cheatState);
            switch (cheatState) {
                case 21:
                    resumeGame();
                    break;
                case 22:
                    pauseGame();
                    break;
                case 23:
                    showNotify();
                    break;
                case 24:
                    hideNotify();
                    break;
                case 25:
                    try {
                        midlet.startApp();
                    } catch (Exception e) {
                    }
                    break;
                case 26:
                    try {
                        midlet.pauseApp();
                    } catch (Exception e) {
                    }
                    break;
                case 27:
                    try {
                        midlet.destroyApp(true);
                    } catch (Exception e) {
                    }
                    break;
                case 28:
                    try {
                        midlet.destroyApp(false);
                    } catch (Exception e) {
                    }
                    break;
                case 88:
                    showFps = !showFps;
                    break;
                case 97:
                    clearDebugLog();
                    break;
                case 98:
                    showBackground = !showBackground;
                    break;
                case 99:
                    showDebugLog = !showDebugLog;
                    break;
            }
            cheatState = -1;
        }
    }

    public static void logError(String errMsg, Exception e) {
        // e must not be null, since its toString is called.
        errorLog += errMsg + "\n";
        System.out.println("Error added : " + errMsg + " " + e.toString());
    }

    private static boolean hasErrors() {
        if (errorLog.equals("")) {
            return false;
        }
        return true;
    }

    private static void clearErrors() {
        errorLog = "";
    }

    private static void clearDebugLog() {
        debugLog = "";
    }

    private static void drawErrors(Graphics g) {
        g.setColor(0);
        // Each newline-terminated entry is drawn on its own line, 20 pixels apart starting at y
        // 10; text after the last newline is not drawn.
        g.fillRect(0, 0, 400, 400);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int lastBreakIndex = 0;
        int currentLine = 0;
        try {
            for (int i = 0; i < errorLog.length(); i++) {
                if (errorLog.charAt(i) == '\n') {
                    g.drawString(errorLog.substring(lastBreakIndex, i), 5, 10 + 20 * currentLine++, Graphics.TOP | Graphics.LEFT);
                    lastBreakIndex = i + 1;
                }
            }
        } catch (Exception e) {
        }
    }

    private static void drawDebugLog(Graphics g) {
        if (!showBackground) {
            g.setColor(0);
            // Unless the background is kept, a black 320×240 area is painted first; the clip set
            // next stays in effect after the call.
            g.fillRect(0, 0, 320, 240);
        }
        g.setClip(0, 0, 320, 240);
        g.setColor(0xFF0000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int lastBreakIndex = 0;
        int currentLine = 0;
        try {
            for (int i = 0; i < debugLog.length(); i++) {
                if (debugLog.charAt(i) == '\n') {
                    g.drawString(debugLog.substring(lastBreakIndex, i), 5, 5 + 13 * currentLine++, Graphics.TOP | Graphics.LEFT);
                    lastBreakIndex = i;
                }
            }
        } catch (Exception e) {
        }
    }
}
