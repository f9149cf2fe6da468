/*
 * Drives the truck-racing Game through the Host helper, which reads and sets fields, calls methods
 * and runs frames on the game's classes by name. Each test starts at the menu, then either builds
 * a Game directly with newGame (type set on HighScores, then resume) or reaches one through menu
 * keys. The tests then step frames, send handleKey calls and check state: 0 while racing, 2 or 3
 * once a race closes, 4 after a twelfth World Cup track. Static fields such as HighScores names,
 * Game.playerName and Effects.sparks are read and written directly, alongside per-game fields like
 * level, scores and times.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import javax.imageio.ImageIO;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The race jobs: a Game built as Screen builds it and stepped through its own process, handleKey
 * and paint calls, with the game's classes loaded by the host.
 */
public class RaceTest {

    /**
     * Key codes as the canvas reports them; SOFT_LEFT and SOFT_RIGHT arrive as -6 and -7 because
     * the full-screen canvas delivers soft keys to keyPressed.
     */
    static final int UP = -1, LEFT = -3, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @Before
    public void startTheGame() throws Exception {
        // Every test begins from the same menu, so the key sequences sent through Host.key and
        // Host.keys start from a known screen.
        Host.startAtMenu();
    }

    /** A Game of the given type (0 quick race, 1 World Cup), started as Screen starts it. */
    private static Object newGame(int type) throws Exception {
        // The race type goes on HighScores before construction, so the new Game is built for that
        // type.
        Host.set("HighScores", "gameType", type);
        Object game = Host.newInstance("Game");
        // resume is called here as the screen would call it; from then on the test drives the game
        // without the screen loop.
        Host.call(game, "resume");
        return game;
    }

    private static int state(Object game) throws Exception {
        // Read as a Number and narrowed, because the rank test stores state as a byte.
        return ((Number) Host.get(game, "state")).intValue();
    }

    /** Runs frames until the game leaves the racing state, then paints once. */
    private static void race(Object game) throws Exception {
        // One process call per pass; the 5000-frame cap fails the test rather than looping
        // forever, and the single step afterwards paints the closed race.
        for (int i = 0; state(game) == 0; i++) {
            assertTrue("the race never closed", i < 5000);
            Host.process(game);
        }
        Host.step(game, 1);
    }

    private static Object player(Object game) throws Exception {
        return car(game, 0);
    }

    private static Object car(Object game, int i) throws Exception {
        // The trucks array sits on the level, and index 0 is the player's truck.
        return ((Object[]) Host.get(Host.get(game, "level"), "trucks"))[i];
    }

    private static int key(Object game, int code, int action, boolean pressed) throws Exception {
        // The action argument is 1 with UP, 2 with LEFT and 0 with the soft keys; the int result
        // is checked after a race closes, where 1 and 2 are the values these tests expect.
        return (Integer) Host.call(game, "handleKey", code, action, pressed);
    }

    @Test
    public void aQuickRaceClosesAndRestartReplaysTheSameTrack() throws Exception {
        Object game = newGame(0);
        Object level = Host.get(game, "level");
        // Cloned now so the restarted track can be compared with the one the first race used.
        byte[] tiles = ((byte[]) Host.get(level, "tiles")).clone();
        race(game);
        assertEquals(2, state(game));
        assertTrue((Boolean) Host.call(level, "isOver"));
        // SOFT_RIGHT on a closed quick race restarts it: state goes back to 0 and the clock to 0.
        key(game, SOFT_RIGHT, 0, true);
        assertEquals(0, state(game));
        assertEquals(0L, Host.get(level, "clock"));
        assertArrayEquals(tiles, (byte[]) Host.get(Host.get(game, "level"), "tiles"));
        Host.step(game, 5);
        // The clock is read through the level fetched before the first race, so its advance shows
        // that the restart reused that level object.
        assertTrue((Long) Host.get(level, "clock") > 0);
        race(game);
        assertEquals(1, key(game, SOFT_LEFT, 0, true));
    }

    private static void series(Object game, boolean qualify) throws Exception {
        for (int track = 1; track <= 12; track++) {
            if (qualify && track == 12) {
                ((int[]) Host.get(game, "scores"))[0] = 200;
            }
            race(game);
            assertEquals(3, state(game));
            // Two SOFT_LEFT presses with one frame between them move from a closed race to the
            // next track; after track 12 the state is 4 instead.
            key(game, SOFT_LEFT, 0, true);
            Host.step(game, 1);
            key(game, SOFT_LEFT, 0, true);
        }
        assertEquals(4, state(game));
        key(game, SOFT_LEFT, 0, true);
        assertEquals(2, state(game));
    }

    @Test
    public void aWorldCupEntersTheTypedNameInTheHighScoresOnlyWhenItQualifies() throws Exception {
        // This menu key sequence ends with the player name set to the value the next assertion
        // reads; the qualifying series then copies it into the top high-score slot.
        Host.keys(-4, SOFT_LEFT);
        assertEquals(20, ((Number) Host.get("MenuScreen", "state")).intValue());
        Host.keys(-1, SOFT_LEFT);
        assertEquals(1, Host.get("Screen", "screenState"));
        Host.keys(SOFT_LEFT, SOFT_RIGHT);
        assertEquals("QLAYER ", new String((char[]) Host.call("HighScores", "getPlayerName")));
        Object game = newGame(1);
        series(game, true);
        assertEquals("QLAYER ", ((String[]) Host.get("HighScores", "names"))[0]);
        assertEquals(2, key(game, SOFT_LEFT, 0, true));
        // Restart: a series that does not qualify leaves the table alone.
        String[] names = ((String[]) Host.get("HighScores", "names")).clone();
        key(game, SOFT_RIGHT, 0, true);
        series(game, false);
        assertArrayEquals(names, (String[]) Host.get("HighScores", "names"));
        assertEquals(1, key(game, SOFT_LEFT, 0, true));
    }

    @Test
    public void theArrowsDriveTheTruckAndCrossingTheLineCountsALap() throws Exception {
        Object game = newGame(0);
        Object level = Host.get(game, "level");
        Object player = player(game);
        int x = (Integer) Host.get(player, "x");
        key(game, UP, 1, true);
        Host.step(game, 10);
        // Positions are held in sixteenths of a pixel, so the bound is 20 pixels; the truck starts
        // facing toward smaller x.
        assertTrue((Integer) Host.get(player, "x") < x - 16 * 20);
        int angle = (Integer) Host.get(player, "angle");
        key(game, LEFT, 2, true);
        Host.step(game, 3);
        key(game, LEFT, 2, false);
        assertTrue((Integer) Host.get(player, "angle") != angle);
        int lineX = (Integer) Host.get(level, "lineX"), lineY = (Integer) Host.get(level, "lineY");
        // Across the line the wrong way, with every waypoint reached: no lap.
        place(player, lineX - 10, lineY, 0);
        Host.step(game, 8);
        assertEquals(0, Host.get(player, "lap"));
        // The right way: a lap.
        place(player, lineX + 10, lineY, 512);
        Host.step(game, 8);
        assertEquals(1, Host.get(player, "lap"));
        // A counted lap also resets waypoint to 0.
        assertEquals(0, Host.get(player, "waypoint"));
    }

    @Test
    public void offTheRoadThePlayersTruckIsSlowed() throws Exception {
        Object game = newGame(0);
        Object player = player(game);
        byte[] tiles = (byte[]) Host.get(Host.get(game, "level"), "tiles");
        // A grass tile with grass to its right, where the truck drives.
        int grass = 0;
        // Scans for the first tile holding 38 whose right neighbour also holds 38; the loop
        // assumes such a pair exists.
        while (tiles[grass] != 38 || tiles[grass + 1] != 38) {
            grass++;
        }
        // The map is 44 tiles wide, with 24-pixel tiles, and +12 centres the truck; for example,
        // index 100 gives column 12 and row 2, that is (300, 60).
        place(player, grass % 44 * 24 + 12, grass / 44 * 24 + 12, 0);
        key(game, UP, 1, true);
        Host.step(game, 8);
        // The off-road cap is 45 percent of 112 in integer arithmetic: 5040 / 100 = 50.
        int limit = 112 * 45 / 100;
        assertEquals(limit, Host.get(player, "speed"));
        // Forty pixels before the line, facing 512, the truck is on the road, so its speed rises
        // past the off-road cap.
        place(player, (Integer) Host.get(Host.get(game, "level"), "lineX") - 40, (Integer) Host.get(Host.get(game, "level"), "lineY"), 512);
        Host.step(game, 8);
        assertTrue((Integer) Host.get(player, "speed") > limit);
    }

    private static void place(Object car, int x, int y, int angle) throws Exception {
        // Shifting by 4 stores pixels as sixteenths; speed 0 and waypoint 15 make each placement
        // start the same way.
        Host.set(car, "x", x << 4);
        Host.set(car, "y", y << 4);
        Host.set(car, "angle", angle);
        Host.set(car, "speed", 0);
        Host.set(car, "waypoint", 15);
    }

    @Test
    public void trucksInContactArePushedApartAndThrowSparks() throws Exception {
        Object game = newGame(0);
        Object player = player(game), other = car(game, 1);
        // Sixteen raw units is one pixel, so the two trucks overlap; after a single frame there
        // must be sparks and a wider gap.
        Host.set(other, "x", (Integer) Host.get(player, "x") + 16);
        Host.set(other, "y", Host.get(player, "y"));
        Host.step(game, 1);
        assertTrue(((java.util.Vector) Host.get("Effects", "sparks")).size() > 0);
        int dx = (Integer) Host.get(other, "x") - (Integer) Host.get(player, "x");
        assertTrue(Math.abs(dx) > 16);
    }

    @Test
    public void pauseStopsTheClockAndMenuSavesTheRace() throws Exception {
        Host.key(SOFT_LEFT);
        Object game = Host.get(Host.screen(), "playScreen");
        Host.frames(3);
        // hideNotify suspends the game, and while it is suspended further frames leave the clock
        // unchanged.
        Host.call(Host.screen(), "hideNotify");
        assertEquals(true, Host.get(game, "suspended"));
        long clock = (Long) Host.get(Host.get(game, "level"), "clock");
        Host.frames(3);
        assertEquals(clock, Host.get(Host.get(game, "level"), "clock"));
        Host.key(SOFT_LEFT);
        assertEquals(false, Host.get(game, "suspended"));
        Host.frames(3);
        assertTrue((Long) Host.get(Host.get(game, "level"), "clock") > clock);
        // Leaving through the menu sets screenState 2 and writes the race to the MTBG record
        // store.
        Host.keys(SOFT_LEFT, SOFT_RIGHT);
        assertEquals(2, Host.get("Screen", "screenState"));
        assertTrue(Host.hasStore("MTBG"));
    }

    @Test
    public void aRaceSavedMidwayLoadsBackWhereItWas() throws Exception {
        Object game = newGame(0);
        key(game, UP, 1, true);
        Host.step(game, 40);
        ((int[]) Host.get(game, "scores"))[3] = 14;
        // Stored as four letters; after the load it comes back padded with spaces to seven
        // characters.
        Host.set("Game", "playerName", "ANNA");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Host.call(game, "save", new DataOutputStream(bytes));
        // The race is loaded into a game built as a World Cup, so a gameType of 0 afterwards can
        // only have come from the stream.
        Object loaded = newGame(1);
        Host.call(loaded, "suspend");
        Host.call(loaded, "load", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Object level = Host.get(game, "level"), back = Host.get(loaded, "level");
        assertEquals(0, Host.get(loaded, "gameType"));
        assertEquals("ANNA   ", Host.get("Game", "playerName"));
        assertEquals(0, Host.get(back, "track"));
        assertArrayEquals((byte[]) Host.get(level, "tiles"), (byte[]) Host.get(back, "tiles"));
        assertEquals(Host.get(level, "clock"), Host.get(back, "clock"));
        assertArrayEquals((int[]) Host.get(game, "scores"), (int[]) Host.get(loaded, "scores"));
        for (int i = 0; i < 6; i++) {
            for (String f : new String[] { "x", "y", "angle", "speed", "lap", "waypoint" }) {
                assertEquals(f, Host.get(car(game, i), f), Host.get(car(loaded, i), f));
            }
        }
    }

    @Test
    public void aTruckNotFinishedWhenTheRaceClosesIsOutBehindTheFinishersAndScoresNothing() throws Exception {
        Object game = newGame(1);
        Object level = Host.get(game, "level");
        // Trucks 2 and 4 finish at 1000 and 2000; trucks 1 and 5 are left on laps 2 and 1. A first
        // finish at 1000 with the clock at 40000 lets the race close. The order is finishers by
        // time, then the others by lap: 2, 4, 1, 5. Only the finishers score (10 and 8), and they
        // are the only ones not out.
        finish(car(game, 2), 1000);
        finish(car(game, 4), 2000);
        Host.set(car(game, 1), "lap", 2);
        Host.set(car(game, 5), "lap", 1);
        Host.set(level, "firstFinish", 1000L);
        Host.set(level, "clock", 40000L);
        race(game);
        assertEquals(3, state(game));
        int[] order = (int[]) Host.get(level, "order");
        assertEquals(Arrays.asList(2, 4, 1, 5), Arrays.asList(order[0], order[1], order[2], order[3]));
        assertEquals(1000L, ((long[]) Host.get(level, "elapsed"))[0]);
        Object[] cars = (Object[]) Host.get(level, "trucks");
        assertFalse((Boolean) Host.call(cars[2], "isOut"));
        assertTrue((Boolean) Host.call(cars[1], "isOut"));
        assertArrayEquals(new int[] { 0, 0, 10, 0, 8, 0 }, (int[]) Host.get(game, "scores"));
        assertEquals(1000L, ((long[]) Host.get(game, "times"))[2]);
    }

    @Test
    public void aTruckSpriteWithALargePaletteIsRecolouredUnderAValidChecksum() throws Exception {
        // A 64-entry palette gives a PLTE chunk of 64 × 3 = 192 bytes, and each channel has
        // distinct values so any swap shows.
        byte[] r = new byte[64], g = new byte[64], b = new byte[64];
        for (int i = 0; i < 64; i++) {
            r[i] = (byte) i;
            g[i] = (byte) (i + 64);
            b[i] = (byte) (i + 128);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 64, r, g, b)), "png", png);
        byte[] in = png.toByteArray();
        // Offset of the chunk type; the big-endian length occupies the four bytes before it.
        int p = new String(in, "ISO-8859-1").indexOf("PLTE");
        int length = ByteBuffer.wrap(in, p - 4, 4).getInt();
        assertEquals(192, length);
        // Key 5 swaps the first and the third channel.
        byte[] out = (byte[]) Host.call("ImageAssets", "recolorPalette", in, 5);
        // Entry 50 starts 150 bytes into the data at p + 4, so after the swap its first byte holds
        // the old blue value and its third byte the old red value.
        assertEquals(b[50], out[p + 4 + 150]);
        assertEquals(r[50], out[p + 6 + 150]);
        // The chunk CRC covers the type and the data and is stored right after the data, so
        // recolouring must rewrite it.
        CRC32 crc = new CRC32();
        crc.update(out, p, 4 + length);
        assertEquals((int) crc.getValue(), ByteBuffer.wrap(out, p + 4 + length, 4).getInt());
    }

    private static void finish(Object car, long time) throws Exception {
        Host.set(car, "lap", 3);
        Host.set(car, "finished", true);
        Host.set(car, "finishTime", time);
    }

    @Test
    public void theResultsRankEqualPointsByTimeAndEqualTimesToThePlayer() throws Exception {
        Object game = newGame(1);
        // With state 1, paint ranks the results; on equal points of 10, the player's 5000 is
        // slower than 4000 and gives rank 1, while equal times put the player first at rank 0.
        Host.set(game, "state", (byte) 1);
        int[] scores = (int[]) Host.get(game, "scores");
        long[] times = (long[]) Host.get(game, "times");
        scores[0] = scores[1] = 10;
        times[0] = 5000;
        times[1] = 4000;
        Host.call(game, "paint", Image.createImage(208, 208).getGraphics());
        assertEquals((byte) 1, Host.get(game, "rank"));
        times[1] = 5000;
        Host.call(game, "paint", Image.createImage(208, 208).getGraphics());
        assertEquals((byte) 0, Host.get(game, "rank"));
    }
}
