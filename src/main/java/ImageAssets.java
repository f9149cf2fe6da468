/*
 * Holds the game's bitmaps in static fields. Three theme-independent images load once, a backdrop,
 * tile and HUD set is replaced per theme along with a table of tile types, and two recoloured
 * sprite sets are read from one packed resource. Recolouring edits the PNG palette in memory,
 * permuting channels by a base-3 key and recomputing the chunk CRC with the table built at class
 * load. The paint helpers draw sprites centred and possibly mirrored, a tripled shadow, and one
 * cell of a sheet. loadTheme and loadSprites must run before the getters and paint methods, which
 * otherwise see null.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageAssets {

    /**
     * Read once at class load; loadSprites checks its prefix to choose how sprite bytes are read.
     */
    private static String platform = System.getProperty("microedition.platform");
    /**
     * Two sprite sets built from the same data, set 0 with keys[0] and set 1 with keys[1];
     * paintSprite chooses the set by side.
     */
    private static Image[][] sprites = null;
    private static Image backdropImage = null;
    private static Image tileImage = null;
    private static Image hudImage = null;
    private static Image shadowImage = null;
    private static Image flameImage = null;
    private static Image spotlightImage = null;
    /**
     * Two slots, each marked free with owner -1 whenever an instance is constructed.
     */
    private static boolean[] slotBusy = new boolean[2];
    private static int[] slotOwner = new int[2];
    private static int themeNum = 0;
    /**
     * Copy of the first six keys passed to the latest loadSprites; it is written only after every
     * sprite has been built.
     */
    private static byte[] paletteKeys = new byte[6];
    /**
     * One type per tile index, 75 entries; it is null between releaseThemeImages and the end of
     * the rebuild in loadTheme.
     */
    public static byte[] tileTypes = null;
    /**
     * These values match the bounds written as literals in loadTheme: the marker at 33 and ranges
     * starting at 38, 43 and 59.
     */
    public static byte markerIndex = 33;
    public static byte zoneBreakA = 38;
    public static byte zoneBreakB = 43;
    public static byte zoneBreakC = 59;
    private static final int[] crcTable = new int[256];

    // Standard CRC-32 lookup table, used to fix PNG chunk checksums.
    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xEDB88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * Resets the shared static slot state, so each new instance starts with both slots free.
     */
    public ImageAssets() {
        for (int i = 0; i < 2; i++) {
            slotOwner[i] = -1;
            slotBusy[i] = false;
        }
    }

    public static void loadTheme(int aThemeNum) {
        // The shared images load on the first call only; a missing or unreadable resource becomes
        // a blank 1×1 image, so later draws still have an image.
        if (spotlightImage == null) {
            try {
                spotlightImage = Image.createImage("/sf");
            } catch (Exception e) {
                spotlightImage = Image.createImage(1, 1);
            }
            try {
                flameImage = Image.createImage("/fl");
            } catch (Exception e) {
                flameImage = Image.createImage(1, 1);
            }
            try {
                shadowImage = Image.createImage("/shad");
            } catch (Exception e) {
                shadowImage = Image.createImage(1, 1);
            }
        }
        try {
            // The old theme images and table are dropped and collected first, so the old set can
            // be freed before the new one is allocated.
            releaseThemeImages();
            System.out.println("iThemeNum = " + themeNum);
            System.out.println("aThemeNum = " + aThemeNum);
            themeNum = 1;
            backdropImage = Image.createImage("/rs" + aThemeNum);
            tileImage = Image.createImage("/s" + aThemeNum);
            hudImage = Image.createImage("/js" + aThemeNum);
            markerIndex = 33;
            tileTypes = new byte[75];
            // Index ranges: 0–37 get 1, 38 gets 0, 39–42 and 43–58 get 2 or 3 depending on
            // themeNum, 59–74 get 4; with themeNum set to 1 above, 39–42 become 2 and 43–58 become
            // 3.
            for (int i = 0; i < tileTypes.length; i++) {
                if (i >= 59) {
                    tileTypes[i] = 4;
                } else {
                    if (i < 38) {
                        tileTypes[i] = 1;
                    } else {
                        if (i <= 38) {
                            tileTypes[i] = 0;
                        } else {
                            if (i > 42) {
                                tileTypes[i] = themeNum != 3 ? (byte) 3 : (byte) 2;
                            } else {
                                tileTypes[i] = themeNum != 3 ? (byte) 2 : (byte) 3;
                            }
                        }
                    }
                }
            }
            // Written after the loop, so index 33 ends as 5 instead of the 1 its range gives.
            tileTypes[markerIndex] = 5;
        } catch (Exception e) {
            // A failure is logged and leaves the fields as set so far; for example, tileTypes
            // stays null if an image fails to load.
            Screen.logError("CBitmapKeeper11 " + e, e);
        }
    }

    public static void loadSprites(byte[] keys) {
        try {
            int i = 0;
            int j;
            // All sprites come from the single resource "/c0": a 16-bit little-endian count, then
            // that many 16-bit little-endian lengths, then the image bytes back to back; bytes
            // 0x2C 0x01 give 300.
            InputStream inputStream = new Object().getClass().getResourceAsStream("/c" + i);

            int spriteCount = inputStream.read() + (inputStream.read() << 8);
            System.err.println("spriteNumbers = " + spriteCount);
            // The old sprite arrays are released and collected before the new ones are allocated,
            // to lower peak memory.
            sprites = null;
            System.gc();
            sprites = new Image[2][spriteCount];
            int[] tempLth = new int[spriteCount];
            for (i = 0; i < spriteCount; i++) {
                tempLth[i] = inputStream.read() + (inputStream.read() << 8);
            }
            // One buffer is reused for every sprite, so each sprite's data must fit in 2048 bytes.
            byte[] tempImg = new byte[2048];
            for (i = 0; i < spriteCount; i++) {
                // On a matching platform the bytes are read one at a time and printed to stderr;
                // elsewhere one bulk read fills the buffer.
                if (platform != null && platform.startsWith("Nokia6600")) {
                    for (int ic = 0; ic < tempLth[i]; ic++) {
                        tempImg[ic] = (byte) inputStream.read();
                        System.err.println(tempImg[ic]);
                    }
                } else {
                    inputStream.read(tempImg, 0, tempLth[i]);
                }
                for (j = 0; j <= 1; j++) {
                    try {
                        // recolorPalette works on a copy, so the shared buffer keeps the original
                        // palette for the second key.
                        sprites[j][i] = Image.createImage(
                                recolorPalette(tempImg, keys[j]), 0, tempLth[i]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Screen.logError("CBK" + i + e, e);
                        // A sprite that fails to decode reuses the previous sprite of the same
                        // set.
                        sprites[j][i] = sprites[j][i - 1];
                    }
                }
            }
            inputStream.close();
            System.gc();
            // keys needs at least six entries; a shorter array throws here after the sprites are
            // built, and the error is logged with paletteKeys unchanged.
            System.arraycopy(keys, 0, paletteKeys, 0, 6);
        } catch (Exception e) {
            Screen.logError("CBitmapKeeper2", e);
        }
    }

    // Permutes the colour channels of every PLTE entry (base-3 digits of key) and rewrites the chunk CRC.
    private static byte[] recolorPalette(byte[] src, int key) {
        byte[] temp = new byte[3];
        byte[] buffer = new byte[src.length];
        System.arraycopy(src, 0, buffer, 0, src.length);
        int startOfPalette;
        for (startOfPalette = 0;
                buffer[startOfPalette] != 0x50
                || buffer[startOfPalette + 1] != 0x4C
                || buffer[startOfPalette + 2] != 0x54
                || buffer[startOfPalette + 3] != 0x45; startOfPalette++) {
        }
        // The chunk length sits in the four bytes before the type; only its low two bytes are
        // read, and dividing by 3 gives the entry count, so 0x00 0x30 means 48 bytes and 16
        // entries.
        int lengthOfPalette = ((buffer[startOfPalette - 1] & 0xFF) + ((buffer[startOfPalette - 2] & 0xFF) << 8)) / 3;
        // With key 5 the digits are 2, 1, 0: red takes the old blue, green stays, and blue takes
        // the old red.
        for (int index = 0; index < lengthOfPalette; index++) {
            int tempKey = key;
            temp[0] = buffer[startOfPalette + 4 + 3 * index];
            temp[1] = buffer[startOfPalette + 5 + 3 * index];
            temp[2] = buffer[startOfPalette + 6 + 3 * index];
            buffer[startOfPalette + 4 + 3 * index] = temp[tempKey % 3];
            tempKey /= 3;
            buffer[startOfPalette + 5 + 3 * index] = temp[tempKey % 3];
            tempKey /= 3;
            buffer[startOfPalette + 6 + 3 * index] = temp[tempKey % 3];
        }
        // The CRC covers the four type bytes plus the palette data and is stored big-endian in the
        // four bytes right after the data.
        int crc = computeCrc(buffer, startOfPalette, 4 + 3 * lengthOfPalette);
        int crcOffset = 3 * lengthOfPalette + startOfPalette + 4;
        buffer[3 + crcOffset] = (byte) (crc & 0xFF);
        buffer[2 + crcOffset] = (byte) ((crc >> 8) & 0xFF);
        buffer[1 + crcOffset] = (byte) ((crc >> 16) & 0xFF);
        buffer[0 + crcOffset] = (byte) ((crc >> 24) & 0xFF);
        return buffer;
    }

    private static int crcUpdate(int crc, int b) {
        // Only the low 8 bits of crc ^ b are used, so sign extension of a negative byte b has no
        // effect.
        return crcTable[(crc ^ b) & 0xFF] ^ (crc >>> 8);
    }

    private static int computeCrc(byte[] buffer, int offset, int length) {
        int crc = 0xFFFFFFFF;
        try {
            for (int n = offset; n < offset + length; n++) {
                crc = crcUpdate(crc, buffer[n]);
            }
            // -crc - 1 equals ~crc, the final bit inversion of CRC-32.
            return -crc - 1;
        } catch (Exception e) {
            e.printStackTrace();
            return crc;
        }
    }

    private static void releaseThemeImages() {
        backdropImage = null;
        tileImage = null;
        hudImage = null;
        tileTypes = null;
        System.gc();
    }

    public static Image getBackdropImage() {
        return backdropImage;
    }

    public static Image getTileImage() {
        return tileImage;
    }

    public static Image getHudImage() {
        return hudImage;
    }

    public static Image getShadowImage() {
        return shadowImage;
    }

    public static Image getFlameImage() {
        return flameImage;
    }

    // Sum of differences of the three base-3 digits of both keys.
    public static int colorDistance(int a, int b) {
        int result = 0;
        int ai = a;
        int bi = b;
        for (int k = 0; k < 3; k++) {
            // Each digit d is first mapped to (3 - d) % 3, so 0, 1, 2 become 0, 2, 1;
            // colorDistance(5, 0) maps 2,1,0 to 1,2,0 and returns 3.
            result += Math.abs((3 - ai % 3) % 3 - (3 - bi % 3) % 3);
            ai /= 3;
            bi /= 3;
        }
        return result;
    }

    /**
     * Sprite numbers above 16 use mirrored images: 20 gives index -4, drawn as image 4 mirrored,
     * while 16 gives image 0. Side 0 uses set 0 and any larger side uses set 1. Each call wraps
     * the image in a new Sprite centred on (x, y).
     */
    public static void paintSprite(Graphics g, int side, int spriteNumber, int x, int y) {
        boolean mirror = false;
        int imageIndex = 16 - spriteNumber;
        int imageSet = Math.min(side, 1);
        Sprite sprite = null;
        if (imageIndex < 0) {
            mirror = true;
            imageIndex = -imageIndex;
        }
        sprite = new Sprite(sprites[imageSet][imageIndex]);
        if (mirror) {
            sprite.setTransform(Sprite.TRANS_MIRROR);
        }
        sprite.setPosition(x - (sprite.getWidth() >> 1), y - (sprite.getHeight() >> 1));
        sprite.paint(g);
    }

    // Draws the shadow three times, offset along the direction given by the rounded angle.
    public static void paintShadow(Graphics g, int x, int y, int angle) {
        // Rounds angle to the nearest multiple of 32, so 40 becomes 32 and 48 becomes 64.
        angle = (angle + 16) >> 5 << 5;
        int offsetY = TextFormatter.sin(angle) / 48;
        int offsetX = TextFormatter.cos(angle) / 48;
        // offsetX takes offsetY's parity and y takes x's parity; for example offsetY = 3 and
        // offsetX = 4 give offsetX = 5.
        offsetX &= ~1;
        offsetX += offsetY & 1;
        y &= ~1;
        y += x & 1;
        g.drawImage(shadowImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(shadowImage, x + offsetX, y + offsetY, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(shadowImage, x - offsetX, y - offsetY, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static void drawClipped(Graphics g, Image image, int x, int y, int column, int row, int cellWidth, int cellHeight) {
        // Shows cell (column, row) of a grid of cellWidth × cellHeight cells at (x, y); the clip
        // stays set afterwards.
        g.setClip(x, y, cellWidth, cellHeight);
        g.drawImage(image, x - column * cellWidth, y - row * cellHeight, Graphics.LEFT | Graphics.TOP);
    }
}
