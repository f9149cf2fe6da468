/*
 * Runs the game in the emulator through Host and checks its menu jobs by pressing key codes and
 * reading or calling the game's classes by reflection. Each test begins with Host.start or
 * Host.startAtMenu. Every start runs in the same host, so record stores written by one start are
 * read back by the next unless the start is clean. That carry-over is what the restart tests check
 * for language, music and high scores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu jobs, the game started in the host and driven by key codes. */
public class MenuTest {

    /**
     * The codes handed to the host's display as key presses. In these tests RIGHT moves the menu
     * to the next item, SOFT_LEFT selects and SOFT_RIGHT goes back or answers no.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Collects the labels from the current item onward, pressing RIGHT until the first label shows
     * again. The loop ends only if the menu wraps around to the item it started from.
     */
    private static List<String> labelsOfOneTurn() throws Exception {
        List<String> labels = new ArrayList<String>();
        String first = Host.menuLabel();
        do {
            labels.add(Host.menuLabel());
            Host.key(RIGHT);
        } while (!Host.menuLabel().equals(first));
        return labels;
    }

    /**
     * Each key resolves through Host.text, so the result is in whatever language is loaded at the
     * moment of the call.
     */
    private static String[] texts(String... keys) throws Exception {
        String[] texts = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            texts[i] = Host.text(keys[i]);
        }
        return texts;
    }

    /** Starts a quick race from the menu, pauses it and goes back to the menu. */
    static void leaveARaceInProgress() throws Exception {
        // The checks pin screenState after each step: 1 once the race runs, then 2 once it is
        // paused and left. This leaves a game in progress for the caller.
        Host.keys(SOFT_LEFT);
        assertEquals(1, Host.get("Screen", "screenState"));
        Host.keys(SOFT_LEFT, SOFT_RIGHT);
        assertEquals(2, Host.get("Screen", "screenState"));
    }

    @Test
    public void startShowsTheMenuAfterTheIntroAndWritesTheSettings() throws Exception {
        // A clean start has no record stores, so the intro must still be pending at first. The
        // wait then allows up to 30 s for it to end, after which the settings store MTBS must
        // exist.
        Host.start(null, true);
        assertEquals(false, Host.get("MenuScreen", "introDone"));
        Host.waitFor(() -> (Boolean) Host.get("MenuScreen", "introDone"));
        assertEquals(Host.text("keyQuickraceGame"), Host.menuLabel());
        assertTrue(Host.hasStore("MTBS"));
    }

    @Test
    public void theMenuRunsThroughItsOptionsAndOffersContinueOnlyWithAGameInProgress() throws Exception {
        // The options in menu order. labelsOfOneTurn starts from the selected item, so the second
        // check also requires Continue to be selected on return from the race.
        Host.startAtMenu();
        String[] options = texts("keyQuickraceGame", "keyWorldcupGame", "keySettings", "keyHighScores", "keyHelp", "keyMoreGames", "keyAbout", "keyExit");
        assertEquals(Arrays.asList(options), labelsOfOneTurn());
        leaveARaceInProgress();
        List<String> withContinue = new ArrayList<String>(Arrays.asList(options));
        withContinue.add(0, Host.text("keyContinue"));
        assertEquals(withContinue, labelsOfOneTurn());
    }

    @Test
    public void aLanguageChangeShowsTheOtherTextsAndSurvivesARestart() throws Exception {
        Host.startAtMenu();
        String english = Host.text("keyBack");
        // Two RIGHTs reach Settings (third item); SOFT_LEFT opens it; two DOWNs reach the language
        // row, and RIGHT switches it. Going back must land on Settings, and the restart is not
        // clean, so language 1 is read back from the store.
        Host.keys(RIGHT, RIGHT, SOFT_LEFT, DOWN, DOWN, RIGHT);
        String other = Host.text("keyBack");
        assertFalse(english.equals(other));
        Host.key(SOFT_RIGHT);
        assertEquals(Host.text("keySettings"), Host.menuLabel());
        Host.start(null);
        assertEquals(1, Host.get("BigFoot", "currentLanguage"));
        assertEquals(other, Host.text("keyBack"));
    }

    @Test
    public void musicOnStartsTheMenuPlayerForTheFirstTuneAndMusicOffNone() throws Exception {
        Host.startAtMenu();
        // The menu's player must start on tune 0. Opening Settings and selecting its first row
        // turns music off. After the restart no play thread or player may exist.
        Host.waitFor(() -> Host.get(Host.get("MenuScreen", "soundPlayer"), "player") != null);
        assertEquals(0, Host.get("SoundPlayer", "resId"));
        Host.keys(RIGHT, RIGHT, SOFT_LEFT, SOFT_LEFT);
        assertEquals(false, Host.get("HighScores", "musicEnabled"));
        Host.key(SOFT_RIGHT);
        Host.start(null);
        Host.frames(5);
        assertNull(Host.get("SoundPlayer", "playThread"));
        assertNull(Host.get(Host.get("MenuScreen", "soundPlayer"), "player"));
    }

    @Test
    public void theHighScoresAreKeptAcrossARestart() throws Exception {
        // insertScore puts the entry first, and saveSettings writes it. Three RIGHTs and SOFT_LEFT
        // open High Scores, menu state 13. The restart is not clean, so the entry must come back
        // from the store.
        Host.startAtMenu();
        Host.call("HighScores", "insertScore", "WINNER ", 100, 1000L, 1);
        Host.call("Screen", "saveSettings");
        Host.keys(RIGHT, RIGHT, RIGHT, SOFT_LEFT);
        assertEquals(13, ((Number) Host.get("MenuScreen", "state")).intValue());
        Host.start(null);
        assertEquals("WINNER ", ((String[]) Host.get("HighScores", "names"))[0]);
        assertEquals(100, ((int[]) Host.get("HighScores", "scores"))[0]);
    }

    @Test
    public void helpScrollsDownAndBackLandsOnItsItem() throws Exception {
        // Four RIGHTs reach Help. The three frames let it draw before scrollPos is read at 0, and
        // two DOWNs must move it past 0.
        Host.startAtMenu();
        Host.keys(RIGHT, RIGHT, RIGHT, RIGHT, SOFT_LEFT);
        Host.frames(3);
        assertEquals(0, Host.get(Host.menu(), "scrollPos"));
        Host.keys(DOWN, DOWN);
        assertTrue((Integer) Host.get(Host.menu(), "scrollPos") > 0);
        Host.key(SOFT_RIGHT);
        assertEquals(Host.text("keyHelp"), Host.menuLabel());
    }

    @Test
    public void aWordWiderThanTheLineStaysWholeOnALineOfItsOwn() throws Exception {
        // The line width fits "A B C" but not the word. In both texts the second line, offsets[1]
        // to offsets[2], must hold the whole word, whether B follows it or the text ends.
        Host.startAtMenu();
        Font font = Font.getFont(0, 0, 8);
        Host.set("MenuScreen", "lineHeight", font.getHeight());
        String word = "WIDERTHANTHELINEWIDERTHANTHELINE";
        for (String text : new String[] { "A " + word + " B", "A " + word }) {
            Host.call(Host.menu(), "wrapText", text, font, font.stringWidth("A B C"), 100);
            int[] offsets = (int[]) Host.get(Host.menu(), "lineOffsets");
            assertEquals(word, text.substring(offsets[1], offsets[2]));
        }
    }

    @Test
    public void exitAsksFirstThenYesEndsTheMidlet() throws Exception {
        // State 17 is the exit question. SOFT_RIGHT answers no and returns to the first item; the
        // second pair opens the question again and answers yes.
        Host.startAtMenu();
        Host.key(SOFT_RIGHT);
        assertEquals(17, ((Number) Host.get("MenuScreen", "state")).intValue());
        Host.key(SOFT_RIGHT);
        assertEquals(Host.text("keyQuickraceGame"), Host.menuLabel());
        keysToTheEnd(SOFT_RIGHT, SOFT_LEFT);
    }

    /** Presses keys that end the game, and waits for the host to end it. */
    private static void keysToTheEnd(int... codes) throws Exception {
        // Taken before the keys, so the wait ends only when the host has replaced or dropped this
        // MIDlet.
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        Host.keys(codes);
        Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
    }

    @Test
    public void moreGamesSelectAsksToExitToTheMoreGamesPage() throws Exception {
        // Five RIGHTs reach More Games, whose question is state 22. Backing out of it and ending
        // through Exit must send no request. Only answering it, after a fresh start, sends the
        // URL, which Host's proxy notes instead of opening.
        Host.startAtMenu();
        Host.requests.clear();
        Host.keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, SOFT_LEFT);
        assertEquals(22, ((Number) Host.get("MenuScreen", "state")).intValue());
        Host.keys(SOFT_LEFT, SOFT_RIGHT);
        assertEquals(Host.text("keyMoreGames"), Host.menuLabel());
        keysToTheEnd(SOFT_RIGHT, SOFT_LEFT);
        assertTrue(Host.requests.isEmpty());
        Host.startAtMenu();
        keysToTheEnd(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, SOFT_LEFT, SOFT_LEFT, SOFT_LEFT);
        assertEquals(Arrays.asList("http://localhost:8080/games"), Host.requests);
    }

    @Test
    public void aLoggedErrorReplacesTheFrameUntilAKeyIsPressed() throws Exception {
        // While the logged error shows, paintCount must not change over three frames. A FIRE press
        // must let painting go on.
        Host.startAtMenu();
        Host.call("Screen", "logError", "test error", new Exception());
        int paints = (Integer) Host.get(Host.screen(), "paintCount");
        Host.frames(3);
        assertEquals(paints, Host.get(Host.screen(), "paintCount"));
        Host.key(FIRE);
        Host.frames(2);
        assertTrue((Integer) Host.get(Host.screen(), "paintCount") > paints);
    }

    @Test
    public void theFpsCodeWorksOnlyWithTheCheatsEnableProperty() throws Exception {
        // The characters serve as key codes. The code sets showFps only after the start whose JAD
        // copy carries the CheatsEnable line.
        Host.startAtMenu();
        Host.keys('#', '8', '8');
        assertEquals(false, Host.get(Host.screen(), "showFps"));
        Host.start("CheatsEnable: 1");
        Host.keys('#', '8', '8');
        assertEquals(true, Host.get(Host.screen(), "showFps"));
    }

    @Test
    public void theSettingsRecordRoundTrips() throws Exception {
        // Setting a name directly, then saving, resetting and loading, checks that every written
        // field comes back. A four-letter name returns padded to seven characters, "ANNA   ".
        Host.startAtMenu();
        Host.set("HighScores", "musicEnabled", false);
        Host.set("BigFoot", "currentLanguage", 1);
        Host.call("HighScores", "insertScore", "ROUNDTR", 99, 5000L, 1);
        ((String[]) Host.get("HighScores", "names"))[1] = "ANNA";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Host.call("HighScores", "save", new DataOutputStream(bytes));
        Host.call("HighScores", "reset");
        Host.call("HighScores", "load", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(false, Host.get("HighScores", "musicEnabled"));
        assertEquals(1, Host.get("BigFoot", "currentLanguage"));
        assertEquals("ROUNDTR", ((String[]) Host.get("HighScores", "names"))[0]);
        assertEquals(5000L, ((long[]) Host.get("HighScores", "times"))[0]);
        assertEquals("ANNA   ", ((String[]) Host.get("HighScores", "names"))[1]);
    }

    @Test
    public void theLanguageFileGivesEachLineOfAValueAsOneElement() throws Exception {
        // Each line of a value in the language file counts as one element: five opponent names,
        // two sound types, two languages, and help text on one line.
        Host.startAtMenu();
        String[][] strings = (String[][]) Host.get("Localization", "strings");
        assertEquals(5, strings[(Integer) Host.get("Localization", "keyOpponentsNames")].length);
        assertEquals(2, strings[(Integer) Host.get("Localization", "keySoundTypes")].length);
        assertEquals(2, strings[(Integer) Host.get("Localization", "keyLang")].length);
        assertEquals(1, strings[(Integer) Host.get("Localization", "keyHelpText")].length);
        assertEquals("http://localhost:8080/games", Host.text("keyMoreGamesUrl"));
    }

    @Test
    public void aHighScoreGoesInItsPlaceAndPushesTheRestDown() throws Exception {
        // A score equal to the second one goes in at index 1 and moves the old second to index 2.
        // A score equal to the fifth, with the longest possible time, is not a high score.
        Host.startAtMenu();
        int[] scores = (int[]) Host.get("HighScores", "scores");
        String[] names = (String[]) Host.get("HighScores", "names");
        String second = names[1];
        Host.call("HighScores", "insertScore", "MIDDLE ", scores[1], 1L, 1);
        assertEquals("MIDDLE ", names[1]);
        assertEquals(second, names[2]);
        assertFalse((Boolean) Host.call("HighScores", "isHighScore", scores[4], Long.MAX_VALUE));
    }
}
