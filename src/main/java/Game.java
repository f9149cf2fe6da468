/*
 * Runs one play session of a race game on a MIDP canvas, either as a single race (game type 0) or
 * as a 12-race series whose track for each race comes from seriesTracks. A byte state drives both
 * paint and handleKey: 0 is racing, 3 is the race-over prompt, 1 is the standings table, 4 is the
 * final summary and 2 is the finished screen. process advances the current TextFormatter race.
 * When the race ends, it moves to state 2 or 3 and adds points and times to the six cars' totals,
 * with car 0 as the player. handleKey steps through states 3, 1, 4 and 2 on key -6 and restarts
 * from state 2 on key -7. save and load write and read the same field order, followed by the
 * race's own data.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
    /**
     * Series points per car, indexed by car. Index 0 is the player, and indices 1 to 5 map to
     * opponent names 0 to 4.
     */
    public int[] scores;
    /**
     * Summed race times per car, used as the tie-break in the standings when scores are equal and
     * stored with high scores.
     */
    public long[] times;
    /**
     * Races finished in a series. It counts up to 12 and also selects the next track from
     * seriesTracks.
     */
    public int levelIndex;
    /**
     * Starts true, so process does nothing and paint shows the resume prompt until resume is
     * called.
     */
    private boolean suspended;
    public byte state;
    public TextFormatter level;
    public static String playerName;
    public int gameType;
    /**
     * Cleared by drawSummary. After that, the win picture is drawn without the 3-second pause.
     */
    private static boolean showDelay = true;
    private static Font font;
    /**
     * Six colour indices below 27, picked so that no two are within distance 1 of each other. They
     * are shared statically and saved with the game.
     */
    public static byte[] opponentColors;
    /**
     * One row per series game type, read with gameType - 1. Each entry is passed to TextFormatter
     * as the track for one race.
     */
    private static final int[][] seriesTracks;
    /**
     * The player's place in the last standings drawn, with 0 meaning first.
     */
    public byte rank;
    /**
     * True once the player's series total has gone into the high-score table. Key -6 on the
     * finished screen then returns 2 instead of 1.
     */
    public boolean won;

    public Game() {
        this.scores = new int[6];
        this.times = new long[6];
        this.suspended = true;
        this.state = 0;
        this.won = false;
        try {
            this.gameType = HighScores.gameType;
            // Type 0 uses the localized default name, and other types use the stored name.
            // Localization must be fully loaded here, since key 3 is missing after its first init.
            Game.playerName = ((this.gameType == 0) ? Localization.strings[Localization.keyDefaultPlayerName][0] : new String(HighScores.getPlayerName()));
            Game.opponentColors = new byte[6];
            final Random pickColors = new Random();
            for (int i = 0; i <= 5; ++i) {
                // A draw that lands within distance 1 of an earlier colour decrements i, so the
                // outer loop draws that slot again.
                Game.opponentColors[i] = (byte)(Math.abs(pickColors.nextInt()) % 27);
                System.out.println("opponentColors[i] = " + Game.opponentColors[i]);
                for (int j = 0; j < i; ++j) {
                    if (ImageAssets.colorDistance(Game.opponentColors[i], Game.opponentColors[j]) <= 1) {
                        --i;
                    }
                }
            }
            for (int i = 0; i <= 5; ++i) {
                this.scores[i] = 0;
                this.times[i] = 0L;
            }
            this.levelIndex = 0;
            System.out.println("GAME iGameType = " + this.gameType);
            if (this.gameType == 0) {
                // A single race builds its track from levelIndex itself, which is 0 here.
                this.level = new TextFormatter(this.levelIndex, this.gameType);
            }
            else {
                // Series types look up the track for the current race by levelIndex, so
                // seriesTracks needs one row per non-zero game type and 12 entries in each row.
                this.level = new TextFormatter(Game.seriesTracks[this.gameType - 1][this.levelIndex], this.gameType);
            }
        }
        catch (Exception e) {
            // Any exception is only logged, and the constructor still returns.
            Screen.logError("Game.Game", e);
        }
    }

    /**
     * Draws the screen for the current state. In state 0 while suspended, the race is drawn in its
     * paused form under a resume and menu prompt.
     */
    public final void paint(final Graphics g) {
        try {
            if (this.state == 0) {
                if (!this.suspended) {
                    this.level.paint(g);
                }
                else {
                    this.level.paint(g, true);
                    Screen.drawMessage(g, Localization.strings[Localization.keyResume][0], Localization.strings[Localization.keyMenu][0], true);
                }
            }
            if (this.state == 1) {
                this.drawResults(g);
            }
            if (this.state == 4) {
                this.drawSummary(g);
            }
            if (this.state == 3) {
                Screen.drawMessage(g, Localization.strings[Localization.keyContinue][0], "", true);
            }
            if (this.state == 2) {
                // showWin is set by drawResults only for a first place after race 12. It is
                // cleared here so the win picture and sound appear once.
                if (TextFormatter.showWin) {
                    TextFormatter.showWin = false;
                    if (Game.showDelay) {
                        try {
                            Thread.sleep(3000L);
                        }
                        catch (Exception ex) {}
                    }
                    drawYouWin(g);
                }
                // The first label is high scores when the total was recorded and finish otherwise.
                // Restart is offered in both cases.
                Screen.drawMessage(g, this.won ? Localization.strings[Localization.keyHighScores][0] : Localization.strings[Localization.keyFinish][0], Localization.strings[Localization.keyRestart][0], true);
            }
        }
        catch (Exception e) {
            System.out.println("statGame = " + this.state);
        }
    }

    /**
     * Draws the standings after a series race by selection: each of six rounds picks the unpainted
     * car with the highest score, then marks it painted. A lower summed time breaks score ties,
     * and the lower index wins exact ties. Example: scores 8, 10 and 8 with times 50, 60 and 40
     * for cars 0 to 2 put car 1 first, then car 2 ahead of car 0.
     */
    private void drawResults(final Graphics g) {
        final boolean[] flgPaintComplete = new boolean[6];
        int iIndexOfTheBestCar = -1;
        g.setClip(0, 0, Screen.width, Screen.height);
        TextFormatter.drawHeader(g, false);
        g.setFont(Game.font);
        g.setColor(10470952);
        // process has already incremented levelIndex, so this shows races run, e.g. 3/12 after the
        // third.
        g.drawString("" + Localization.strings[Localization.keyTrack][0] + " " + this.levelIndex + "/" + 12, Screen.width >> 1, TextFormatter.headerY + 3, Graphics.TOP | Graphics.HCENTER);
        for (int j = 0; j <= 5; ++j) {
            for (int i = 0; i <= 5; ++i) {
                if (iIndexOfTheBestCar == -1) {
                    if (!flgPaintComplete[i]) {
                        iIndexOfTheBestCar = i;
                    }
                }
                else if (!flgPaintComplete[i]) {
                    if (this.scores[i] >= this.scores[iIndexOfTheBestCar]) {
                        // Reached only with a score at least as high, so this takes a strictly
                        // higher score or an equal score with a lower time.
                        if (this.times[i] < this.times[iIndexOfTheBestCar] || this.scores[i] > this.scores[iIndexOfTheBestCar]) {
                            iIndexOfTheBestCar = i;
                        }
                    }
                }
            }
            flgPaintComplete[iIndexOfTheBestCar] = true;
            g.setColor(0);
            // Car 0 is the player. Its row is highlighted, rank records its place, and showWin is
            // set only for first place after the last race.
            if (iIndexOfTheBestCar == 0) {
                g.setColor(10470952);
                this.rank = (byte)j;
                TextFormatter.showWin = (this.levelIndex == 12 && this.rank == 0);
            }
            // Rows sit 15 pixels apart from baseline 75. Opponent names come from the localized
            // list shifted down by one.
            g.drawString("" + (j + 1) + ". " + ((iIndexOfTheBestCar == 0) ? Game.playerName : Localization.strings[Localization.keyOpponentsNames][iIndexOfTheBestCar - 1]), TextFormatter.sidePadding + 5, 75 + j * 15, Graphics.LEFT | Graphics.BASELINE);
            g.drawString("" + this.scores[iIndexOfTheBestCar] + "p", Screen.width - (TextFormatter.sidePadding + 5), 75 + j * 15, Graphics.RIGHT | Graphics.BASELINE);
            // Reset so the next round starts again from the first unpainted car.
            iIndexOfTheBestCar = -1;
        }
        Screen.drawMessage(g, Localization.strings[Localization.keyContinue][0], "", true);
    }

    /**
     * Draws the player's name, total points and total time after the last series race, plus a
     * new-record line when won.
     */
    private void drawSummary(final Graphics g) {
        System.out.println(">>> drawSummary");
        g.setClip(0, 0, Screen.width, Screen.height);
        TextFormatter.drawHeader(g, false);
        int h = 45;
        final Font oldFont = Game.font;
        // The small system font is used only here. The shared bold font is restored at the end so
        // other screens keep it.
        Game.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        final int fh = Game.font.getHeight();
        g.setFont(Game.font);
        g.setColor(0);
        g.drawString(Game.playerName, Screen.width >> 1, h, Graphics.TOP | Graphics.HCENTER);
        h += fh + 2;
        g.setColor(10470952);
        g.drawString(Localization.strings[Localization.keyYourScoreIs][0], Screen.width >> 1, h, Graphics.TOP | Graphics.HCENTER);
        h += fh;
        g.setColor(0);
        g.drawString("" + this.scores[0] + "p", Screen.width >> 1, h, Graphics.TOP | Graphics.HCENTER);
        h += fh;
        g.setColor(10470952);
        g.drawString(Localization.strings[Localization.keyTotalTime][0], Screen.width >> 1, h, Graphics.TOP | Graphics.HCENTER);
        h += fh;
        g.setColor(0);
        g.drawString(TextFormatter.formatTime(this.times[0]), Screen.width >> 1, h, Graphics.TOP | Graphics.HCENTER);
        h += Game.font.getHeight();
        if (this.won) {
            g.setColor(16711680);
            g.drawString(Localization.strings[Localization.keyNewRecord][0], Screen.width >> 1, h, Graphics.TOP | Graphics.HCENTER);
        }
        // Clears the continue flag in HighScores and turns off the pause before the win picture.
        HighScores.canContinue = false;
        Game.showDelay = false;
        Screen.midlet.gameCanvas.repaint();
        Game.font = oldFont;
        g.setFont(oldFont);
    }

    /**
     * Draws the image resource /yw at the top-left corner and plays sound 5 once when sound is
     * enabled. If the image fails to load, the error is only printed and the sound still plays.
     */
    private static void drawYouWin(final Graphics g) {
        System.out.println(">>> drawYouWin");
        Image imgYouWin = null;
        try {
            imgYouWin = Image.createImage("/yw");
            g.drawImage(imgYouWin, 0, 0, 0);
        }
        catch (Exception e) {
            System.out.println("das Gluk! -> " + e);
        }
        if (HighScores.soundEnabled) {
            TextFormatter.soundPlayer.play(5, false);
        }
    }

    /**
     * Advances the race one step while it runs unpaused in state 0, and handles its end. A single
     * race goes straight to state 2. A series moves to state 3, adds each place's points and time
     * to the car in that place, then loads the next track or, after race 12, records the player's
     * total if it qualifies.
     */
    public final void process() {
        if (this.suspended) {
            return;
        }
        try {
            if (this.state != 0) {
                return;
            }
            this.level.update();
            if (this.level.isOver()) {
                if (this.gameType == 0) {
                    this.state = 2;
                    HighScores.canContinue = false;
                    Screen.midlet.gameCanvas.repaint();
                }
                else {
                    this.state = 3;
                    ++this.levelIndex;
                    for (int i = 0; i <= 5; ++i) {
                        // order maps place to car index, while elapsed is indexed by place, so
                        // each time goes to the car that finished there.
                        if (!this.level.trucks[this.level.order[i]].isOut()) {
                            System.out.println("i = " + i);
                            // Place i gives 10 - 2*i points, so 10, 8, 6, 4, 2, 0. It is skipped
                            // when that car is out.
                            this.scores[this.level.order[i]] += 10 - 2 * i;
                        }
                        this.times[this.level.order[i]] += this.level.elapsed[i];
                    }
                    System.out.println("GAME.process() iGameType = " + this.gameType);
                    System.out.println("iLevel = " + this.levelIndex);
                    if (this.levelIndex < 12) {
                        // The old race is dropped and collected before the next TextFormatter is
                        // built.
                        Screen.flush();
                        this.level = null;
                        System.gc();
                        this.level = new TextFormatter(Game.seriesTracks[this.gameType - 1][this.levelIndex], this.gameType);
                    }
                    else if (HighScores.isHighScore(this.scores[0], this.times[0])) {
                        System.out.println("Settings.canBeAdded");
                        HighScores.insertScore(Game.playerName, this.scores[0], this.times[0], this.gameType);
                        this.won = true;
                    }
                }
            }
        }
        catch (Exception e) {
            Screen.logError("Game.Process", e);
        }
    }

    /**
     * Returns 0 to stay on this screen, or 1 or 2 as a request to the caller. It returns 1 from
     * the finished screen without a record, or on -7 while suspended, and 2 from the finished
     * screen with a record. Codes -6 and -7 are matched raw; other keys go to the race only while
     * it runs unpaused.
     */
    public final int handleKey(final int code, final int actionCode, final boolean onPress) {
        if (code == -6 && onPress) {
            if (this.state == 2) {
                if (this.won) {
                    return 2;
                }
                return 1;
            }
            else {
                if (this.state == 3) {
                    this.state = 1;
                    return 0;
                }
                if (this.state == 1) {
                    // After the standings, the summary follows once 12 races are done; otherwise
                    // the next race starts.
                    this.state = (byte)((this.levelIndex >= 12) ? 4 : 0);
                    return 0;
                }
                if (this.state == 4) {
                    this.state = 2;
                    return 0;
                }
                // Among the states used here, this is reached only in state 0, so key -6 pauses or
                // resumes the race.
                if (onPress && code == -6) {
                    this.toggleSuspended();
                }
            }
        }
        // Restart from the finished screen. A single race resets its TextFormatter, while a series
        // clears all totals and rebuilds track 0.
        if (code == -7 && onPress && this.state == 2) {
            this.state = 0;
            if (this.gameType == 0) {
                this.level.reset();
            }
            else {
                for (int i = 0; i <= 5; ++i) {
                    this.scores[i] = 0;
                    this.times[i] = 0L;
                }
                this.levelIndex = 0;
                this.won = false;
                this.level = null;
                System.gc();
                this.level = new TextFormatter(Game.seriesTracks[this.gameType - 1][this.levelIndex], this.gameType);
            }
            HighScores.canContinue = true;
            Screen.midlet.gameCanvas.repaint();
        }
        if (code == -7 && this.suspended) {
            return 1;
        }
        if (this.state == 0 && !this.suspended) {
            this.level.handleKey(actionCode, onPress, code);
        }
        return 0;
    }

    private void toggleSuspended() {
        if (this.suspended) {
            this.resume();
        }
        else {
            this.suspend();
        }
    }

    /**
     * The flag is checked first, so repeated suspend or resume calls reach the race only once per
     * change.
     */
    public final void suspend() {
        if (this.suspended) {
            return;
        }
        this.suspended = true;
        this.level.suspend();
    }

    public final void resume() {
        if (!this.suspended) {
            return;
        }
        this.suspended = false;
        this.level.resume();
    }

    public final boolean isFinished() {
        return this.state == 2;
    }

    /**
     * Writes gameType, levelIndex and state, then the score, time and colour of each of the six
     * cars, then the 7-char name and the race. Any write error is ignored.
     */
    public final void save(final DataOutputStream out) {
        try {
            out.writeInt(this.gameType);
            out.writeInt(this.levelIndex);
            out.writeByte(this.state);
            for (int i = 0; i <= 5; ++i) {
                out.writeInt(this.scores[i]);
                out.writeLong(this.times[i]);
                out.writeByte(Game.opponentColors[i]);
            }
            // writeChars writes no length and load always reads exactly 7 chars, so the name is
            // padded with spaces or cut to 7.
            out.writeChars((Game.playerName + "       ").substring(0, 7));
            this.level.save(out);
        }
        catch (Exception ex) {}
    }

    /**
     * Reads the layout written by save into the existing TextFormatter, so the constructor must
     * have run first.
     */
    public final void load(final DataInputStream in) {
        try {
            this.gameType = in.readInt();
            this.levelIndex = in.readInt();
            this.state = in.readByte();
            // A game saved at the race-over prompt resumes on the standings table instead.
            if (this.state == 3) {
                this.state = 1;
            }
            for (int i = 0; i <= 5; ++i) {
                this.scores[i] = in.readInt();
                this.times[i] = in.readLong();
                Game.opponentColors[i] = in.readByte();
            }
            final char[] cs = new char[7];
            for (int j = 0; j < 7; ++j) {
                cs[j] = in.readChar();
            }
            // The name keeps any padding spaces that save wrote.
            Game.playerName = new String(cs);
            this.level.load(in);
        }
        catch (Exception e) {
            Screen.logError("Game.load", e);
        }
    }

    static {
        // Bold small proportional font, used for the standings screen.
        Game.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        seriesTracks = new int[][] { { -1111197009, -411294741, 215867463, 1304455761, 1694802905, -1446906279, 1902683176, -1808478217, -323217740, 2020245840, -1513974287, 183587898 } };
    }
}
