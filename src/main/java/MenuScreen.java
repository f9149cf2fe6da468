/*
 * Runs the game's front end: an intro splash, a carousel main menu, and the settings, high-score,
 * help/about, confirmation, name-entry and more-games screens. The host calls paint every frame
 * and handleKey for each key press and release. Both switch on the static state byte. handleKey
 * sets text, needsLayout and firstFrame before it changes state, so the next paint wraps the new
 * text and replays the panel-opening animation. A nonzero return from handleKey tells the caller
 * to leave the menu, and releaseResources always runs first, dropping images and stopping sound.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images, state, the intro flags and the transition counters are static, so they carry over to the
 * next MenuScreen built. Selection, scrolling and text layout belong to each instance.
 */
public final class MenuScreen {
    /**
     * While true, paint shows only the pause panel and handleKey ignores every key except -7,
     * which resumes.
     */
    private boolean paused = false;
    private static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private Font helpFont;
    private static BigFoot midlet;
    /**
     * Shared by every instance; track 0 is played with the looping flag whenever music is switched
     * on.
     */
    public static SoundPlayer soundPlayer = new SoundPlayer();
    /**
     * Set from the default font in the constructor, then replaced by paintHelp and paintMessage
     * before they call wrapText, which divides by it.
     */
    public static int lineHeight;
    /**
     * Text of the current screen: the title for settings, the body for help, about and the
     * confirmations. wrapText replaces it with a copy in which '¶' has become a space.
     */
    private String text;
    /**
     * Computed by wrapText as maxHeight / lineHeight + 1. paintHelp draws linesVisible - 1 lines
     * and clips to linesVisible - 3 of them.
     */
    private int linesVisible;
    private int lineCount;
    /**
     * Set to -1 or +1 while Up or Down is held on help/about, and reset to 0 on any key release.
     */
    private int scrollDir = 0;
    /**
     * Set to 0 on a press, which already scrolled once. paintHelp then counts 1 (no move), 2 (move
     * and back to 1), 2 (move), and so on. After one idle frame the text moves one step per frame
     * while held.
     */
    private int scrollTick = 0;
    /**
     * Start index of each wrapped line in text. Entry lineCount holds text.length() as an end
     * marker, so 100 entries allow at most 99 lines.
     */
    private int[] lineOffsets = new int[100];
    /**
     * Pixels moved per scroll step; scrollPos and maxScroll count steps, not pixels.
     */
    private int scrollStep = 5;
    private int maxScroll = 0;
    private int scrollPos = 0;
    /**
     * Current item. On the main menu it is an offset into the labels in getMenuLabel, shifted by
     * one when extraMenuItem is false. On settings it is the row, from 0 to 2.
     */
    private int selected;
    /**
     * Which more-games picture is shown, 0 to 2, loaded from the resource /smg1 to /smg3.
     */
    private static int splashIndex = 0;
    /**
     * Frame counter for the intro; paint adds one before each splash frame. The first frame is
     * -40. The logo shows from -40 to -20 and the second image from -19 to -1. The wipe ends once
     * the counter passes splashDuration.
     */
    private static int splashTimer = -41;
    /**
     * Static, so the splash plays only once per run, however many MenuScreen objects are built.
     */
    private static boolean introDone = false;
    private static byte state;
    /**
     * True when the high-score table was opened through showResults. That shows the Menu label
     * instead of Back and puts the carousel on item 1 on return.
     */
    private boolean hasSaved;
    /**
     * Set by a left press to draw the highlighted arrow, cleared on any key release.
     */
    private boolean leftPressed = false;
    private boolean rightPressed = false;
    /**
     * Copied from HighScores.canContinue. When true, label 0 (continue) is reachable and selected
     * maps straight to label indices. When false, every label index is selected + 1.
     */
    private boolean extraMenuItem;
    /**
     * Tells paintHelp and paintMessage to wrap text again on their next frame; handleKey sets it
     * before opening those screens.
     */
    private boolean needsLayout = true;
    private static boolean transitionDone = true;
    /**
     * Seven characters edited on the name screen and stored with HighScores.setPlayerName.
     */
    public char[] nameChars;
    /**
     * Frames the band wipe needs. Band k is full at frame k + 15, and the last band is
     * Screen.height / 15. For a height of 320 that is 21 + 15 = 36.
     */
    private int splashDuration;
    /**
     * Setting this true makes drawPanelTransition replay its opening animation on the next panel
     * paint.
     */
    public static boolean firstFrame = true;
    private static int transitionPhase = 1;
    private static int transitionTick = 0;
    public static Image menuBackground;
    private static Image logoImage;
    private static Image splashFlash;
    private static Image arrowLeftPressed;
    private static Image arrowRightPressed;
    private static Image arrowLeft;
    private static Image arrowRight;
    public static Image softKeyBar = null;
    /**
     * Cursor blink counter. Ticks 1 to 7 draw the underscore, 8 to 10 hide it, and 11 resets to 0,
     * giving an 11-frame cycle.
     */
    public int blinkTick = 0;
    /**
     * Position of the edited character, 0 to 6, wrapping at both ends.
     */
    public int cursorIndex = 0;
    /**
     * Zero lets the next left or right press change the more-games picture. A press sets it to 1
     * or 2, and paintMoreGames clears it, so only one change happens per painted frame.
     */
    private static byte splashInput = 0;
    private static Image moreGamesImage = null;
    private static final byte SCREEN_MENU = 18;
    private static final byte SCREEN_MESSAGE = 19;
    private static final byte SCREEN_NAME = 20;
    private static final byte SCREEN_OPTIONS = 12;
    private static final byte SCREEN_HIGHSCORES = 13;
    private static final byte SCREEN_HELP = 14;
    private static final byte SCREEN_ABOUT = 15;
    private static final byte SCREEN_MOREGAMES = 22;
    private static final byte SCREEN_EXIT = 17;
    /**
     * Pixel offset and direction for the one label that scrolls sideways. They are shared by every
     * drawScrollingText call and restart when the text changes.
     */
    private int labelScrollOffset = 0;
    private int labelScrollDir = 1;
    private String lastScrollText = "";

    /**
     * Opens on the main menu with the first item. Images are loaded only when menuBackground is
     * null, which is true on the first build and after releaseResources. If loading throws, the
     * exception is swallowed and the remaining images stay null.
     */
    public MenuScreen(BigFoot midlet) {
        extraMenuItem = HighScores.canContinue;
        state = SCREEN_MENU;
        selected = 0;
        hasSaved = false;
        MenuScreen.midlet = midlet;
        // See splashDuration: one band per 15 pixels of height plus 15 frames for the last band to
        // fill.
        splashDuration = Screen.height / 15 + 15;
        lineHeight = defaultFont.getHeight();
        new Button(33, 128, lineHeight, "+", 2);
        nameChars = HighScores.getPlayerName();
        try {
            if (menuBackground == null) {
                menuBackground = Image.createImage("/mbg");
                logoImage = Image.createImage("/logo");
                splashFlash = Image.createImage("/ssc");
                arrowLeftPressed = Image.createImage("/alp");
                arrowRightPressed = Image.createImage("/arp");
                arrowLeft = Image.createImage("/al");
                arrowRight = Image.createImage("/ar");
                softKeyBar = Image.createImage("/skb");
            }

        } catch (Exception unused) {
        }
        // Starts looping music when enabled; resume does the same after a pause.
        if (HighScores.musicEnabled) {
            soundPlayer.play(0, true);
        }
    }

    /**
     * Called by the host to show the table after a game. The flag changes the soft-key label and
     * the item selected on return.
     */
    public final void showResults() {
        hasSaved = true;
        state = SCREEN_HIGHSCORES;
    }

    public final void paint(Graphics g) {
        // Until the intro finishes, every frame paints only the splash.
        if (!introDone) {
            splashTimer++;
            paintSplash(g);
            return;
        }
        // The background is drawn first each frame, and each sub-screen paints its panel over it.
        g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);

        if (paused) {
            // Panel at y 65, height 80, drawn with the same opening animation as the confirmation
            // screens.
            drawPanelTransition(g, 25, 65, 80);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(16777215);
            g.drawString(Localization.strings[Localization.keyPause][0], Screen.width / 2, 107, Graphics.BOTTOM | Graphics.HCENTER);
            Screen.drawSoftKeys(g, "", Localization.strings[Localization.keyResume][0]);
            return;
        }
        switch (state) {
            case SCREEN_MENU: {
                paintMenu(g);
                return;
            }
            case SCREEN_OPTIONS: {
                paintOptions(g);
                return;
            }
            case SCREEN_HIGHSCORES: {
                paintHighScores(g);
                return;
            }
            case SCREEN_HELP:
            // Help and About share one painter; paintHelp picks the heading by state.
            case SCREEN_ABOUT: {
                paintHelp(g);
                return;
            }
            case SCREEN_EXIT: {
                paintMessage(g);
                return;
            }
            case SCREEN_MESSAGE: {
                paintMessage(g);
                return;
            }
            case SCREEN_NAME: {
                paintNameInput(g);
                return;
            }
            case SCREEN_MOREGAMES: {
                paintMoreGames(g);
                return;
            }
        }
    }

    private void paintSplash(Graphics g) {
        // The wipe below leaves a narrow clip, so the clip is reset to the full screen at the
        // start of each frame.
        g.setClip(0, 0, Screen.width, Screen.height);
        // The dark fill and logo cover frames -40 to -20. The branch below then draws the second
        // image over the centre for frames -19 to -1.
        if (splashTimer <= -20 && splashTimer > -42) {
            g.setColor(0x33);
            g.fillRect(0, 0, Screen.width, Screen.height);
            g.drawImage(logoImage, Screen.width / 2, Screen.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (splashTimer < 0 && splashTimer > -20) {
            g.drawImage(splashFlash, Screen.width / 2, Screen.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Ends the intro and drops both splash images, which are not drawn again while introDone
        // stays true.
        if (splashTimer > splashDuration) {
            introDone = true;
            logoImage = null;
            splashFlash = null;
            System.gc();
        } else {
            // Reveals the background in 15-pixel bands. At frame t, band t - i gets a strip i
            // pixels high, so band k grows one pixel per frame from frame k + 1 to k + 15. The
            // image is drawn 15 - i pixels low, so its content slides into place. For t at or
            // below zero all strips lie above the screen.
            for (int i = 1; i <= 15; i++) {
                g.setClip(0, (splashTimer - i) * 15, Screen.width, i);
                g.drawImage(menuBackground, 0, 15 - i, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    private void paintMenu(Graphics g) {
        // The carousel bar is 180 pixels wide, centred, with its top 59 pixels above the bottom.
        // Arrows are inset 9 and 8 pixels, and the pressed versions are drawn over them while a
        // key is held.
        g.drawImage(arrowLeft, (Screen.width - 180) / 2 + 9, Screen.height - 59 + 17, Graphics.LEFT | Graphics.TOP);
        g.drawImage(arrowRight, (Screen.width + 180) / 2 - 8, Screen.height - 59 + 17, Graphics.RIGHT | Graphics.TOP);
        if (leftPressed) {
            g.drawImage(arrowLeftPressed, (Screen.width - 180) / 2 + 9, Screen.height - 59 + 17, Graphics.LEFT | Graphics.TOP);
        }
        if (rightPressed) {
            g.drawImage(arrowRightPressed, (Screen.width + 180) / 2 - 8, Screen.height - 59 + 17, Graphics.RIGHT | Graphics.TOP);
        }
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(f);
        g.setColor(15394819);
        String s = getMenuLabel(selected);
        // A label up to 144 pixels wide is centred. A longer one scrolls in a 144-pixel window
        // that starts 18 pixels inside the bar.
        if (f.stringWidth(s) <= 144) {
            g.drawString(s, Screen.width / 2, Screen.height - 59 + 11, Graphics.TOP | Graphics.HCENTER);
        } else {
            drawScrollingText(g, s, (Screen.width - 180) / 2 + 18, Screen.height - 59 + 11, 144, Graphics.LEFT | Graphics.TOP, true);
        }
        Screen.drawSoftKeys(g, Localization.strings[Localization.keySelect][0], Localization.strings[Localization.keyExit][0]);
    }

    private void paintNameInput(Graphics g) {
        System.out.println("showNameInput");
        // While the panel is still opening, only the growing panel is drawn this frame.
        if (!drawPanelTransition(g, 25, 42, 116)) {
            return;
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.setColor(0xffffff);
        int centerX = Screen.width / 2;
        g.drawString(Localization.strings[Localization.keyPlayerName][0], centerX, 42 + 6, Graphics.TOP | Graphics.HCENTER);
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(f);
        int cw = f.charWidth('W');
        // Each of the seven cells is as wide as 'W', and characters are centred in their cell. For
        // a width of 240 and a 'W' 10 pixels wide: x = 120 - 35 + 4 = 89, so centres run from 89
        // to 149.
        int x = Screen.width / 2 - (7 * cw) / 2 + 4;
        for (int i = 0; i < 7; i++) {
            g.drawString("" + nameChars[i], x + i * cw, 58 + 42, Graphics.TOP | Graphics.HCENTER);
        }
        blinkTick++;
        if (blinkTick < 8) {
            // The underscore sits 3 pixels below the characters, under the cell at cursorIndex.
            g.drawString("_", x + cursorIndex * cw, 61 + 42, Graphics.TOP | Graphics.HCENTER);
        } else if (blinkTick > 10) {
            blinkTick = 0;
        }
        Screen.drawSoftKeys(g, Localization.strings[Localization.keySelect][0], Localization.strings[Localization.keyBack][0]);
    }

    private void paintOptions(Graphics g) {
        if (!drawPanelTransition(g, 25, 42, 116)) {
            return;
        }
        // The labels are rebuilt every frame, so a language change shows on the very next paint.
        // Value index 0 is used when a flag is on and 1 when off.
        String[] items = new String[]{Localization.strings[Localization.keyMusic][0] + " : " + Localization.strings[Localization.keySoundTypes][HighScores.musicEnabled ? 0 : 1],
                Localization.strings[Localization.keySound][0] + " : " + Localization.strings[Localization.keySoundTypes][HighScores.soundEnabled ? 0 : 1],
                Localization.strings[Localization.keyLanguage][0] + " : " + Localization.strings[Localization.keyLang][BigFoot.currentLanguage]};
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(f);
        g.setColor(0xffffff);
        g.drawString(text, Screen.width / 2, 42 + 6, Graphics.TOP | Graphics.HCENTER);
        f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(f);
        // Rows start at y 88 and are one pixel more than the font height apart.
        int lh = f.getHeight() + 1;
        // The room for a row is the screen width less 66 and two arrow heights; with a width of
        // 240 and arrows 10 high that is 154. A row that fits gets arrows 4 pixels from its ends.
        // Otherwise the arrows are fixed at the panel edges and the text scrolls between them.
        if (f.stringWidth(items[selected]) <= Screen.width - 50 - 16 - 2 * arrowLeft.getHeight()) {
            g.drawImage(arrowLeft, Screen.width / 2 - f.stringWidth(items[selected]) / 2 - 4, 88 + selected * lh + 8 - 2, Graphics.RIGHT | Graphics.TOP);
            g.drawImage(arrowRight, Screen.width / 2 + f.stringWidth(items[selected]) / 2 + 4, 88 + selected * lh + 8 - 2, Graphics.LEFT | Graphics.TOP);
            if (leftPressed) {
                g.drawImage(arrowLeftPressed, Screen.width / 2 - f.stringWidth(items[selected]) / 2 - 4, 88 + selected * lh + 8 - 2, Graphics.RIGHT | Graphics.TOP);
            }
            if (rightPressed) {
                g.drawImage(arrowRightPressed, Screen.width / 2 + f.stringWidth(items[selected]) / 2 + 4, 88 + selected * lh + 8 - 2, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            g.drawImage(arrowLeft, 33 + arrowLeft.getHeight() - 4, 88 + selected * lh + 8 - 6, Graphics.RIGHT | Graphics.TOP);
            g.drawImage(arrowRight, Screen.width - 25 - 8 - arrowLeft.getHeight() + 4, 88 + selected * lh + 8 - 6, Graphics.LEFT | Graphics.TOP);
            if (leftPressed) {
                g.drawImage(arrowLeftPressed, 33 + arrowLeft.getHeight() - 4, 88 + selected * lh + 8 - 6, Graphics.RIGHT | Graphics.TOP);
            }
            if (rightPressed) {
                g.drawImage(arrowRightPressed, Screen.width - 25 - 8 - arrowLeft.getHeight() + 4, 88 + selected * lh + 8 - 6, Graphics.LEFT | Graphics.TOP);
            }
        }
        // Only the selected row scrolls; other long rows are drawn clipped and still.
        for (int i = 0; i < items.length; i++) {
            g.setClip(0, 0, Screen.width, Screen.height);
            if (f.stringWidth(items[i]) <= Screen.width - 50 - 16 - 2 * arrowLeft.getHeight()) {
                g.drawString(items[i], Screen.width / 2, 88 + i * lh, Graphics.TOP | Graphics.HCENTER);
            } else {
                drawScrollingText(g, items[i], 33 + arrowLeft.getHeight(), 88 + i * lh, Screen.width - 50 - 16 - 2 * arrowLeft.getHeight(), Graphics.LEFT | Graphics.TOP, i == selected);
            }
        }
        Screen.drawSoftKeys(g, Localization.strings[Localization.keyChange][0], Localization.strings[Localization.keyBack][0]);
    }

    private void paintHighScores(Graphics g) {
        if (!drawPanelTransition(g, 25, 42, 116)) {
            return;
        }
        int y = 50;
        g.setColor(0xffffff);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        // Five rows: rank and name at the left edge, score from the centre, time right-aligned at
        // width - 33, each row the small font's height plus 2 apart.
        for (int i = 0; i < 5; i++) {
            g.drawString(Integer.toString(i + 1) + "." + HighScores.names[i], 33, y,
                    Graphics.LEFT | Graphics.TOP);
            g.drawString("" + HighScores.scores[i] + "p", Screen.width >> 1, y,
                    Graphics.LEFT | Graphics.TOP);
            g.drawString(TextFormatter.formatTime(HighScores.times[i]), Screen.width - 25 - 8, y,
                    Graphics.RIGHT | Graphics.TOP);
            y += font.getHeight() + 2;
        }
        Screen.drawSoftKeys(g, "", hasSaved ? Localization.strings[Localization.keyMenu][0] : Localization.strings[Localization.keyBack][0]);
    }

    private void paintHelp(Graphics g) {
        // Layout runs once per entry, before the transition check, so it is ready by the first
        // frame that draws text. The wrap width is the screen width less 70.
        if (needsLayout) {
            helpFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(helpFont);
            lineHeight = helpFont.getHeight() + 2;
            wrapText(text, helpFont, Screen.width - 2 * 8 - 2 * 25
                    - 4, 42 + 74);
            // Scroll range in steps: lines beyond the visible ones, plus 3, in pixels over
            // scrollStep. With 30 lines, 14-pixel lines and 9 visible: (30 - 9 + 3) * 14 / 5 = 67.
            maxScroll = (((lineCount - linesVisible) + 3) * lineHeight) / scrollStep;
            needsLayout = false;
        }
        if (!drawPanelTransition(g, 25, 42, 116)) {
            return;
        }
        int y = 0;
        // Scrolling while a key is held; see scrollTick for the timing.
        scrollTick++;
        if (scrollDir != 0) {
            if (scrollTick == 2) {
                scrollTick = 1;
                scrollBy(scrollDir);
            }
        }
        g.setFont(defaultFont);
        g.setColor(0xffffff);
        g.drawString(state == SCREEN_HELP ? Localization.strings[Localization.keyHelp][0] : Localization.strings[Localization.keyAbout][0],
                Screen.width / 2, 42 + 6, Graphics.TOP | Graphics.HCENTER);
        g.setFont(helpFont);
        y = 42 + 8 + defaultFont.getHeight();
        // The clip shows linesVisible - 3 lines under the heading, so lines partly scrolled off
        // are cut at the edges.
        g.setClip(31, y, Screen.width - 25 - 8 + 4, lineHeight * (linesVisible - 3));
        for (int i = 0; i < linesVisible - 1; i++) {
            try {
                g.drawString(text.substring(lineOffsets[(scrollPos * scrollStep / lineHeight + i)], lineOffsets[(scrollPos * scrollStep / lineHeight + i + 1)]), 33, y + i * lineHeight - scrollPos * scrollStep % lineHeight, Graphics.LEFT | Graphics.TOP);
            } catch (Exception ex) {
            }
        }
        g.setClip(0, 0, Screen.width, Screen.height);
        // The scrollbar sits just inside the panel's right edge. Both values are raised by one so
        // drawScrollbar never divides by zero.
        drawScrollbar(g, Screen.width - 25 - 8 - 2, 63, 6, 78, maxScroll + 1, scrollPos + 1);
        Screen.drawSoftKeys(g, "", Localization.strings[Localization.keyBack][0]);
    }

    private void paintMessage(Graphics g) {
        if (!drawPanelTransition(g, 25, 65, 80)) {
            return;
        }
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(f);
        g.setColor(0xffffff);
        // Wraps at most once per entry into a box 56 pixels narrower than the screen.
        if (needsLayout) {
            lineHeight = f.getHeight() + 2;
            wrapText(text, f, Screen.width - 2 * 25 - 6, 42 + 34);
            needsLayout = false;
        }
        // Centres the block around y 105; for example, 3 lines of 18 pixels start at 105 - 27 =
        // 78.
        int y = 105 - (lineCount * lineHeight) / 2;
        for (int i = 0; i < lineCount; i++) {
            g.drawString(text.substring(lineOffsets[i], lineOffsets[i + 1]), Screen.width / 2, y + i * lineHeight + 2, Graphics.TOP | Graphics.HCENTER);
        }
        Screen.drawSoftKeys(g, Localization.strings[Localization.keyYes][0], Localization.strings[Localization.keyNo][0]);
    }

    private void paintMoreGames(Graphics g) {
        // Loads the current picture on first paint; handleKey reloads it when the index changes
        // and clears it on Back.
        if (moreGamesImage == null) {
            System.out.println("Load splashMoreGames");
            try {
                moreGamesImage = Image.createImage("/smg" + String.valueOf(splashIndex + 1));
            } catch (Exception ex) {
            }
        }
        g.setColor(0x000000);
        g.drawRect(-2, -2, moreGamesImage.getWidth() + 2 + 1, moreGamesImage.getHeight() + 2 + 1);
        g.drawImage(moreGamesImage, 0, 0, 0);
        // Opens the gate for the next left or right press; see splashInput.
        splashInput = 0;
        g.drawImage(arrowLeft, arrowLeft.getWidth(), Screen.height / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(arrowRight, Screen.width - arrowLeft.getWidth(), Screen.height / 2, Graphics.TOP | Graphics.HCENTER);
        if (leftPressed) {
            g.drawImage(arrowLeftPressed, arrowLeft.getWidth(), Screen.height / 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (rightPressed) {
            g.drawImage(arrowRightPressed, Screen.width - arrowLeft.getWidth(), Screen.height / 2, Graphics.TOP | Graphics.HCENTER);
        }
        Screen.drawMessage(g, "", Localization.strings[Localization.keyBack][0], true);
    }

    /**
     * Draws text clipped to a window w pixels wide starting at x. A label with scrolling false is
     * drawn still. With scrolling true it moves one pixel per call, bouncing between its two ends.
     * The clip is always reset to the full screen afterwards.
     */
    private void drawScrollingText(Graphics g, String text, int x, int y, int w, int anchor, boolean scrolling) {
        int tw = g.getFont().stringWidth(text);
        g.setClip(x, 0, w, Screen.height);
        if (!scrolling) {
            g.drawString(text, x, y, anchor);
            g.setClip(0, 0, Screen.width, Screen.height);
            return;
        }
        // A new label restarts the bounce from offset 0 moving right.
        if (!lastScrollText.equals(text)) {
            System.out.println(lastScrollText + ", " + text);
            lastScrollText = new String(text);
            System.out.println(lastScrollText + ", " + text);
            labelScrollOffset = 0;
            labelScrollDir = 1;
        }
        labelScrollOffset += labelScrollDir;
        if (labelScrollDir == 1) {
            // Turns back once the rest of the text is narrower than w - 1. For a 200-pixel label
            // in 144 pixels it turns at offset 58, then moves back until the offset reaches -1.
            if (tw - labelScrollOffset < w - 1) {
                labelScrollDir = -1;
            }
        } else {
            if (labelScrollOffset < 0) {
                labelScrollDir = 1;
            }
        }
        g.drawString(text, x - labelScrollOffset, y, anchor);
        g.setClip(0, 0, Screen.width, Screen.height);
    }

    /**
     * Draws the green panel and returns true only once it is fully open. After firstFrame is set,
     * three frames return false with the panel inset by 3, 2 and 1 seventh of h at top and bottom.
     * For h 116 the heights are 20, 52 and 84 pixels. Later frames draw the full 116 and return
     * true.
     */
    private static boolean drawPanelTransition(Graphics g, int x, int y, int h) {
        if (firstFrame) {
            firstFrame = false;
            transitionPhase = 1;
            transitionDone = false;
        } else {
            // Phase 1 without a fresh firstFrame skips straight to the full panel.
            if (transitionPhase == 1) {
                transitionPhase = 4;
            }
        }
        // After the panel is full, four more frames are counted before transitionDone becomes
        // true.
        if (transitionPhase == 4 && !transitionDone) {
            transitionTick++;
            if (transitionTick == 4) {
                transitionTick = 0;
                transitionDone = true;
            }
        }
        g.setColor(6782209);
        int n = h / 7;
        g.fillRect(x, y + n * (4 - transitionPhase), Screen.width - 2 * x, h - 2 * n * (4 - transitionPhase));
        if (transitionPhase < 4) {
            transitionPhase++;
            return false;
        }
        return true;
    }

    private static void drawScrollbar(Graphics g, int x, int y, int w, int length, int docSize, int position) {
        g.setColor(0xffffff);
        // Lines from here draw an up-pointing triangle at the top of the track and a down-pointing
        // one at its bottom.
        g.drawLine(x, y + w / 2, x + w, y + w / 2);
        g.drawLine(x, y + w / 2, x + w / 2, y);
        g.drawLine(x + w / 2, y, x + w, y + w / 2);
        g.drawLine(x, y + length + w / 2, x + w, y + length + w / 2);
        g.drawLine(x, y + length + w / 2, x + w / 2, y + length + w);
        g.drawLine(x + w / 2, y + length + w, x + w, y + length + w / 2);
        // The drawn height is length minus (length - thumbLength) * (docSize - 1) / docSize. It
        // fills the whole track when docSize is 1. With length 78 and docSize 4 it is 78 - 39 =
        // 39, and at position 4 it starts 39 pixels down, so its bottom meets the track end.
        int thumbLength = length / 3;
        // The thumb is a third of the track long (length/3). Its offset is in proportion to
        // (position-1)/docSize, and docSize must be non-zero. Callers pass maxScroll+1 and
        // scrollPos+1, so both are at least 1 when maxScroll ≥ 0.
        g.drawRect(x, y + w / 2 + ((length - thumbLength) * (position - 1)) / docSize, w, length - ((length - thumbLength) * (docSize - 1)) / docSize);
    }

    /**
     * Adds one step and then clamps, so scrollPos stays within 0 to maxScroll for the steps of -1
     * and +1 that handleKey and paintHelp pass.
     */
    private void scrollBy(int y) {
        scrollPos += y;
        if (scrollPos + y > maxScroll) {
            scrollPos = maxScroll;
        }
        if (scrollPos + y < 0) {
            scrollPos = 0;
        }
    }

    // '¶' marks a forced line break and is replaced by a space
    private void wrapText(String text, Font font, int width, int maxHeight) {
        // lineHeight must already match the font being wrapped, because the visible count is taken
        // from it here.
        linesVisible = maxHeight / lineHeight + 1;
        char[] chars = text.toCharArray();
        // lastBreak holds the index just before a break character. A new line then starts at
        // lastBreak + 2, which skips the break character itself. For a space at index 10,
        // lastBreak is 9 and the next line starts at 11. It starts at -2, as if before the text.
        int lastBreak = -2;
        int currentLine = 1;
        int currentChar = 0;
        int newLine = 0;
        lineOffsets[0] = 0;
        while (currentChar < chars.length) {
            // These characters are break points; lastBreak tracks the latest one seen on the
            // current line.
            if ((chars[currentChar] == ' ') || (chars[currentChar] == '¶')
                    || (chars[currentChar] == '-') || (chars[currentChar] == '.')
                    || (chars[currentChar] == '@') || (chars[currentChar] == ',')) {
                lastBreak = currentChar - 1;
            }
            // Measures from the current line's start up to and including the current character.
            newLine = font.stringWidth(text.substring(lineOffsets[currentLine - 1],
                    currentChar + 1));
            if ((newLine >= width) || (chars[currentChar] == '¶')) {
                // If a break point lies after the line start, the new line begins just past it.
                // For text "AB CD" that overflows at D, the space at 2 gives lastBreak 1 and the
                // next line starts at 3.
                if (lineOffsets[currentLine - 1] < lastBreak + 2) {
                    lineOffsets[currentLine] = lastBreak + 2;
                } else {
                    // If there is no break point on the line, the scan runs on to the next break
                    // character and cuts there. The long word then stays whole on one line, wider
                    // than width.
                    while ((currentChar < chars.length)
                            && (chars[currentChar] != ' ')
                            && (chars[currentChar] != '-')
                            && (chars[currentChar] != '.')
                            && (chars[currentChar] != '@')
                            && (chars[currentChar] != ',')) {
                        currentChar++;
                    }
                    lineOffsets[currentLine] = currentChar;
                }
                currentLine++;
                // currentChar equals chars.length here when the inner scan reached the end of
                // the text.
                if (currentChar < chars.length && chars[currentChar] == '¶') {
                    chars[currentChar] = ' ';
                }
            }
            currentChar++;
        }
        lineCount = currentLine;
        // End marker, so each line i is the substring from lineOffsets[i] to lineOffsets[i + 1],
        // the last one included.
        lineOffsets[lineCount] = text.length();
        this.text = new String(chars);
    }

    /**
     * Label string for the given menu option
     * @param option
     *            menu option to get label
     */
    private String getMenuLabel(int option) {
        // Returns null outside the main menu and for indices 6 and 8, which have no case; the
        // left/right handling in handleKey never stops on 6 or 8.
        String label = null;
        if (state == SCREEN_MENU) { // Main menu
            switch (option + (extraMenuItem ? 0 : 1)) {
                case 0: {
                    label = Localization.strings[Localization.keyContinue][0];
                    break;
                }
                case 1: {
                    label = Localization.strings[Localization.keyQuickraceGame][0];
                    break;
                }
                case 2: {
                    label = Localization.strings[Localization.keyWorldcupGame][0];
                    break;
                }
                case 3: {
                    label = Localization.strings[Localization.keySettings][0];
                    break;
                }
                case 4: {
                    label = Localization.strings[Localization.keyHighScores][0];
                    break;
                }
                case 5: {
                    label = Localization.strings[Localization.keyHelp][0];
                    break;
                }
                case 7: {
                    label = Localization.strings[Localization.keyMoreGames][0];
                    break;
                }
                case 9: {
                    label = Localization.strings[Localization.keyAbout][0];
                    break;
                }
                case 10: {
                    label = Localization.strings[Localization.keyExit][0];
                    break;
                }
            }

        }
        return label;
    }

    /**
     * Returns 0 to stay on the menu. Codes 3, 4 and 5 come only after releaseResources has run.
     * Key -6 acts as the first soft-key label (Select, Yes, Change) and -7 as the second (Back,
     * No, Exit, Resume).
     */
    public final int handleKey(int key, int gameAction, boolean pressed) {
        if (key == Canvas.KEY_STAR && pressed) {
            return 0;
        }
        // Any release clears arrow highlights and held scrolling. Until the intro ends, every key
        // is treated as a release.
        if (!pressed || !introDone) {
            leftPressed = false;
            rightPressed = false;
            scrollDir = 0;
            return 0;
        }
        if (paused) {
            if (key == -7) {
                resume();
            }
            return 0;
        }
        switch (state) {
            case SCREEN_MENU: {
                if (key == -6 || key == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                    // Entering any sub-screen resets scrolling and queues a fresh layout and panel
                    // animation.
                    scrollPos = 0;
                    needsLayout = true;
                    firstFrame = true;
                    hasSaved = false;
                    switch (selected + (extraMenuItem ? 0 : 1)) {
                        case 0: {
                            releaseResources();
                            return 4;
                        }
                        case 1: {
                            HighScores.gameType = 0;
                            // With extraMenuItem set, starting a new game first asks for
                            // confirmation; otherwise the quick race starts at once.
                            if (extraMenuItem) {
                                text = Localization.strings[Localization.keyTextConfirmStart][0];
                                state = SCREEN_MESSAGE;
                            } else {
                                releaseResources();
                                return 3;
                            }
                            break;
                        }
                        case 2: {
                            // World cup is game type 1 or later, keeping any higher series type
                            // already set. Quick race above sets it to 0. SCREEN_MESSAGE later
                            // uses gameType == 0 to tell the two modes apart.
                            HighScores.gameType = Math.max(HighScores.gameType, 1);
                            if (extraMenuItem) {
                                text = Localization.strings[Localization.keyTextConfirmStart][0];
                                state = SCREEN_MESSAGE;
                            } else {
                                state = SCREEN_NAME;
                            }
                            break;
                        }
                        case 3: {
                            selected = 0;
                            text = Localization.strings[Localization.keySettings][0];
                            state = SCREEN_OPTIONS;
                            break;
                        }
                        case 4: {
                            state = SCREEN_HIGHSCORES;
                            break;
                        }
                        case 5: {
                            text = Localization.strings[Localization.keyHelpText][0];
                            state = SCREEN_HELP;
                            break;
                        }
                        case 7: {
                            text = Localization.strings[Localization.keyMoreGames][0];
                            state = SCREEN_MOREGAMES;
                            break;
                        }
                        case 9: {
                            text = Localization.strings[Localization.keyAboutText][0];
                            state = SCREEN_ABOUT;
                            break;
                        }
                        case 10: {
                            text = Localization.strings[Localization.keyExitText][0];
                            state = SCREEN_EXIT;
                            break;
                        }
                    }

                }
                if (key == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
                    leftPressed = true;
                    selected--;
                    // Moving left from a label index of 7 or 9 skips the empty index below. Past
                    // the first item the selection wraps to Exit, label 10. Without extraMenuItem,
                    // going left from Help (selected 4) goes to High Scores (selected 3).
                    if (selected + (extraMenuItem ? 0 : 1) == 6 || selected + (extraMenuItem ? 0 : 1) == 8) {
                        selected--;
                    }
                    if (selected < 0) {
                        selected = 9 + (extraMenuItem ? 1 : 0);
                    }
                }
                if (key == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
                    rightPressed = true;
                    selected++;
                    if (selected + (extraMenuItem ? 0 : 1) == 6 || selected + (extraMenuItem ? 0 : 1) == 8) {
                        selected++;
                    }
                    if (selected >= 10 + (extraMenuItem ? 1 : 0)) {
                        selected = 0;
                    }
                }
                if (key == -7) {
                    needsLayout = true;
                    firstFrame = true;
                    text = Localization.strings[Localization.keyExitText][0];
                    state = SCREEN_EXIT;
                }
                return 0;
            }
            case SCREEN_OPTIONS: {
                if (key == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
                    selected--;
                    if (selected < 0) {
                        selected = 2;
                    }
                }
                if (key == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                    selected++;
                    if (selected >= 3) {
                        selected = 0;
                    }
                }
                // Right and Select both step the setting forward. For the two flags, Left below
                // does the same toggle, and only the language moves the other way.
                if (key == Canvas.KEY_NUM6 || (key == -6)
                        || key == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE
                        || gameAction == Canvas.RIGHT) {
                    rightPressed = true;
                    switch (selected) {
                        case 0: {
                            HighScores.musicEnabled = !HighScores.musicEnabled;
                            if (HighScores.musicEnabled) {
                                soundPlayer.play(0, true);
                            } else {
                                soundPlayer.stop();
                            }
                            break;
                        }
                        case 1: {
                            HighScores.soundEnabled = !HighScores.soundEnabled;
                            break;
                        }
                        case 2: {
                            // The language wraps through every entry of the language-name list,
                            // and Localization.init reloads the strings for the new index.
                            BigFoot.currentLanguage++;
                            if (BigFoot.currentLanguage >= Localization.strings[Localization.keyLang].length) {
                                BigFoot.currentLanguage = 0;
                            }
                            Localization.init();
                            break;
                        }
                    }

                }
                if (key == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
                    leftPressed = true;
                    switch (selected) {
                        case 0: {
                            HighScores.musicEnabled = !HighScores.musicEnabled;
                            if (HighScores.musicEnabled) {
                                soundPlayer.play(0, true);
                            } else {
                                soundPlayer.stop();
                            }
                            break;
                        }
                        case 1: {
                            HighScores.soundEnabled = !HighScores.soundEnabled;
                            break;
                        }
                        case 2: {
                            BigFoot.currentLanguage--;
                            if (BigFoot.currentLanguage < 0) {
                                BigFoot.currentLanguage = Localization.strings[Localization.keyLang].length - 1;
                            }
                            Localization.init();
                            break;
                        }
                    }
                }
                if (key == -7) {
                    // Returns the carousel to Settings, label index 3, and saves the settings
                    // before leaving.
                    selected = extraMenuItem ? 3 : 2;
                    Screen.saveSettings();
                    state = SCREEN_MENU;
                }
                return 0;
            }
            case SCREEN_HIGHSCORES: {
                if (key == -7) {
                    // After a finished game (hasSaved) the selection goes to 1; otherwise it
                    // returns to High Scores, label 4.
                    selected = hasSaved ? 1 : (extraMenuItem ? 4 : 3);
                    state = SCREEN_MENU;
                }
                return 0;
            }
            case SCREEN_HELP:
            case SCREEN_ABOUT: {
                if (key == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                    scrollDir = 1;
                    scrollTick = 0;
                    scrollBy(scrollDir);
                }
                if (key == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
                    scrollDir = -1;
                    scrollTick = 0;
                    scrollBy(scrollDir);
                }
                if (key == -7) {
                    // Both sums land on the label of the screen being left: Help gives label 5 and
                    // About gives label 9, with or without extraMenuItem.
                    selected = (extraMenuItem ? 5 : 4)
                            + (state == SCREEN_ABOUT ? 4 : (state == 23 ? 3
                                    : (state == SCREEN_MOREGAMES ? 2 : (
                                    state == 21 ? 1 : 0))));
                    state = SCREEN_MENU;
                }
                return 0;
            }
            case SCREEN_EXIT: {
                // Confirming exit returns 5. BigFoot.exitToBrowser keeps whatever the more-games
                // screen set, and No clears it.
                if (key == -6) {
                    releaseResources();
                    return 5;
                }
                if (key == -7) {
                    BigFoot.exitToBrowser = false;
                    state = SCREEN_MENU;
                }
                return 0;
            }
            case SCREEN_MESSAGE: {
                if (key == -6) {
                    // Type 0 is the quick race, which starts straight away. World cup first goes
                    // through name entry.
                    if (HighScores.gameType == 0) {
                        releaseResources();
                        return 3;
                    }
                    state = SCREEN_NAME;
                }
                if (key == -7) {
                    state = SCREEN_MENU;
                }
                return 0;
            }
            case SCREEN_NAME: {
                if (!pressed) {
                    scrollDir = 0;
                    return 0;
                }
                // Left and right move the cursor around the seven cells, wrapping at both ends.
                if (gameAction == Canvas.LEFT) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 6;
                    }
                }
                if (gameAction == Canvas.RIGHT) {
                    cursorIndex++;
                    if (cursorIndex > 6) {
                        cursorIndex = 0;
                    }
                }
                if (gameAction == Canvas.UP) {
                    scrollDir = 1;
                    splashTimer = 0;
                    changeNameChar(scrollDir);
                }
                if (gameAction == Canvas.DOWN) {
                    scrollDir = -1;
                    splashTimer = 0;
                    changeNameChar(scrollDir);
                }
                if (key == -7) {
                    state = SCREEN_MENU;
                }
                if (key == -6 || gameAction == Canvas.FIRE) {
                    firstFrame = true;
                    // Puts the carousel one below the game type before returning 3 with the edited
                    // name stored.
                    selected = HighScores.gameType - 1;
                    HighScores.setPlayerName(new String(nameChars));
                    releaseResources();
                    return 3;
                }
                return 0;
            }
            case SCREEN_MOREGAMES: {
                // Picture changes are accepted only while splashInput is 0. With the gate open,
                // any key reloads the picture for the current index.
                if (splashInput == 0) {
                    if (key == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
                        rightPressed = true;
                        splashInput = 1;
                        splashIndex++;
                        if (splashIndex > 2) {
                            splashIndex = 0;
                        }
                    }
                    if (key == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
                        leftPressed = true;
                        splashInput = 2;
                        splashIndex--;
                        if (splashIndex < 0) {
                            splashIndex = 2;
                        }
                    }
                    System.out.println("currentSplash = " + splashIndex);
                    try {
                        moreGamesImage = Image.createImage("/smg" + String.valueOf(splashIndex + 1));
                    } catch (Exception ex) {
                    }
                }
                if (key == -7) {
                    moreGamesImage = null;
                    splashInput = 0;
                    // Returns the carousel to More Games, label 7, with or without extraMenuItem.
                    selected = extraMenuItem ? 7 : 6;
                    state = SCREEN_MENU;
                }
                // Select opens the exit confirmation with BigFoot.exitToBrowser set, so a Yes
                // there returns 5 with that flag true.
                if (key == -6 || key == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                    BigFoot.exitToBrowser = true;
                    needsLayout = true;
                    firstFrame = true;
                    text = Localization.strings[Localization.keyExitText][0];
                    state = SCREEN_EXIT;
                }
                return 0;
            }
        }
        return 0;
    }

    /**
     * Cycles the character under the cursor through space and A to Z. Up from space gives 'A' in
     * place of '!', Up from 'Z' gives space in place of '['. Down from space gives 'Z' in place of
     * code 31, and Down from 'A' gives space in place of '@'.
     */
    private void changeNameChar(int i) {
        nameChars[cursorIndex] += i;
        if (nameChars[cursorIndex] == '!') {
            nameChars[cursorIndex] = 'A';
        }
        if (nameChars[cursorIndex] == '[') {
            nameChars[cursorIndex] = ' ';
        }
        if (nameChars[cursorIndex] == 31) {
            nameChars[cursorIndex] = 'Z';
        }
        if (nameChars[cursorIndex] == '@') {
            nameChars[cursorIndex] = ' ';
        }
    }

    public final void pause() {
        // Repeated pauses are ignored, so music is stopped once.
        if (paused) {
            return;
        }
        paused = true;
        soundPlayer.stop();
    }

    private void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        if (HighScores.musicEnabled) {
            soundPlayer.play(0, true);
        }
    }

    /**
     * Drops the shared images and this instance's line table and stops sound before the menu is
     * left. A later constructor reloads the images because menuBackground is null.
     */
    private void releaseResources() {
        menuBackground = null;
        logoImage = null;
        splashFlash = null;
        arrowLeftPressed = null;
        arrowRightPressed = null;
        arrowLeft = null;
        arrowRight = null;
        moreGamesImage = null;
        lineOffsets = null;
        soundPlayer.stop();
        System.gc();
    }
}
