import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on. The boards are puzzle 0 of level 0, "653215100230424": pair 0 at
 * (2,1) and (5,1), pair 1 at (0,0) and (2,3), pair 2 at (0,4) and (2,4).
 */
public class RulesTest implements Keys {

    Game game;

    @Before
    public void start() throws Exception {
        game = Game.start();
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }

    private void newGame() throws Exception {
        game.play(1);
        game.await("state", 7);
    }

    @Test
    public void linesStepBackStopAtEdgesAndEndpointsAndResume() throws Exception {
        newGame();
        // From (0,0) with no line, UP wraps to row 4; while drawing, UP and LEFT stop at the edge.
        game.keys(UP);
        assertEquals(4, game.num("cursorY"));
        game.keys(DOWN, FIRE, UP, LEFT);
        assertEquals(0, game.num("cursorX") + game.num("cursorY"));
        // Back onto the start with one cell drawn drops the line, also once it is restarted.
        game.keys(DOWN, UP);
        assertEquals(-1, game.num("activeColor"));
        emptied(0, 1);
        game.keys(FIRE, DOWN, DOWN, UP);
        assertEquals(2, game.paths()[1].size());
        emptied(0, 2);
        game.keys(UP);
        assertEquals(-1, game.num("activeColor"));
        // Another colour's endpoint blocks the line.
        game.keys(FIRE, RIGHT, DOWN, RIGHT);
        assertEquals(1, game.num("cursorX"));
        // Entering (2,3), pair 1's other end, ends drawing; all six cells from (0,0) stay.
        game.keys(DOWN, DOWN, RIGHT);
        assertEquals(-1, game.num("activeColor"));
        assertEquals(6, game.paths()[1].size());
        // Fire on a line cell draws on from there; the cells after it are emptied.
        game.keys(LEFT, UP, UP, FIRE);
        assertEquals(1, game.num("activeColor"));
        assertEquals(3, game.paths()[1].size());
        emptied(1, 3);
        // Reaching the start again does not finish the line.
        game.keys(LEFT, UP);
        // Stepping onto the start drops only a one-cell line; here the cursor stays at (0,1).
        assertEquals(1, game.num("cursorY"));
        assertEquals(1, game.num("activeColor"));
    }

    @Test
    public void deletingWarnsFirstOnlyWithTheWarningOn() throws Exception {
        newGame();
        // From (0,0) this starts pair 0 at (2,1), finishes it at (5,1), then fires on that
        // finished endpoint.
        game.keys(RIGHT, RIGHT, DOWN, FIRE, RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals(4, game.num("warnState"));
        assertEquals(4, game.paths()[0].size());
        game.keys(FIRE);
        assertEquals(0, game.paths()[0].size());
        emptied(4, 1);
        // Crossing another line cuts it after the warning.
        game.keys(LEFT, LEFT, LEFT, FIRE, RIGHT, RIGHT, RIGHT, UP, RIGHT, FIRE, RIGHT, RIGHT, RIGHT, DOWN);
        assertEquals(4, game.num("warnState"));
        assertEquals(4, game.paths()[0].size());
        game.keys(DOWN);
        // The crossed line is removed whole, not only from (3,1) on.
        assertEquals(0, game.paths()[0].size());
        assertSame(game.cell(3, 1), game.paths()[1].peek());
        emptied(4, 1);
        // Fire while drawing drops the line, after the warning.
        game.keys(FIRE);
        assertEquals(5, game.paths()[1].size());
        game.keys(FIRE);
        assertEquals(0, game.paths()[1].size());
        assertEquals(-1, game.num("activeColor"));
        ((byte[]) game.get("effectFlags"))[4] = 0;
        game.keys(LEFT, LEFT, LEFT, UP, FIRE, DOWN, DOWN, DOWN, RIGHT, RIGHT);
        assertEquals(6, game.paths()[1].size());
        game.keys(FIRE);
        assertEquals(0, game.num("warnState"));
        assertEquals(0, game.paths()[1].size());
    }

    @Test
    public void bonusShrinksInTheLastTwoThirdsAndLevelRisesAtFourBonuses() throws Exception {
        newGame();
        game.await("bonus", 100);
        // 20000 left gives half the bonus, 50000 the full 100: the bonus follows timeLeft both
        // ways.
        game.set("timeLeft", 20000L);
        Game.until(() -> game.num("bonus") < 100 ? "" : null);
        assertTrue(game.num("bonus") >= 49 && game.num("bonus") <= 50);
        game.set("timeLeft", 50000L);
        game.await("bonus", 100);
        // POUND finishes the puzzle and adds the 100 bonus: 299 becomes 399, one short of the 400
        // that four bonuses make.
        game.set("levelProgress", 299);
        game.keys(POUND);
        game.await("state", 10);
        game.await("bonus", 0);
        assertEquals(399, game.num("levelProgress"));
        assertEquals(10, game.num("state"));
        game.keys(FIRE);
        game.await("state", 7);
        game.await("bonus", 100);
        // 300 + 100 reaches 400, so the level rises, and maxLevel with it.
        game.set("levelProgress", 300);
        game.keys(POUND);
        game.await("state", 22);
        assertEquals(1, game.num("level"));
        assertEquals(1, game.num("maxLevel"));
        game.keys(FIRE);
        game.await("state", 7);
        assertEquals(7, game.num("gridWidth"));
    }

    @Test
    public void hiscoresRankBelowTiesAndKeepTwelve() throws Exception {
        assertEquals(0, rank(7000));
        assertEquals(5, rank(698));
        assertEquals(6, rank(1));
        // Each ten goes in at its own rank; six of them fill the table to twelve, so 1 then gets
        // -1.
        for (int entry = 0; entry < 6; entry++) {
            game.callStatic("MainScreen", "addHiscore", "X", 10, 0, rank(10));
        }
        assertEquals(-1, rank(1));
        game.callStatic("MainScreen", "addHiscore", "TOP", 9000, 0, 0);
        Vector<?> hiscores = (Vector<?>) game.get("hiscores");
        assertEquals(12, hiscores.size());
        assertEquals("TOP", ((String[]) hiscores.get(0))[0]);
        assertEquals("TAMBO", ((String[]) hiscores.get(6))[0]);
    }

    @Test
    public void textsSplitEscapeAndWrap() throws Exception {
        assertArrayEquals(new String[] {"A", "", "B"}, (String[]) game.callStatic("MainScreen", "splitList", "A,,B"));
        assertArrayEquals(new String[] {"AB"}, (String[]) game.callStatic("MainScreen", "splitList", "AB"));
        // The two characters \n become a newline; CR LF and LF both end a line.
        ByteArrayInputStream in = new ByteArrayInputStream("KEY A\\nB\r\nNEXT\n\nAFTER".getBytes("ISO-8859-1"));
        char[] buffer = new char[32];
        assertEquals("KEY A\nB", game.callStatic("GameMIDlet", "readLine", in, buffer));
        assertEquals("NEXT", game.callStatic("GameMIDlet", "readLine", in, buffer));
        // An empty line reads as null, so AFTER is never returned.
        assertNull(game.callStatic("GameMIDlet", "readLine", in, buffer));
        Object glyphs = game.get("largeMapChars");
        Object offsets = game.get("largeMapOffsets");
        // A forced break, then a break at the last space once the line passes 30 pixels.
        assertArrayEquals(new int[] {3, 7}, (int[]) game.callStatic("MainScreen", "wrapText", "ABC^DEF GHI", 0, 0, 30, 100, glyphs, offsets));
        assertArrayEquals(new int[] {255}, (int[]) game.callStatic("MainScreen", "wrapText", "ABCD", 0, 0, 30, 100, glyphs, offsets));
        // '|' is the last glyph of the medium font; its width needs the offset after it.
        assertArrayEquals(new int[] {255}, (int[]) game.callStatic("MainScreen", "wrapText", "AB|", 0, 0, 30, 100,
                game.get("mediumMapChars"), game.get("mediumMapOffsets")));
    }

    private int rank(int score) throws Exception {
        return (Integer) game.callStatic("MainScreen", "hiscoreRank", score);
    }


    // A cell cut from its line is emptied when the board is next drawn.
    private void emptied(int x, int y) throws Exception {
        Game.until(() -> Game.num(game.cell(x, y), "frame") == -1 ? "" : null);
    }
}
