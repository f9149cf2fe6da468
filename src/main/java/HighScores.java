/*
 * Holds a five-entry score table ranked best first, plus the player name and option settings, in
 * static fields shared with the game. A higher score ranks first, and on equal scores the smaller
 * time wins. isHighScore tests against the last entry, and insertScore shifts entries down to make
 * room. save and load use one fixed field order, and reset restores defaults.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HighScores {

    public static int scores[] = new int[5];
    public static long times[] = new long[5];
    public static String names[] = new String[5];
    public static int playerSlot;
    private static char[] playerName = new char[7];
    public static int gameType = 0, modeIndex, speedIndex, volumeIndex;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;

    public static boolean canContinue = false;


    public static char[] getPlayerName() {
        return playerName;
    }

    public static void setPlayerName(String name) {
        // Pads with '0' to at least seven chars, since save writes exactly seven chars of
        // playerName; longer names are kept whole.
        while (name.length() < 7)
            name += "0";

        playerName = name.toCharArray();
    }

    public static boolean isHighScore(int score, long time) {
        if ((score >= scores[4] && time < times[4]) || (score > scores[4]))
            return true;
        return false;
    }


    private static void initDefaults() {
        for (int i = 0; i < 5; ++i) {

            try {
                // Any exception from the localized name table, such as a missing row or too few
                // names, falls back to the index as a digit.
                names[i] = Localization.strings[Localization.keyOpponentsNames][i];
                System.out.println("Localization.OPPONENTS_NAMES][j] = " + Localization.strings[Localization.keyOpponentsNames][i]);
            } catch (Exception e) {
                names[i] = String.valueOf(i);
            }

            // Defaults are scores 92, 88, 84, 80, 76 with times 1200000 to 1320000 in steps of
            // 30000, already in ranked order.
            scores[i] = 92 - (i * 4);
            times[i] = 1200000 + i * 30000;
            System.out.println("scores[" + i + "] = " + scores[i]);

        }
        playerSlot = 1;

        try {
            playerName = Localization.strings[Localization.keyDefaultPlayerName][0].toCharArray();
        } catch (Exception e) {
            playerName = "PLAYER ".toCharArray();
        }
    }

    public static void insertScore(String name, int score, long time, int gameType) {
        if (isHighScore(score, time) == false) {
            return;
        }

        playerName = name.toCharArray();
        System.out.println("Settings.canBeAdded");
        for (int i = 0; i < 5; ++i) {
            // Carries the new entry down the table: wherever it beats slot i it swaps in, and the
            // displaced entry is carried on, so the fifth entry drops off. Inserting 85 into 92,
            // 88, 84, 80, 76 swaps at slots 2, 3 and 4, giving 92, 88, 85, 84, 80.
            if ((score >= scores[i] && time < times[i]) || (score > scores[i])) {

                System.out.println("i = " + i);

                int tempScore = scores[i];
                scores[i] = score;
                score = tempScore;

                long tempTime = times[i];
                times[i] = time;
                time = tempTime;

                String tempName = names[i];
                names[i] = name;
                name = tempName;
            }
        }
    }


    public static void save(DataOutputStream out) throws Exception {
        // Layout is two flags, a language byte, the continue flag and four option bytes, then for
        // each entry a short score, a long time and seven chars, then a short slot and seven name
        // chars; load reads the same order.
        out.writeBoolean(musicEnabled);
        out.writeBoolean(soundEnabled);

        // Bytes and shorts keep only their low bits, so values outside the byte or short range do
        // not survive the round trip.
        out.writeByte((byte) BigFoot.currentLanguage);

        out.writeBoolean(canContinue);
        out.writeByte((byte) gameType);
        out.writeByte((byte) modeIndex);
        out.writeByte((byte) speedIndex);
        out.writeByte((byte) volumeIndex);

        try {
            for (int i = 0; i < 5; ++i) {
                out.writeShort((short) scores[i]);
                out.writeLong(times[i]);

                final char c[] = names[i].toCharArray();
                // load always reads back exactly 7 chars, so a shorter name is padded with spaces
                // and any extra chars are not written.
                for (int j = 0; j < 7; ++j)
                    out.writeChar(j < c.length ? c[j] : ' ');
            }

            out.writeShort((short) playerSlot);
        } catch (Exception e) {
            System.out.println(" Exception = " + e);
        }

        for (int i = 0; i < 7; ++i)
            out.writeChar(playerName[i]);
    }

    public static void load(DataInputStream in) throws Exception {

        musicEnabled = in.readBoolean();
        soundEnabled = in.readBoolean();

        BigFoot.currentLanguage = in.readByte();
        canContinue = in.readBoolean();
        gameType = in.readByte();
        modeIndex = in.readByte();
        speedIndex = in.readByte();
        volumeIndex = in.readByte();

        for (int i = 0; i < 5; ++i) {
            scores[i] = in.readShort();
            System.out.println("scores[" + i + "] = " + scores[i]);

            times[i] = in.readLong();
            // Each name is rebuilt from its seven chars, so any padding spaces that save wrote
            // stay part of the name.
            names[i] = "";

            for (int j = 0; j < 7; ++j)
                names[i] += in.readChar();
        }

        playerSlot = in.readShort();

        for (int ix = 0; ix < 7; ++ix)
            playerName[ix] = in.readChar();
    }

    public static void reset() {
        BigFoot.currentLanguage = 0;
        musicEnabled = true;
        soundEnabled = true;
        canContinue = false;
        HighScores.initDefaults();
    }


    public static void drawSoftKeyLabels(Graphics g, String text1, String text2) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // halfWidth1 and halfWidth2 are half the widths of the two texts. The texts are centred so
        // that one sits against the left edge and the other against the right.
        int halfWidth1 = font.stringWidth(text1) / 2;
        int halfWidth2 = font.stringWidth(text2) / 2;

        // shadow, one pixel to the right and below
        g.setFont(font);
        g.setColor(0x000000);
        g.drawString(text1, 4 + halfWidth1, Screen.height, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(text2, Screen.width - halfWidth2 - 3, Screen.height, Graphics.BOTTOM | Graphics.HCENTER);

        g.setColor(0xb2becd);
        // The light text is drawn second so it covers the shadow; the left label's left edge sits
        // 3 pixels from the screen edge and the right label's right edge sits 4 pixels from the
        // other edge.
        g.drawString(text1, 3 + halfWidth1, Screen.height - 1, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(text2, Screen.width - halfWidth2 - 4, Screen.height - 1, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
