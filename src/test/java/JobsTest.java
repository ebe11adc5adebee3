/*
 * Drives the game as a player would, one test per job, through the Game helper: each test starts
 * the game with Game.start, sends keys with keys(), which returns only once the game has taken
 * each key, and then polls or reads the canvas fields and record stores by name. The game field
 * holds the running instance so that stop() can close it after every test, including tests that
 * exit or restart the game themselves.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

/** One test for each job the game offers, started and played as a phone would. */
public class JobsTest implements Keys {

    // Keys that solve puzzle 0 of level 0, "653215100230424", from the top left corner.
    static final int[] SOLUTION = {
        FIRE, DOWN, DOWN, DOWN, RIGHT, RIGHT, DOWN, LEFT, LEFT, FIRE, RIGHT, RIGHT, UP, UP, UP, FIRE, RIGHT, RIGHT, RIGHT
    };

    Game game;

    @After
    public void stop() throws Exception {
        // Stays null when Game.start failed, so there is nothing to close.
        if (game != null) {
            // After a test that exited through the menu, the MIDlet is no longer current, so stop
            // skips destroyApp but still waits for the pending writes.
            game.stop();
        }
    }

    @Test
    public void startReachesTheMenuWithDefaults() throws Exception {
        game = Game.start();
        assertEquals(-1, game.num("menuScreen"));
        assertEquals("PLAY", ((String[]) game.get("mainMenu"))[0]);
        // The five option flags on a first start; optionsAreStoredAtOnceAndReadOnTheNextStart
        // changes them to {2, 0, 0, 1, 0}.
        assertArrayEquals(new byte[] {1, 1, 1, 0, 1}, (byte[]) game.get("effectFlags"));
        Vector<?> hiscores = (Vector<?>) game.get("hiscores");
        assertEquals(6, hiscores.size());
        assertEquals("SHAWKING", ((String[]) hiscores.get(0))[0]);
        assertEquals(false, game.get("hasSavedGame"));
    }

    @Test
    public void mainMenuWrapsAndExitStoresTheOptions() throws Exception {
        game = Game.start();
        // UP from entry 0 wraps to 5, the last entry; DOWN then wraps back to 0.
        game.keys(UP);
        assertEquals(5, game.num("mainIndex"));
        game.keys(DOWN);
        assertEquals(0, game.num("mainIndex"));
        game.keys(UP, FIRE);
        assertEquals(false, game.get("running"));
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
        // Polled until the read gives a non-null array, since the exit writes the options after
        // the game has stopped; only the first five bytes are compared.
        byte[] stored = (byte[]) Game.until(() -> game.record("ConnexOPT"));
        assertArrayEquals(new byte[] {1, 1, 1, 0, 1}, Arrays.copyOf(stored, 5));
    }

    @Test
    public void timedGameSolvesAPuzzleAndCountsTheBonus() throws Exception {
        game = Game.start();
        game.play(1);
        game.await("state", 7);
        assertEquals(0, game.num("puzzleNumber"));
        assertEquals(6, game.num("gridWidth"));
        // The cursor starts on (0,0), an endpoint of pair 1, so FIRE starts colour 1.
        game.keys(FIRE);
        assertEquals(1, game.num("activeColor"));
        // DOWN ×3 and RIGHT ×2 run from (0,0) to (2,3), the other endpoint, which ends the line:
        // six cells, (0,0) to (0,3), then (1,3) and (2,3).
        game.keys(Arrays.copyOfRange(SOLUTION, 1, 6));
        assertEquals(-1, game.num("activeColor"));
        assertEquals(6, game.paths()[1].size());
        // The rest joins pair 2 from (0,4) to (2,4) and pair 0 from (2,1) to (5,1), moving the
        // cursor without drawing between them.
        game.keys(Arrays.copyOfRange(SOLUTION, 6, SOLUTION.length));
        assertEquals(true, game.get("solved"));
        game.await("state", 10);
        // The bonus is counted down into the score, so the score is only final once bonus reaches
        // 0.
        game.await("bonus", 0);
        assertEquals(100, game.num("score"));
        assertEquals(100, game.num("shownScore"));
        assertTrue(game.num("extraTime") >= 10000);
        game.keys(FIRE);
        game.await("state", 7);
        assertEquals(1, game.num("puzzleNumber"));
        // Stopping all sounds, as the game does when it is destroyed, closes the tune that plays.
        Object sound = game.get("sound");
        // The tune must be STARTED first, so the CLOSED state below can only come from stopAll.
        Player tune = (Player) Game.get(sound, "currentPlayer");
        assertEquals(Player.STARTED, tune.getState());
        sound.getClass().getMethod("stopAll").invoke(sound);
        assertEquals(Player.CLOSED, tune.getState());
    }

    @Test
    public void timeOutUsesExtraTimeOnceThenTakesTheName() throws Exception {
        game = Game.start();
        game.play(1);
        game.await("state", 7);
        game.set("score", 500);
        // With 100 ms left, time runs out almost at once; the 1500 ms of extra time are then used
        // up, leaving extraTime at 0 while play goes on in state 7.
        game.set("extraTime", 1500L);
        game.set("timeLeft", 100L);
        Game.until(() -> game.get("inExtraTime") == Boolean.TRUE ? "" : null);
        assertEquals(0L, game.get("extraTime"));
        assertEquals(7, game.num("state"));
        // Only when the extra time also runs out does the round end, unsolved.
        game.await("state", 10);
        assertEquals(false, game.get("solved"));
        game.keys(FIRE);
        assertEquals(14, game.num("state"));
        // A, B, then the end mark at the end of the last row.
        game.keys(FIRE, RIGHT, FIRE, UP, LEFT, LEFT, DOWN, FIRE);
        assertEquals(2, game.num("state"));
        assertEquals(1, game.num("menuScreen"));
        game.awaitSaved();
        // The record holds an int count, then name, score and title as three UTF strings per
        // entry.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                game.record("ConnexHI")));
        List<String> names = new ArrayList<>();
        for (int count = in.readInt(); count > 0; count--) {
            names.add(in.readUTF() + " " + in.readUTF() + " " + in.readUTF());
        }
        // 500 falls between 698 and 350, so the new entry is sixth of seven.
        assertEquals(Arrays.asList("SHAWKING 6900 GENIUS", "KOVA 4550 MASTER", "PELLI 3550 MASTER",
                "DUNMO 1400 BRAINY", "RISKA 698 THINKER", "AB 500 BEGINNER", "TAMBO 350 BEGINNER"), names);
    }

    @Test
    public void hiscoresHelpAndCreditsPage() throws Exception {
        game = Game.start();
        game.keys(DOWN, FIRE);
        assertEquals(1, game.num("menuScreen"));
        game.keys(DOWN, DOWN);
        assertEquals(2, game.num("hiscoreIndex"));
        // Unlike the main menu, the hiscore list stops at 0 instead of wrapping.
        game.keys(UP, UP, UP);
        assertEquals(0, game.num("hiscoreIndex"));
        game.keys(SOFT_RIGHT, DOWN, DOWN, FIRE);
        assertEquals(3, game.num("menuScreen"));
        // Polled until the text has been laid out over more than one page.
        int pages = (Integer) Game.until(() -> game.num("pageCount") > 1 ? game.num("pageCount") : null);
        // One press more than needed; textPage stops at pages - 1 instead of wrapping, for example
        // 3 pages, 3 presses, page 2.
        for (int page = 1; page <= pages; page++) {
            game.keys(DOWN);
        }
        assertEquals(pages - 1, game.num("textPage"));
        game.keys(UP);
        assertEquals(pages - 2, game.num("textPage"));
        game.keys(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(4, game.num("menuScreen"));
        // Opening another text starts it again from page 0.
        assertEquals(0, game.num("textPage"));
        game.keys(DOWN);
        assertEquals(1, game.num("textPage"));
    }

    @Test
    public void optionsAreStoredAtOnceAndReadOnTheNextStart() throws Exception {
        game = Game.start();
        game.keys(DOWN, DOWN, FIRE);
        // FIRE changes the option under the cursor and DOWN moves to the next: the first flag goes
        // from 1 to 2, the other four flip.
        for (int option = 0; option < 5; option++) {
            game.keys(FIRE, DOWN);
            // Each change is written at once, on a thread of its own.
            game.awaitSaved();
        }
        byte[] changed = {2, 0, 0, 1, 0};
        assertArrayEquals(changed, (byte[]) game.get("effectFlags"));
        // A changed option also changes the menu texts, here the first main menu entry.
        assertEquals("SPIELEN", ((String[]) game.get("mainMenu"))[0]);
        Game.until(() -> Arrays.equals(changed, Arrays.copyOf(game.record("ConnexOPT"), 5)) ? "" : null);
        game.keys(SOFT_RIGHT, SOFT_RIGHT);
        assertEquals(false, game.get("running"));
        // The new run reads the stored options; volume 2 matches the first flag.
        game = game.restart();
        assertArrayEquals(changed, (byte[]) game.get("effectFlags"));
        assertEquals("SPIELEN", ((String[]) game.get("mainMenu"))[0]);
        assertEquals(2, Game.num(game.get("sound"), "volume"));
    }

    @Test
    public void pauseResumesAndSavedGameContinues() throws Exception {
        game = Game.start();
        game.play(1);
        game.await("state", 7);
        // Starts colour 1 at (0,0) and draws to (0,1) and (1,1), so the saved path has three cells
        // ending at (1,1).
        game.keys(FIRE, DOWN, RIGHT);
        game.set("score", 300);
        // hideNotify pauses the game (state 24) and FIRE resumes it.
        game.call("hideNotify");
        assertEquals(24, game.num("state"));
        game.keys(FIRE);
        assertEquals(7, game.num("state"));
        game.keys(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(2, game.num("state"));
        assertEquals(true, game.get("hasSavedGame"));
        long timeLeft = (Long) game.get("timeLeft");
        Object oldGrid = game.get("grid");
        // With a saved game, the play menu shows Continue above New game, so UP then FIRE
        // continues.
        game.keys(FIRE, UP, FIRE);
        game.await("state", 7);
        assertNotSame(oldGrid, game.get("grid"));
        assertEquals(300, game.num("score"));
        // A little time may pass while leaving and continuing, but under two seconds.
        assertTrue((Long) game.get("timeLeft") <= timeLeft && (Long) game.get("timeLeft") > timeLeft - 2000);
        Stack<?> path = game.paths()[1];
        assertEquals(3, path.size());
        assertSame(game.cell(1, 1), path.peek());
        assertEquals(1, Game.num(game.cell(1, 1), "color"));
        assertEquals(1, game.num("cursorX"));
        assertEquals(1, game.num("activeColor"));
    }

    @Test
    public void practiceCountsUpOnAMirroredBoard() throws Exception {
        game = Game.start();
        game.play(2);
        assertEquals(8, game.num("menuScreen"));
        // Five DOWNs bring difficultyIndex to 0; UP from there picks the entry that starts level
        // 4.
        game.keys(DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(0, game.num("difficultyIndex"));
        game.keys(UP, FIRE);
        game.await("state", 23);
        assertEquals(4, game.num("level"));
        assertEquals(11, game.num("gridWidth"));
        // Puzzle 0 of level 4 starts with the pair (10, 8) and (8, 6).
        Object first = ((Vector<?>) game.get("endpoints")).get(0);
        assertEquals(0, Game.num(first, "x"));
        assertEquals(0, Game.num(first, "y"));
        long before = (Long) game.get("timeLeft");
        Thread.sleep(300);
        // In practice the clock counts up, so timeLeft grows.
        assertTrue((Long) game.get("timeLeft") > before);
    }

    @Test
    public void demoSolvesPuzzle23AndReturnsToTheMenu() throws Exception {
        game = Game.start();
        game.play(3);
        game.await("state", 19);
        assertEquals(23, game.num("puzzleNumber"));
        // The demo plays the whole puzzle, so it gets sixty seconds instead of twenty.
        Game.until(() -> game.num("state") == 2 ? "" : null, 60000);
        assertEquals(true, game.get("solved"));
        assertEquals(false, game.get("demoMode"));
        for (Stack<?> path : game.paths()) {
            assertTrue(path.size() > 1);
        }
    }

    @Test
    public void effectsFollowTheirFlags() throws Exception {
        game = Game.start();
        List<String> log = new ArrayList<>();
        // As if a key had just been pressed: idle time sets no lights until the last step.
        game.set("lastKeyTime", Long.MAX_VALUE);
        LoggerAppender appender = event -> log.add(event.getMessage());
        Logger.addAppender(appender);
        try {
            // The game's own array, so writes to it reach the game at once.
            byte[] flags = (byte[]) game.get("effectFlags");
            effect(0, "go", -1, -1);
            effect(1, null, 1, 200);
            effect(2, null, 0, 100);
            // Type 8 stops the vibration, giving the "Vibra stop" line.
            effect(8, null, -1, -1);
            assertEquals("go", game.get("lastSound"));
            flags[0] = 0;
            flags[1] = 0;
            flags[2] = 0;
            effect(0, "co", -1, -1);
            effect(1, null, 1, 200);
            effect(2, null, 0, 100);
            effect(16, null, -1, -1);
            assertEquals("go", game.get("lastSound"));
            // With flag 0 off, "co" was not kept and type 16 played nothing.
            assertEquals("", soundField("currentName"));
            flags[0] = 1;
            effect(16, null, -1, -1);
            assertEquals("go", soundField("currentName"));
            effect(32, null, 3, -1);
            assertEquals(3, Game.num(game.get("sound"), "volume"));
            // With the lights option on, three seconds without a key set the lights again.
            flags[2] = 1;
            game.set("lastKeyTime", 0L);
            // lastKeyTime 0 makes the idle time large, so the lights are set once more.
            Game.until(() -> device(log).size() > 3 ? "" : null);
        } finally {
            Logger.removeAppender(appender);
        }
        // Only one Vibra and one Lights line come from the calls, so those made with flags 1 and 2
        // cleared reached no device.
        assertEquals(Arrays.asList("Vibra 1 200", "Lights 0 100", "Vibra stop", "Lights 0 100"), device(log));
    }

    private void effect(int type, String name, int time, int strength) throws Exception {
        // Arguments are boxed; the method is found by name and argument count only.
        game.callStatic("GameScreen", "effect", type, name, time, strength);
    }

    private Object soundField(String name) {
        return Game.get(game.get("sound"), name);
    }

    private static List<String> device(List<String> log) {
        List<String> calls = new ArrayList<>();
        for (String line : log) {
            // Keeps the lines the device class prints and drops other log messages, including null
            // ones.
            if (line != null && (line.startsWith("Vibra") || line.startsWith("Lights"))) {
                calls.add(line.trim());
            }
        }
        return calls;
    }

}
