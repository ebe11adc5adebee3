/*
 * Runs a grid puzzle game on a MIDP canvas, in which the player joins pairs of same-coloured
 * endpoints with paths. A thread started by the constructor drives a numbered state machine in
 * run(): each 100 ms frame it advances the current state, repaints through draw(), and in timed
 * play takes the real elapsed time off the clock. Key events arrive on the UI thread in
 * keyPressed. Menu keys act at once, while keys during play, scoring and name entry are parked in
 * pendingKey for the game thread. Options, hiscores and a paused game are written through
 * GameMIDlet.writeRecord as byte records whose write and read order must match.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields hold texts, images, options and hiscores that outlive one game, and instance
 * fields hold the running game. The game thread in run() and the UI thread in keyPressed and draw
 * both read and write them.
 */
public class MainScreen extends GameScreen implements Runnable {
    // Used when no hiscore table has been stored yet.
    private static final String[][] DEFAULT_HISCORES = {
        {"SHAWKING", "6900", "GENIUS"},
        {"KOVA", "4550", "MASTER"},
        {"PELLI", "3550", "MASTER"},
        {"DUNMO", "1400", "BRAINY"},
        {"RISKA", "698", "THINKER"},
        {"TAMBO", "350", "BEGINNER"}
    };

    /**
     * Localised texts filled by loadTexts from the current language file. Every one is replaced
     * when the language option changes, so they are read where they are used.
     */
    static String[] playMenu;
    static String[] difficultyNames;
    static String[] mainMenu;
    static String[] optionsMenu;
    static String[] labels;
    static String[] scoringLabels;
    static String extraTimeText;
    static String keyText;
    static String pausedText;
    static String pressAnyText;
    static String congratsText;
    static String[] demoTexts;
    static String deleteText;
    static String savingText;
    static String helpText;
    static String creditsText;
    static String[] onOffNames;
    static String[] pauseMenu;
    static String[] languageNames;
    /**
     * Resource names of the language files, split from the midlet's languageList.
     * languageFileIndex maps each language code to the entry with the same text, which is then
     * passed to loadTexts.
     */
    static String[] languageFiles;
    static String[] volumeNames;
    static String hiscoresTitle;
    /**
     * Rows of characters offered on the name entry screen; nameEntryKey wraps the selection at 10
     * columns and 4 rows, so these rows need that shape.
     */
    static String[] hiscoreChars;
    /**
     * Highest difficulty reached by levelling up in state 10. It is stored in the options record,
     * and startPuzzle uses it to limit practice on higher difficulties to their first four
     * puzzles.
     */
    static int maxLevel = 0;
    /**
     * Time of the last key press, set by keyPressed and read by run() for its three second idle
     * check.
     */
    static long lastKeyTime = 0L;
    GameMIDlet midlet;
    /**
     * 0 normally, and 4 after a first delete attempt while the delete warning option
     * (effectFlags[4] == 1) is on. The HUD then blinks deleteText, and repeating the action while
     * it is still 4 carries the delete out; any other move or fire resets it to 0.
     */
    int warnState = 0;
    /**
     * State entered when the Ready/Go banner ends: 7 for timed play started from the play menu, or
     * 23 for practice from the difficulty list, where the clock counts up and has no limit.
     */
    int playState = 7;
    /**
     * Per difficulty, the index of the last normal puzzle played; -1 makes the first pick 0. It is
     * stored in the options record so play goes on with the next puzzle after a restart.
     */
    static byte[] puzzleCounters = {-1, -1, -1, -1, -1};
    /**
     * The same counters for practice puzzles picked from the difficulty list.
     */
    static byte[] practiceCounters = {-1, -1, -1, -1, -1};
    int score = 0;
    /**
     * Score as shown on the score screen. It starts at the pre-bonus score and catches up with
     * score while state 10 counts the bonus in.
     */
    int shownScore;
    /**
     * Bonus points collected on the current difficulty. State 10 levels up when this reaches four
     * times LEVEL_BONUS of that level, and then resets it.
     */
    int levelProgress = 0;
    /**
     * During timed play, the bonus the puzzle would give right now. On the score screen, the part
     * still to be counted into shownScore, so 0 there means counting has finished.
     */
    int bonus = 0;
    /**
     * Milliseconds on the clock: counts down in state 7 and up from 0 in practice state 23.
     */
    long timeLeft;
    /**
     * Milliseconds banked from time left on solved puzzles; used once when timeLeft runs out, then
     * reset to 0.
     */
    long extraTime = 0L;
    /**
     * True once the clock has switched to banked extra time. The HUD then shows extraTimeText in
     * place of the bonus and uses the second clock row.
     */
    boolean inExtraTime = false;
    int level = -1;
    /**
     * Difficulty to restore after the transition picture, which runs with level set to 4.
     */
    int savedLevel = -1;
    /**
     * Index of the current puzzle within the puzzle resource, also shown in the HUD.
     */
    int puzzleNumber = -1;
    /**
     * Frame count shared by the banner, demo, score and name entry screens for timing and
     * blinking; each of them resets it or just increments it.
     */
    static int frameCounter = 0;
    /**
     * Global frame counter used to blink the delete warning; it wraps back to 0 above 1,000,001.
     */
    static int tick = 0;
    /**
     * Board cells indexed [column][row]. Once state 5 has run, the endpoint cells here are the
     * same objects as in endpoints.
     */
    Cell[][] grid;
    int cursorX = 0;
    int cursorY = 0;
    /**
     * Animation frame 0..6 of the board cursor, advanced every play frame.
     */
    int cursorFrame = 0;
    int gridHeight;
    int gridWidth;
    /**
     * Pair index of the path being drawn, or -1 while the cursor moves freely.
     */
    byte activeColor = -1;
    int reserved = -1;
    /**
     * Target frame and step of the tile fade in state 18. They start at 0 and -1 and are back at
     * those values when a transition ends.
     */
    byte fadeTarget = 0;
    byte fadeStep = -1;
    /**
     * Set when every path is complete, or by the pound key. It steers state 11, the end of the
     * transition and leaveScoreScreen.
     */
    boolean solved = false;
    /**
     * Centre position and per-frame movement of the Ready, Go or Game Over banner, which is drawn
     * centred on bannerX, bannerY.
     */
    int bannerX = 0;
    int bannerY = 0;
    int bannerDx = 0;
    int bannerDy = 0;
    /**
     * One stack per colour pair, indexed by pair number. Element 0 is the endpoint the path
     * started from, and the top is the cell the path reached last.
     */
    Stack[] paths;
    /**
     * Maps a pair number to the colour row used in the tile, connector and line sheets.
     * startPuzzle fills it with a random order of 0..6, so the same puzzle shows different colours
     * each time.
     */
    int[] colorMap = new int[7];
    /**
     * Endpoint cells of the current puzzle, two per pair in pair order, or the tiles of the
     * transition picture while it runs.
     */
    Vector endpoints = new Vector<>();
    // Pairs of digits: column and row of each tile of the level transition picture.
    static String transitionTiles = "3040506070218112327292139314347494154555659526863747576777";
    /**
     * Images are loaded on demand and set to null before another set is loaded, with System.gc()
     * after, so that only one level's board graphics are held at a time.
     */
    static Image logo;
    static Image background;
    static Image icons;
    static Image tileImage;
    static Image connectorImage;
    static Image lineImage;
    static Image cursorImage;
    static Image bannerImage;
    static Image goImage;
    static Image shownBanner;
    static int clockFrame = 0;
    static Image clockImage;
    /**
     * Current page of the help or credits text.
     */
    int textPage = 0;
    int spare = 0;
    static Image arrowsImage = null;
    Random random = new Random();
    Thread thread;
    boolean running = false;
    /**
     * Current screen of the state machine in run(), e.g. 2 menus, 7 timed play, 10 score screen,
     * 14 name entry, 24 pause menu, 25 start next puzzle, 255 stop. Both the game thread and
     * keyPressed change it.
     */
    static int state = 0;
    /**
     * Which menu is shown in state 2: -1 main menu, 0 play, 1 hiscores, 2 options, 3 help, 4
     * credits, 8 difficulty list; 10 marks the pause menu. It stays 8 during practice, which
     * startPuzzle checks.
     */
    int menuScreen = -1;
    int mainIndex = 0;
    int playIndex = 0;
    int optionsIndex = 0;
    int difficultyIndex = 0;
    int pauseIndex = 0;
    /**
     * Whether a saved game exists. It shows the continue entry of the play menu and is stored in
     * the options record.
     */
    static boolean hasSavedGame = false;
    /**
     * Set while the demo plays a fixed puzzle by itself.
     */
    boolean demoMode = false;
    /**
     * Which recorded move list and which step of it the demo is on; the step is -1 before the
     * first move.
     */
    int demoSequence = 0;
    int demoStep = -1;
    /**
     * Recorded demo moves as keypad digits, replayed by state 19 and shown on screen as the key
     * being pressed.
     */
    int[][] demoMoves = {
        {5, 8, 6, 8, 6, 6, 2, 2, 4, 4, 5, 6, 6, 6, 8, 6, 8, 8, 4, 4, 4, 4, 4, 2},
        {2, 2, 6, 6, 6, 6, 5, 6, 8, 8, 8, 4, 4, 4, 4, 4, 2},
        {2, 2, 5},
        {5, 8, 6, 8, 6, 6, 2, 4, 5, 6, 6, 8}
    };
    /**
     * Puzzle strings of the current difficulty, loaded by loadPuzzles and released again as soon
     * as one has been picked.
     */
    char[][] puzzles;
    /**
     * Cleared while startPuzzle or loadGame replace images and the board, so that draw() does not
     * paint a half-built board.
     */
    boolean paintEnabled = true;
    static byte spareByte = 0;
    static String[] languageCodes;
    /**
     * For each language code, the index of the language file with the same name in languageFiles.
     */
    static byte[] languageFileIndex;
    static long spareLong = 0L;
    /**
     * Last game action pressed on a screen whose keys the game thread handles, or -9999 when none
     * is waiting. Only one key is kept: a second press before the next frame replaces the first.
     */
    static int pendingKey = -9999;
    /**
     * While true, draw() shows only the saving box.
     */
    static boolean saving = false;
    /**
     * Name typed so far on the hiscore name entry screen.
     */
    static String enteredName = "";
    static int charColumn = 0;
    static int charRow = 0;
    static int spareInt = 0;
    /**
     * Hiscore entries as String[3] of name, score text and difficulty name, best first, at most
     * 12.
     */
    static Vector hiscores = new Vector<>();
    static Image hiscoreCursor = null;
    /**
     * Page count of the text drawn last by drawTextPage; keyPressed uses it to stop paging past
     * the end.
     */
    static int pageCount = 0;
    /**
     * Entry highlighted in the hiscore table.
     */
    static int hiscoreIndex = 0;
    /**
     * Highlight bar colours, picked by row index modulo six.
     */
    static int[] highlightColors = {8323072, 32512, 127, 8323199, 32639, 8355584};
    /**
     * State to return to from the pause menu; saveGame may rewrite it into a state that can be
     * resumed from the saved data.
     */
    static int resumeState = 2;
    /**
     * Full time bonus per difficulty 0..4; it doubles at each step.
     */
    static final int[] LEVEL_BONUS = {100, 200, 400, 800, 1600};
    /**
     * Clock per difficulty in milliseconds, from one minute doubling up to sixteen.
     */
    static final long[] LEVEL_TIME = {60000L, 120000L, 240000L, 480000L, 960000L};
    static final int[] SPARE_TABLE = {0, 36, 94, 156, 210, 250};

    /**
     * Options are read first because the saved language index in effectFlags[3] decides which
     * texts are loaded. The game thread starts only after texts and hiscores exist.
     */
    public MainScreen(GameMIDlet midlet) {
        this.midlet = midlet;
        loadOptions();
        languageCodes = splitList(midlet.supportedLanguages);
        languageFileIndex = new byte[languageCodes.length];
        languageFiles = splitList(midlet.languageList);
        String language = "";
        // -1 means no language has been chosen or detected yet; otherwise it is an index into
        // languageCodes.
        byte savedLanguage = GameScreen.effectFlags[3];
        if (savedLanguage == -1) {
            // The first two letters of the device locale pick the language, e.g. "en-US" gives
            // "en". If the supported list lacks it, or the property is missing, the midlet's
            // default code is used.
            String locale = System.getProperty("microedition.locale");
            if (locale != null && !locale.equals("")) {
                language = locale.substring(0, 2).toLowerCase();
                // indexOf searches the whole comma separated text, so this is a substring test
                // rather than an exact list match.
                if (midlet.supportedLanguages.indexOf(language) == -1) {
                    language = midlet.languageCode;
                }
            } else {
                language = midlet.languageCode;
            }
        }
        byte localeIndex = -1;
        // For each code, finds the language file with the same name and notes whether the code is
        // the detected language.
        for (int code = 0; code < languageCodes.length; code++) {
            for (int file = 0; file < languageFiles.length; file++) {
                if (languageCodes[code].equals(languageFiles[file])) {
                    languageFileIndex[code] = (byte) file;
                    break;
                }
            }
            if (languageCodes[code].equals(language)) {
                localeIndex = (byte) code;
            }
        }
        // A saved choice wins over the locale: its code index is turned into a file name through
        // languageFileIndex.
        if (savedLanguage != -1) {
            language = languageFiles[languageFileIndex[savedLanguage]];
        } else {
            // The detected index is kept as the choice and is persisted with the options when they
            // are next saved. It stays -1 when the language matched no code, and detection then
            // runs again on the next start.
            GameScreen.effectFlags[3] = localeIndex;
        }
        loadTexts(language);
        loadHiscores();
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Game thread body: each pass advances the current state, repaints synchronously and sleeps
     * out the rest of the frame. In timed play it then takes the real time the frame took off the
     * clock. The loop ends when state 255 sets running to false.
     */
    @Override
    public final void run() {
        this.running = true;
        // Start of the current logo or splash screen, and in the demo the time the next recorded
        // move is due.
        long stateStart = System.currentTimeMillis();
        long frameDelay = 100L;
        // messageStart and afterMessage drive state 12: four seconds after messageStart,
        // afterMessage becomes the state.
        long messageStart = 0L;
        int afterMessage = 0;
        long alarmTime = 0L;
        while (this.running) {
            long now = System.currentTimeMillis();
            // With the lights option on, the lights are set again after three seconds without a
            // key; lastKeyTime is reset so it repeats every three seconds.
            if (now - lastKeyTime > 3000L && GameScreen.effectFlags[2] == 1) {
                GameScreen.effect(2, null, 0, 100);
                lastKeyTime = now;
            }
            switch (state) {
                // Logo screen: loads the logo, arrows and splash images once, then moves to the
                // splash after 1.8 s. Load failures are ignored, and draw() checks the logo for
                // null.
                case 0 -> {
                    if (logo == null) {
                        try {
                            logo = Image.createImage("/l.png");
                            arrowsImage = GameMIDlet.loadImage("arrows");
                            background = GameMIDlet.loadImage("splash");
                        } catch (Exception e) {
                        }
                    }
                    if (now - stateStart > 1800L) {
                        stateStart = now;
                        state = 1;
                    }
                }
                // Splash screen for another 1.8 s; the image is loaded here only if the logo step
                // did not get it.
                case 1 -> {
                    if (background == null) {
                        background = GameMIDlet.loadImage("splash");
                    }
                    if (now - stateStart > 1800L) {
                        stateStart = now;
                        // Dropping the splash image lets state 2 find background null and load the
                        // menu picture in its place.
                        background = null;
                        frameDelay = 100L;
                        state = 2;
                    }
                }
                // Menu screen: once the menu picture and fonts are loaded nothing happens here,
                // because menus are driven directly by keyPressed.
                case 2 -> {
                    if (background != null && GameScreen.mediumFont != null && GameScreen.largeFont != null) {
                        break;
                    }
                    background = null;
                    background = GameMIDlet.loadImage("menu");
                    if (GameScreen.mediumFont == null) {
                        GameScreen.mediumFont[1] = GameMIDlet.loadImage("mfont");
                    }
                    if (GameScreen.largeFont == null) {
                        GameScreen.largeFont[1] = GameMIDlet.loadImage("lfont");
                    }
                }
                // Board clearing animation started by startPuzzle. When animateClear reports every
                // cell gone, state 5 places the endpoints.
                case 3 -> {
                    frameDelay = 100L;
                    if (animateClear() == 0) {
                        state = 5;
                    }
                }
                // Endpoint tiles step their frame down toward 0. Once no tile moved in a frame, a
                // half second pause follows and state 8 raises them.
                case 4 -> {
                    frameDelay = 100L;
                    int settled = 1;
                    for (int index = 0; index < endpoints.size(); index++) {
                        Cell tile = (Cell) endpoints.elementAt(index);
                        if (tile.frame > 0) {
                            tile.frame--;
                            settled = 0;
                        }
                    }
                    if (settled != 0) {
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                        state = 8;
                    }
                }
                // Clears every cell, then puts each endpoint object into the grid at its own
                // coordinates. From here on grid and endpoints share those objects, so frame
                // changes made through endpoints in states 4 and 8 appear on the board.
                case 5 -> {
                    for (int col = 0; col < grid.length; col++) {
                        for (int row = 0; row < grid[0].length; row++) {
                            grid[col][row].clear();
                        }
                    }
                    for (int index = 0; index < endpoints.size(); index++) {
                        Cell tile = (Cell) endpoints.elementAt(index);
                        grid[tile.x][tile.y] = tile;
                    }
                    state = 4;
                }
                // Timed play (7) or practice (23): applies the key stored by keyPressed, clears it
                // and advances the cursor animation through its 7 frames.
                case 7, 23 -> {
                    playKey(pendingKey);
                    pendingKey = -9999;
                    frameDelay = 100L;
                    cursorFrame = (cursorFrame + 1) % 7;
                }
                // Endpoint frames rise by one per frame. Starting from 0 they pass 1 and 2, and on
                // the third frame a tile already at 2 ends the rise. The demo then starts
                // replaying moves, while normal play shows the Ready banner.
                case 8 -> {
                    frameDelay = 100L;
                    int raised = 0;
                    for (int index = 0; index < endpoints.size(); index++) {
                        Cell tile = (Cell) endpoints.elementAt(index);
                        if (tile.frame < 2) {
                            tile.frame++;
                        } else {
                            raised = 1;
                        }
                    }
                    if (raised != 0) {
                        // The demo skips the Ready/Go banner: frameCounter 0 starts the 20 frame
                        // label intro of state 19, and the cursor begins at the top-left cell.
                        if (this.demoMode) {
                            state = 19;
                            GameScreen.effect(0, "t1", -1, -1);
                            frameCounter = 0;
                            cursorX = 0;
                            cursorY = 0;
                            stateStart = now;
                            break;
                        }
                        state = 20;
                    }
                }
                // Score screen, reached after the transition picture.
                case 10 -> {
                    // Count the time bonus into the score.
                    if (bonus > 5) {
                        shownScore += 5;
                        bonus -= 5;
                    } else {
                        shownScore += bonus;
                        bonus = 0;
                    }
                    // After counting, a level up needs levelProgress of four full bonuses of the
                    // level, e.g. 4 × 100 = 400 on level 0; level 4 is the last one. State 22 then
                    // shows the congratulation text.
                    if (bonus == 0 && level < 4 && levelProgress >= LEVEL_BONUS[level] * 4) {
                        level++;
                        if (level > maxLevel) {
                            maxLevel = level;
                        }
                        levelProgress = 0;
                        state = 22;
                    }
                    // A key skips the rest of the screen, but leaveScoreScreen only leaves once the bonus
                    // is fully counted.
                    if (pendingKey != -9999) {
                        pendingKey = -9999;
                        leaveScoreScreen();
                    }
                }
                // Play has ended, either by completing every path (solved) or because the clock
                // ran out.
                case 11 -> {
                    if (solved) {
                        // A timeout replaces transitionTiles with another picture, so the solved
                        // picture is put back here.
                        transitionTiles = "3040506070218112327292139314347494154555659526863747576777";
                        if (!this.demoMode) {
                            messageStart = System.currentTimeMillis();
                            // One second is banked for each whole five seconds left: with 23,400
                            // ms left, 23400 / 5000 = 4, so 4,000 ms of extra time are added.
                            extraTime += 1000L * (timeLeft / 5000L);
                            // The finished board stays visible for four seconds in state 12, and
                            // state 17 then clears it.
                            state = 12;
                            afterMessage = 17;
                            GameScreen.effect(0, "co", -1, -1);
                            break;
                        }
                        // A solved demo puzzle ends the demo and returns to the main menu, which
                        // reloads its picture.
                        state = 2;
                        background = null;
                        menuScreen = -1;
                        this.demoMode = false;
                    } else {
                        // On timeout the board is left as it is and the transition picture starts
                        // directly.
                        state = 16;
                        GameScreen.effect(0, "go", -1, -1);
                    }
                }
                // Waits four seconds, then switches to the state held in afterMessage.
                case 12 -> {
                    if (now - messageStart > 4000L) {
                        state = afterMessage;
                        afterMessage = 0;
                    }
                }
                // Hiscore name entry: the images are loaded here on the game thread, because
                // drawNameEntry draws nothing until both exist.
                case 14 -> {
                    if (background == null) {
                        background = GameMIDlet.loadImage("menu");
                    }
                    if (hiscoreCursor == null) {
                        hiscoreCursor = GameMIDlet.loadImage("hcursor");
                    }
                    // Called every frame; with no key waiting, pendingKey is -9999, which matches
                    // no key case.
                    nameEntryKey(pendingKey);
                }
                case 16 -> {
                    // shownScore keeps the score before the bonus, so the score screen can count
                    // from it up to the new score.
                    shownScore = score;
                    score += bonus;
                    levelProgress += bonus;
                    // Level is overwritten by startTransition for the transition picture and
                    // restored from savedLevel when it ends.
                    savedLevel = level;
                    startTransition(transitionTiles);
                }
                // Clears the solved board with the same animation a new puzzle uses, then starts
                // the transition.
                case 17 -> {
                    if (animateClear() == 0) {
                        state = 16;
                    }
                }
                // Transition picture: tiles from startTransition begin at frame 6 and step by
                // fadeStep until all of them reach fadeTarget.
                case 18 -> {
                    frameDelay = 100L;
                    int finished = 1;
                    for (int index = 0; index < endpoints.size(); index++) {
                        Cell tile = (Cell) endpoints.elementAt(index);
                        if (tile.frame != fadeTarget) {
                            tile.frame += fadeStep;
                            finished = 0;
                        }
                    }
                    if (finished != 0) {
                        // First the tiles reach 0. Then, after a half second pause, the direction
                        // reverses to rise back to 6, and finished is cleared so the state
                        // continues.
                        if (fadeTarget == 0) {
                            fadeTarget = 6;
                            fadeStep = 1;
                            finished = 0;
                            try {
                                Thread.sleep(500L);
                            } catch (Exception e) {
                            }
                        } else {
                            fadeTarget = 0;
                            fadeStep = -1;
                        }
                    }
                    // Both halves are done, and fadeTarget and fadeStep are back at 0 and -1 for
                    // the next transition.
                    if (finished != 0) {
                        endpoints.removeAllElements();
                        if (solved) {
                            // A key pressed during the picture is dropped so that it does not skip
                            // the score screen.
                            pendingKey = -9999;
                            state = 10;
                        } else {
                            state = 21;
                        }
                        // Undoes the level 4 set by startTransition for drawing the picture.
                        level = savedLevel;
                    }
                }
                case 19 -> {
                    // Demo: replay the recorded moves one by one.
                    if (frameCounter < 20) {
                        frameCounter++;
                    } else if (frameCounter == 20) {
                        frameCounter++;
                        stateStart = now;
                    } else if (now >= stateStart) {
                        // One recorded move every 700 ms. demoStep starts at -1, so the first move
                        // played is step 0. Past the end of a list the next list starts at step 0,
                        // wrapping from the last list back to the first.
                        stateStart = now + 700L;
                        demoStep++;
                        if (demoStep >= demoMoves[demoSequence].length) {
                            demoStep = 0;
                            demoSequence++;
                            demoSequence %= demoMoves.length;
                        }
                        // Each digit plus KEY_NUM0 is the code of that keypad key, and
                        // getGameAction turns it into the game action the device maps to that key,
                        // so the demo replays keypad presses the way a player would make them.
                        playKey(getGameAction(demoMoves[demoSequence][demoStep] + Canvas.KEY_NUM0));
                    }
                }
                // Shows the Ready banner for about 11 frames, then Go for about 6, centred at (88,
                // 104). Play then starts in playState, with all banner images released.
                case 20 -> {
                    int ready = 0;
                    if (bannerImage == null && goImage == null) {
                        bannerImage = GameMIDlet.loadImage("Ready");
                        shownBanner = bannerImage;
                        bannerX = 88;
                        bannerY = 104;
                        bannerDx = 0;
                        bannerDy = 0;
                        frameCounter = 0;
                    }
                    frameCounter++;
                    if (frameCounter > 10 && shownBanner == bannerImage) {
                        frameCounter = 0;
                        bannerImage = null;
                        shownBanner = null;
                        goImage = GameMIDlet.loadImage("Go");
                        shownBanner = goImage;
                    } else if (frameCounter > 5 && shownBanner == goImage) {
                        ready = 1;
                    }
                    if (ready != 0) {
                        // Timed play starts with the full time of the difficulty; practice starts
                        // the stopwatch from zero.
                        if (playState == 7) {
                            timeLeft = LEVEL_TIME[level];
                            alarmTime = 2L * LEVEL_TIME[level] / 3L;
                        } else {
                            timeLeft = 0L;
                            alarmTime = 0L;
                        }
                        state = playState;
                        bannerImage = null;
                        goImage = null;
                        shownBanner = null;
                        System.gc();
                    }
                }
                // The Game Over banner falls from the top by 4 px per frame and reaches y 104 on
                // its 26th frame, then holds. It is hidden when frameCounter reaches 20, and the
                // score screen follows one frame later.
                case 21 -> {
                    if (bannerImage == null) {
                        bannerImage = GameMIDlet.loadImage("GameOver");
                        shownBanner = bannerImage;
                        bannerX = 88;
                        bannerY = 0;
                        bannerDx = 0;
                        bannerDy = 4;
                        frameCounter = 0;
                    }
                    bannerX += bannerDx;
                    bannerY += bannerDy;
                    if (bannerY >= 104) {
                        bannerDx = 0;
                        bannerDy = 0;
                        frameCounter++;
                    }
                    if (frameCounter == 20) {
                        shownBanner = null;
                    }
                    if (frameCounter > 20) {
                        try {
                            // The game has ended, so the saved game flag is cleared and written
                            // with the options, which hides the continue entry.
                            hasSavedGame = false;
                            saveOptions();
                        } catch (Exception e) {
                        }
                        bannerImage = null;
                        pendingKey = -9999;
                        state = 10;
                    }
                }
                // Congratulation screen: waits for a key, then leaves the same way as the score
                // screen.
                case 22 -> {
                    if (pendingKey != -9999) {
                        pendingKey = -9999;
                        leaveScoreScreen();
                    }
                }
                case 25 -> {
                    // startPuzzle sets the state itself at its end.
                    startPuzzle();
                }
                // Continues a saved game: loadGame restores the fields including resumeState,
                // which then becomes the state.
                case 26 -> {
                    loadGame();
                    GameScreen.effect(16, null, -1, -1);
                    state = resumeState;
                }
                // Stop request from quit(); the loop ends below before any repaint.
                case 255 -> {
                    this.running = false;
                }
            }
            if (!this.running) {
                break;
            }
            // Completed paths light up one cell per frame: in each path whose second cell is
            // already above mark 3, the first cell still at mark 3 moves to 4. drawBoard draws
            // cells from mark 4 in the path colour, so over successive frames the colour runs
            // along the path from its start.
            if (state == 7 || state == 12 || state == 19 || state == 23 || afterMessage == 10) {
                for (int color = 0; color < paths.length; color++) {
                    if (paths[color].size() > 1 && ((Cell) paths[color].elementAt(1)).mark > 3) {
                        for (int step = 0; step < paths[color].size() - 1; step++) {
                            Cell cell = (Cell) paths[color].elementAt(step);
                            if (cell.mark == 3) {
                                cell.mark = 4;
                                break;
                            }
                        }
                    }
                }
            }
            // serviceRepaints waits until the paint has run, so drawing is included in the frame
            // time measured below.
            repaint();
            serviceRepaints();
            // Frames are paced at frameDelay: if work and painting took 30 ms, the thread sleeps
            // 70 ms; a slower frame is not made up.
            long elapsed = System.currentTimeMillis() - now;
            if (elapsed < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception e) {
                }
            }
            // frameTime includes the sleep, so the clock loses the real time that passed rather
            // than a fixed 100 ms.
            long frameTime = System.currentTimeMillis() - now;
            if (state == 7) {
                timeLeft -= frameTime;
                // The bonus shrinks once two thirds of the time are used up.
                if (timeLeft < 2L * LEVEL_TIME[level] / 3L) {
                    // percent falls linearly from 100 at two thirds of the time to 0 at none. On
                    // level 0, with 20,000 of 60,000 ms left, 300 × 20000 / 120000 = 50, so the
                    // bonus is 50 of 100.
                    long percent = 300L * timeLeft / (2L * LEVEL_TIME[level]);
                    bonus = (int) (LEVEL_BONUS[level] * percent / 100L);
                    if (timeLeft <= alarmTime) {
                        if (alarmTime <= 10000L) {
                            alarmTime -= 1000L;
                        } else if (alarmTime <= 20000L) {
                            alarmTime -= 2500L;
                        } else {
                            alarmTime -= 5000L;
                        }
                    }
                } else {
                    bonus = LEVEL_BONUS[level];
                }
                // When the clock runs out, banked extra time is used once; without any, play ends
                // as a timeout in state 11.
                if (timeLeft <= 0L) {
                    if (extraTime > 0L) {
                        timeLeft = extraTime;
                        extraTime = 0L;
                        inExtraTime = true;
                    } else {
                        state = 11;
                        // The timeout uses a different tile layout for the transition picture.
                        transitionTiles = "3040506070218112327292139314445464941535759526863747576777";
                        solved = false;
                    }
                }
            } else if (state == 23) {
                // Practice: the clock counts up and has no limit.
                timeLeft += frameTime;
            }
            // tick wraps to 0 so it stays far below the int limit.
            tick++;
            if (tick > 1000001) {
                tick = 0;
            }
        }
    }

    /**
     * Leaves the score or congratulation screen on a key, but only once the bonus has been fully
     * counted (bonus is 0). After a solved puzzle the next puzzle starts (state 25); after a
     * timeout a positive qualifying score goes to name entry, and any other goes back to the main
     * menu.
     */
    public final void leaveScoreScreen() {
        if (bonus == 0) {
            if (solved) {
                state = 25;
            } else {
                background = null;
                if (hiscoreRank(score) != -1 && score > 0) {
                    GameScreen.effect(8, null, -1, -1);
                    GameScreen.lastSound = null;
                    state = 14;
                } else {
                    menuScreen = -1;
                    state = 2;
                }
            }
        }
    }

    /**
     * Sets state 255 and polls every 100 ms until run() has left its loop, then destroys the
     * midlet. Called from the game thread it would wait forever, because only run() clears
     * running.
     */
    public final void quit() {
        state = 255;
        GameScreen.effect(8, null, -1, -1);
        while (running) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
        try {
            midlet.destroyApp(false);
        } catch (Exception e) {
        }
    }

    /**
     * Draws softkey icons from a strip of 19 px wide cells, the left one at x 4 and the right one
     * at x 153, both at y 191. The index picks the cell, e.g. index 2 shifts the strip 38 px left
     * inside the clip; a negative index draws nothing. Anchor 20 is TOP|LEFT.
     */
    protected static final void drawSoftkeys(Graphics graphics, int left, int right) {
        if (icons == null) {
            icons = GameMIDlet.loadImage("icons");
        }
        if (left >= 0) {
            int offset = 19 * left;
            graphics.setClip(4, 191, 19, 15);
            graphics.drawImage(icons, 4 - offset, 191, 20);
        }
        if (right >= 0) {
            int offset = 19 * right;
            graphics.setClip(153, 191, 19, 15);
            graphics.drawImage(icons, 153 - offset, 191, 20);
        }
    }

    /**
     * Paints the current state on the UI thread; play, demo, banner and transition states share
     * the default branch. Any exception ends the frame with the clip reset and a printed trace, so
     * painting goes on with the next frame.
     */
    protected final void draw(Graphics graphics) {
        // Off while startPuzzle or loadGame rebuilds the board.
        if (!paintEnabled) {
            return;
        }
        // The saving box replaces the whole frame while saving is set.
        if (saving) {
            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(8355711);
            graphics.fillRect(11, 33, 150, 143);
            graphics.setColor(0);
            graphics.drawRect(11, 33, 150, 143);
            drawString(graphics, GameScreen.mediumFont, savingText, 88, 104, 1);
            return;
        }
        try {
            switch (state) {
                case 0 -> {
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 0, 208, 208);
                    if (logo != null) {
                        graphics.drawImage(logo, 88, 104, 3);
                    }
                }
                case 1 -> {
                    // The logo is released once the splash shows.
                    logo = null;
                    drawSplash(graphics);
                }
                case 2 -> {
                    drawMenu(graphics);
                }
                case 10 -> {
                    drawScoreScreen(graphics);
                    drawSoftkeys(graphics, -1, 2);
                }
                case 14 -> {
                    drawNameEntry(graphics);
                }
                case 22 -> {
                    graphics.drawImage(background, 0, 0, 20);
                    // "%S" in the text is replaced with the name of the new difficulty.
                    String message = congratsText;
                    int marker = congratsText.indexOf("%S");
                    if (marker != -1) {
                        String prefix = new StringBuffer().append(congratsText.substring(0, marker))
                                .append(difficultyNames[level]).toString();
                        message = new StringBuffer().append(prefix)
                                .append(congratsText.substring(marker + 2, congratsText.length())).toString();
                    }
                    // The message uses the same text box as the help pages, on its first page and
                    // centred.
                    drawTextPage(graphics, GameScreen.mediumFont, message, 0, 1, false);
                    // Blinks on every other paint, i.e. every other frame.
                    if (frameCounter % 2 == 0) {
                        drawString(graphics, GameScreen.largeFont, pressAnyText, 88, 168, 1);
                    }
                    frameCounter++;
                    drawSoftkeys(graphics, -1, 2);
                }
                // Pause menu: a grey box over the game background, with its rows ordered by
                // GameScreen.pauseOrder.
                case 24 -> {
                    graphics.drawImage(background, 0, 0, 20);
                    if (GameScreen.mediumFont == null) {
                        GameScreen.mediumFont[1] = GameMIDlet.loadImage("mfont");
                    }
                    graphics.setColor(8355711);
                    graphics.fillRect(11, 33, 150, 143);
                    graphics.setColor(0);
                    graphics.drawRect(11, 33, 150, 143);
                    drawList(graphics, pauseMenu, GameScreen.pauseOrder, this.pauseIndex, pauseMenu.length, true);
                    drawSoftkeys(graphics, 0, 3);
                }
                // startPuzzle runs in this state with painting off, so nothing is drawn.
                case 25 -> {
                }
                default -> {
                    if (background != null) {
                        graphics.drawImage(background, 0, 0, 20);
                        int leftIcon = -1;
                        // The left softkey icon shows only while a puzzle is playable or the demo
                        // runs.
                        if (state == 7 || state == 23 || state == 19) {
                            leftIcon = 0;
                        }
                        drawSoftkeys(graphics, leftIcon, 2);
                        // The endpoint animations (4, 8) and the transition picture (18) draw only
                        // the tiles; the Game Over state draws the background and banner without
                        // the board.
                        if (state == 4 || state == 8 || state == 18) {
                            drawEndpoints(graphics, 0, 0);
                        } else {
                            if (state != 21) {
                                drawBoard(graphics, 0, 0);
                            }
                            if (state == 20) {
                                // On the first difficulty the control labels are shown behind the
                                // Ready/Go banner.
                                if (level == 0) {
                                    drawLabels(graphics);
                                }
                                if (shownBanner != null) {
                                    graphics.drawImage(shownBanner, bannerX, bannerY, 3);
                                }
                            } else if (state == 21) {
                                if (shownBanner != null) {
                                    graphics.setClip(0, 0, 208, 208);
                                    graphics.drawImage(shownBanner, bannerX, bannerY, 3);
                                }
                            } else if (state == 19) {
                                // Demo: labels during the 20 frame intro, then the demo title and
                                // the key of the current move.
                                if (frameCounter < 20) {
                                    drawLabels(graphics);
                                } else {
                                    if (GameScreen.mediumFont == null) {
                                        GameScreen.mediumFont[1] = GameMIDlet.loadImage("mfont");
                                    }
                                    drawString(graphics, GameScreen.largeFont, demoTexts[demoSequence], 88, 24, 1);
                                    if (demoStep != -1) {
                                        drawString(graphics, GameScreen.mediumFont,
                                                new StringBuffer().append(keyText).append(" ")
                                                        .append(demoMoves[demoSequence][demoStep]).toString(),
                                                88, 168, 1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            graphics.setClip(0, 0, 208, 208);
            e.printStackTrace();
        }
    }

    /**
     * Draws the four control labels at left, right, bottom centre and top centre; in drawString
     * anchor 4 is left, 8 right and 1 centred.
     */
    public final void drawLabels(Graphics graphics) {
        if (GameScreen.largeFont == null) {
            GameScreen.largeFont[1] = GameMIDlet.loadImage("lfont");
        }
        drawString(graphics, GameScreen.largeFont, labels[0], 4, 24, 4);
        drawString(graphics, GameScreen.largeFont, labels[1], 172, 24, 8);
        drawString(graphics, GameScreen.largeFont, labels[2], 88, 174, 1);
        drawString(graphics, GameScreen.largeFont, labels[3], 88, 24, 1);
    }

    /**
     * Draws score, remaining bonus, banked extra time in whole seconds (4,000 ms shows as 4 s) and
     * the difficulty. The press-any prompt blinks only once bonus is 0, which is when
     * leaveScoreScreen accepts a key.
     */
    protected final void drawScoreScreen(Graphics graphics) {
        graphics.drawImage(background, 0, 0, 20);
        if (GameScreen.mediumFont == null) {
            GameScreen.mediumFont[1] = GameMIDlet.loadImage("mfont");
        }
        int centerX = 88;
        String scoreText = Integer.toString(shownScore);
        drawString(graphics, GameScreen.mediumFont, scoringLabels[0], 14, 60, 4);
        drawString(graphics, GameScreen.mediumFont, scoreText, 161, 60, 8);
        String bonusText = Integer.toString(this.bonus);
        drawString(graphics, GameScreen.mediumFont, scoringLabels[1], 14, 78, 4);
        drawString(graphics, GameScreen.mediumFont, bonusText, 161, 78, 8);
        drawString(graphics, GameScreen.mediumFont,
                new StringBuffer().append(scoringLabels[2]).append(extraTime / 1000L).append(" s").toString(),
                centerX, 99, 1);
        drawString(graphics, GameScreen.mediumFont, scoringLabels[3], centerX, 118, 1);
        drawString(graphics, GameScreen.mediumFont, difficultyNames[level], centerX, 136, 1);
        if (frameCounter % 2 == 0 && this.bonus == 0) {
            drawString(graphics, GameScreen.largeFont, pressAnyText, centerX, 168, 1);
        }
        frameCounter++;
    }

    // Returns the table position the score would take, or -1 if it does not qualify.
    public static final int hiscoreRank(int score) {
        // The table is kept best first, so the rank is the first entry with a strictly lower
        // score, and a tie goes below the older entry. With the default table a score of 1000
        // ranks 4 (after 1400), and 300 ranks 6, appended because fewer than 12 entries exist. -1
        // comes only when 12 entries all score at least as much.
        int rank = -1;
        if (hiscores != null) {
            for (int index = 0; index < hiscores.size(); index++) {
                if (Integer.valueOf(((String[]) hiscores.elementAt(index))[1]).intValue() < score) {
                    rank = index;
                    break;
                }
            }
            if (rank == -1 && hiscores.size() < 12) {
                rank = hiscores.size();
            }
            return rank;
        }
        return rank;
    }

    /**
     * Inserts the entry at rank, or appends it when rank is at or past the end, and trims the
     * table back to 12. The whole table is then rewritten to the ConnexHI record as an entry count
     * followed by three UTF strings per entry, the layout loadHiscores reads. The difficulty is
     * stored by its name in the current language. A write failure is only printed, and the table
     * in memory keeps the entry.
     */
    public static final void addHiscore(String name, int score, int difficulty, int rank) {
        String[] entry = {name, Integer.toString(score), difficultyNames[difficulty]};
        if (rank >= hiscores.size()) {
            hiscores.addElement(entry);
        } else {
            hiscores.insertElementAt(entry, rank);
            if (hiscores.size() > 12) {
                hiscores.removeElementAt(hiscores.size() - 1);
            }
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(hiscores.size());
            for (int index = 0; index < hiscores.size(); index++) {
                String[] stored = (String[]) hiscores.elementAt(index);
                out.writeUTF(stored[0]);
                out.writeUTF(stored[1]);
                out.writeUTF(stored[2]);
                System.out.println(new StringBuffer().append(stored[0]).append(" ").append(stored[1]).append(" ")
                        .append(stored[2]).toString());
            }
            out.close();
            GameMIDlet.writeRecord("ConnexHI", buffer.toByteArray(), 1);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Problems persisting hiscores ").append(e).toString());
        }
    }

    /**
     * Reads the ConnexHI record written by addHiscore. Any exception, such as a missing record,
     * falls back to the default table. Entries are appended, so it relies on the table being empty
     * when called.
     */
    public static final void loadHiscores() {
        try {
            byte[] data = GameMIDlet.readRecord("ConnexHI", 1);
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(buffer);
            int count = in.readInt();
            for (int index = 0; index < count; index++) {
                String[] entry = new String[3];
                entry[0] = in.readUTF();
                entry[1] = in.readUTF();
                entry[2] = in.readUTF();
                hiscores.addElement(entry);
            }
            in.close();
        } catch (Exception e) {
            for (int index = 0; index < DEFAULT_HISCORES.length; index++) {
                hiscores.addElement(DEFAULT_HISCORES[index]);
            }
        }
    }

    // Name entry screen for a new hiscore.
    public static final void drawNameEntry(Graphics graphics) {
        // Nothing is drawn until state 14 on the game thread has loaded the background and cursor
        // images.
        if (background == null || hiscoreCursor == null) {
            return;
        }
        // Characters are laid out 15 px apart, in rows 17 px apart, starting at (14, 35).
        int rowHeight = 17;
        Object[] font = GameScreen.mediumFont;
        char[] glyphs = (char[]) font[2];
        short[] offsets = (short[]) font[3];
        int rowY = 35;
        graphics.setColor(16776960);
        graphics.drawImage(background, 0, 0, 20);
        String selected = " ";
        // The cursor strip has 14 px wide frames, and frameCounter picks one of 7: frame 3 shifts
        // the strip 42 px left inside the clip.
        int cursorOffset = frameCounter % 7 * 14;
        int cursorHeight = hiscoreCursor.getHeight();
        for (int row = 0; row < hiscoreChars.length; row++) {
            String chars = hiscoreChars[row];
            int colX = 14;
            for (int col = 0; col < chars.length(); col++) {
                String ch = chars.substring(col, col + 1);
                // Remembers the selected character so it can be previewed after the typed name.
                if (col == charColumn && row == charRow) {
                    graphics.setClip(colX - 2, rowY - 2, 14, cursorHeight);
                    graphics.drawImage(hiscoreCursor, colX - cursorOffset - 2, rowY - 2, 20);
                    selected = ch;
                }
                drawString(graphics, font, ch, colX, rowY, 20);
                colX += 15;
            }
            rowY += rowHeight;
        }
        drawString(graphics, font, enteredName, 14, 160, 20);
        // The preview and its cursor go right after the typed name, whose width upperTextWidth
        // measures.
        int nameWidth = upperTextWidth(enteredName, glyphs, offsets);
        drawString(graphics, font, selected, 14 + nameWidth, 160, 20);
        graphics.setClip(14 + nameWidth - 2, 158, 14, cursorHeight);
        graphics.drawImage(hiscoreCursor, 14 + nameWidth - cursorOffset - 2, 158, 20);
        frameCounter++;
        drawSoftkeys(graphics, 4, 0);
    }

    /**
     * Lists each entry's name on the left and difficulty on the right, 12 px apart from y 35. The
     * highlighted entry gets a coloured bar, and its score is shown at the bottom after the first
     * scoring label.
     */
    public static final void drawHiscores(Graphics graphics) {
        graphics.drawImage(background, 0, 0, 20);
        int rowHeight = 11 + 2;
        int rowY = 35;
        int barX = 13;
        int barWidth = 149;
        for (int index = 0; index < hiscores.size(); index++) {
            String[] entry = (String[]) hiscores.elementAt(index);
            if (index == hiscoreIndex) {
                int barY = rowY - 2;
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(highlightColors[index % highlightColors.length]);
                graphics.fillRect(barX, barY, barWidth, rowHeight);
                graphics.setColor(-16777216);
                graphics.drawLine(barX, barY + rowHeight, 161, barY + rowHeight);
                graphics.setColor(-1);
                graphics.drawLine(barX, barY, 161, barY);
                drawString(graphics, GameScreen.largeFont, new StringBuffer().append(scoringLabels[0]).append(entry[1]).toString(),
                        88, 193, 1);
            }
            drawString(graphics, GameScreen.largeFont, entry[0], 14, rowY, 4);
            drawString(graphics, GameScreen.largeFont, entry[2], 161, rowY, 8);
            rowY += 12;
        }
    }

    protected final void drawSplash(Graphics graphics) {
        if (background != null) {
            graphics.drawImage(background, 0, 0, 20);
        }
    }

    // Index of a character in the font, 0 when the font lacks it.
    protected static final byte glyphIndex(char c, char[] glyphs) {
        // Linear search. 0 is returned both for the first glyph and for characters the font lacks,
        // so those draw as glyph 0.
        byte index = 0;
        for (byte candidate = 0; candidate < glyphs.length; candidate++) {
            if (glyphs[candidate] == c) {
                index = candidate;
                break;
            }
        }
        return index;
    }

    // Returns the positions at which the text is broken into lines; '^' forces a break.
    protected static final int[] wrapText(String text, int x, int y, int width, int height, char[] glyphs,
            short[] offsets) {
        // 'M' serves as the widest glyph: the first array size is text length × its width ÷ line
        // width, e.g. 200 characters, 8 px and 147 px give 10 slots. The array doubles whenever it
        // fills.
        byte wideGlyph = glyphIndex('M', glyphs);
        int[] breaks = new int[text.length() * (offsets[wideGlyph + 1] - offsets[wideGlyph]) / width];
        int lineWidth = 0;
        int count = 0;
        int breakNow = 0;
        int lastSpace = -1;
        int breakAt = 0;
        int widthAtSpace = 0;
        // lineWidth is the running width of the current line; lastSpace and widthAtSpace remember
        // the latest place to break and the width up to it.
        for (int pos = 0; pos < text.length(); pos++) {
            char ch = text.charAt(pos);
            // A space adds 2 px on top of the glyph width added below.
            if (ch == ' ') {
                lastSpace = pos;
                lineWidth += 2;
                widthAtSpace = lineWidth;
            }
            // '^' forces a break at its own position, and the next line starts at width 0; the '^'
            // itself is not measured.
            if (ch == '^') {
                breakNow = 1;
                breakAt = pos;
                lastSpace = pos;
                lineWidth = 0;
            } else {
                byte glyph = glyphIndex(ch, glyphs);
                lineWidth += offsets[glyph + 1] - offsets[glyph];
                // The line got too wide: a non-space character breaks at the last space, while a
                // space breaks right where it is.
                if (lineWidth > width) {
                    if (ch != ' ') {
                        // The check against the last break keeps the same space from being
                        // recorded twice. The new line keeps the width after the space: lineWidth
                        // 150 with widthAtSpace 120 continues at 30.
                        if (lastSpace != -1 && (count == 0 || breaks[count - 1] != lastSpace)) {
                            breakAt = lastSpace;
                            lineWidth -= widthAtSpace;
                            breakNow = 1;
                        }
                    } else {
                        breakAt = pos;
                        lineWidth = 0;
                        breakNow = 1;
                    }
                }
            }
            if (breakNow != 0) {
                breaks[count] = breakAt;
                count++;
                if (count >= breaks.length) {
                    int[] grown = new int[breaks.length * 2];
                    System.arraycopy(breaks, 0, grown, 0, breaks.length);
                    breaks = grown;
                }
                breakNow = 0;
            }
        }
        // The result is trimmed to the breaks found; with none, it is a single entry of 255.
        if (count < breaks.length) {
            if (count > 0) {
                int[] trimmed = new int[count];
                System.arraycopy(breaks, 0, trimmed, 0, count);
                breaks = trimmed;
            } else {
                breaks = new int[1];
                breaks[0] = 255;
            }
        }
        return breaks;
    }

    /**
     * Draws a track at x 172 with a white thumb 146 ÷ pages px long: 3 pages give a 48 px thumb,
     * at y 79 for page 1. The arrows image is clipped to its up and down parts; anchor 36 is
     * BOTTOM|LEFT.
     */
    protected static final void drawScrollBar(Graphics graphics, int pages, int page) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(-16777216);
        graphics.drawLine(172, 35, 172, 177);
        graphics.setColor(-1);
        int thumbHeight = 146 / pages;
        int thumbY = 31 + thumbHeight * page;
        graphics.drawLine(172, thumbY, 172, thumbY + thumbHeight);
        graphics.setClip(168, 31, 7, 9);
        graphics.drawImage(arrowsImage, 161, 31, 20);
        graphics.setClip(168, 170, 7, 9);
        graphics.drawImage(arrowsImage, 168, 179, 36);
    }

    /**
     * Draws one page of text wrapped into the 147 × 143 box at (14, 35), centred on x 87 when
     * align is 1. It also sets the static pageCount, which keyPressed reads, so paging limits
     * follow the text drawn last.
     */
    protected static final void drawTextPage(Graphics graphics, Object[] font, String text, int page, int align,
            boolean scrollBar) {
        char[] glyphs = (char[]) font[2];
        short[] offsets = (short[]) font[3];
        int lineHeight = (Integer) font[4];
        int x = 14;
        int top = 35;
        int width = 147;
        int height = 143;
        if (align == 1) {
            x += width / 2;
        }
        int[] breaks = wrapText(text, x, top, width, height, glyphs, offsets);
        // Lines per page are the box height divided by the line pitch (height + 1): a line height
        // of 11 gives 143 ÷ 12 = 11 lines.
        int linesPerPage = height * 100 / (lineHeight + 1) / 100;
        int lineStart = 0;
        // Pages round up: 25 breaks at 11 lines per page give 3.
        pageCount = breaks.length / linesPerPage;
        if (breaks.length % linesPerPage != 0) {
            pageCount++;
        }
        int firstLine = linesPerPage * page;
        if (firstLine > 0) {
            // A page starts right after the break that ended the previous page's last line.
            lineStart = breaks[firstLine - 1];
        }
        int lineY = top;
        int lastLine = firstLine + linesPerPage;
        for (int line = firstLine; line < lastLine; line++) {
            if (line < breaks.length) {
                // Two breaks in a row (an empty line) advance by only half a line.
                if (lineStart < breaks[line]) {
                    drawString(graphics, font, text.substring(lineStart, breaks[line]), x, lineY, align);
                    lineY += lineHeight + 1;
                } else {
                    lineY += (lineHeight + 1) / 2;
                }
                lineStart = breaks[line] + 1;
                // Stops when the next line would go below the box.
                if (lineY + lineHeight > top + height) {
                    break;
                }
            }
        }
        if (scrollBar && pageCount > 1) {
            drawScrollBar(graphics, pageCount, page);
        }
    }

    // Draws text with a bitmap font; anchor 8 aligns right, 1 centres. Returns the right edge.
    protected static final int drawString(Graphics graphics, Object[] font, String text, int x, int y, int anchor) {
        // A font is an Object[]: [0] image name, [1] the sheet image, loaded here on first use,
        // [2] characters, [3] offsets, where glyph i spans offsets[i] to offsets[i+1], and [4]
        // line height as an Integer.
        if (font[1] == null) {
            font[1] = GameMIDlet.loadImage((String) font[0]);
        }
        Image image = (Image) font[1];
        char[] glyphs = (char[]) font[2];
        short[] offsets = (short[]) font[3];
        int fontHeight = (Integer) font[4];
        // Each glyph is drawn through its own clip, so the caller's clip is saved here and put
        // back at the end.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        byte[] indexes = new byte[text.length()];
        for (int index = 0; index < indexes.length; index++) {
            indexes[index] = glyphIndex(text.charAt(index), glyphs);
        }
        // glyphsWidth leaves glyph 0 out, while the loop below still draws it and advances over
        // it.
        int textWidth = glyphsWidth(indexes, offsets);
        int penX = x;
        if (anchor == 8) {
            penX = x - textWidth;
        } else if (anchor == 1) {
            penX = x - textWidth / 2;
        }
        int right = penX + textWidth;
        int sheetWidth = image.getWidth();
        for (int index = 0; index < indexes.length; index++) {
            byte glyph = indexes[index];
            short offset = offsets[glyph];
            int glyphWidth = offsets[glyph + 1] - offset;
            // Offsets run along the sheet row after row: with a 128 px wide sheet, offset 300 is
            // in row 300 ÷ 128 = 2 at x 300 mod 128 = 44, so the sheet is shifted 44 px left and
            // two line heights up.
            int sheetX = offset % sheetWidth;
            graphics.setClip(penX, y, glyphWidth, fontHeight);
            graphics.drawImage(image, penX - sheetX, y - fontHeight * (offset / sheetWidth), 20);
            penX += glyphWidth;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return right;
    }

    /**
     * Width of the text as uppercase glyphs, counting glyph 0 too; used for the typed hiscore
     * name.
     */
    private static final int upperTextWidth(String text, char[] glyphs, short[] offsets) {
        int width = 0;
        for (int index = 0; index < text.length(); index++) {
            byte glyph = glyphIndex(Character.toUpperCase(text.charAt(index)), glyphs);
            width += offsets[glyph + 1] - offsets[glyph];
        }
        return width;
    }

    /**
     * Sums the widths of the glyph indexes, skipping index 0.
     */
    private static final int glyphsWidth(byte[] glyphs, short[] offsets) {
        int width = 0;
        for (int index = 0; index < glyphs.length; index++) {
            if (glyphs[index] != 0) {
                width += offsets[glyphs[index] + 1] - offsets[glyphs[index]];
            }
        }
        return width;
    }

    /**
     * Draws the menu picture, the screen chosen by menuScreen and then the softkeys: left icon 0
     * only on the lists, right icon 1 on every screen. Nothing is drawn while the menu picture is
     * still loading.
     */
    protected final void drawMenu(Graphics graphics) {
        int leftIcon = 0;
        if (background != null) {
            graphics.drawImage(background, 0, 0, 20);
            int rightIcon;
            switch (menuScreen) {
                case 0 -> {
                    rightIcon = 1;
                    // Without a saved game the "continue" entry is hidden.
                    if (!hasSavedGame && playIndex == 0) {
                        playIndex = 1;
                    }
                    drawList(graphics, playMenu, null, playIndex, playMenu.length, hasSavedGame);
                }
                case 1 -> {
                    leftIcon = -1;
                    rightIcon = 1;
                    drawHiscores(graphics);
                }
                case 2 -> {
                    rightIcon = 1;
                    drawList(graphics, optionsMenu, GameScreen.optionsOrder, optionsIndex, optionsMenu.length, true);
                }
                case 3 -> {
                    leftIcon = -1;
                    rightIcon = 1;
                    drawTextPage(graphics, GameScreen.largeFont, helpText, textPage, 1, true);
                }
                case 4 -> {
                    leftIcon = -1;
                    rightIcon = 1;
                    drawTextPage(graphics, GameScreen.largeFont, creditsText, textPage, 1, true);
                }
                case 8 -> {
                    rightIcon = 1;
                    drawList(graphics, difficultyNames, null, difficultyIndex, difficultyNames.length, true);
                }
                default -> {
                    rightIcon = 1;
                    drawList(graphics, mainMenu, null, mainIndex, mainMenu.length, true);
                }
            }
            drawSoftkeys(graphics, leftIcon, rightIcon);
        }
    }

    /**
     * Draws menu rows 13 px high from y 36, with a coloured bar behind the row whose position
     * equals selected. When given, order maps row positions to item indexes; showFirst false
     * leaves row 0 out. In the options and pause menus each option row also shows its current
     * value on the right.
     */
    protected final void drawList(Graphics graphics, String[] items, byte[] order, int selected, int count,
            boolean showFirst) {
        if (GameScreen.largeFont[1] == null) {
            GameMIDlet.loadImage("lfont");
        }
        int rowHeight = 11 + 2;
        int textX = 24;
        int rowY = 36;
        int barX = 13;
        int barWidth = 149;
        graphics.setClip(0, 0, 208, 208);
        int rows = items.length;
        if (order != null) {
            rows = order.length;
        }
        for (int row = 0; row < rows; row++) {
            // A hidden row 0 takes no space, so row 1 is drawn at the top.
            if (row != 0 || showFirst) {
                int item = row;
                if (order != null) {
                    item = order[row];
                }
                // selected counts row positions, not item indexes, in the same way as
                // handleMenuKey.
                if (row == selected) {
                    graphics.setClip(0, 0, 208, 208);
                    graphics.setColor(highlightColors[row % highlightColors.length]);
                    graphics.fillRect(barX, rowY, barWidth, rowHeight);
                    graphics.setColor(-16777216);
                    graphics.drawLine(barX, rowY + rowHeight, 161, rowY + rowHeight);
                    graphics.setColor(-1);
                    graphics.drawLine(barX, rowY, 161, rowY);
                }
                drawString(graphics, GameScreen.largeFont, items[item], textX, rowY + 2, 4);
                if (menuScreen == 10 || menuScreen == 2) {
                    String blank = "";
                    // Only items that are option flags have a value to show.
                    if (item < GameScreen.effectFlags.length) {
                        // Current value of the option: volume, language or on/off.
                        String value;
                        if (item == 0) {
                            value = volumeNames[GameScreen.effectFlags[item]];
                        } else if (item == 3) {
                            // The language flag is a code index, and languageFileIndex turns it
                            // into the index of the language name.
                            value = languageNames[languageFileIndex[GameScreen.effectFlags[item]]];
                        } else {
                            value = GameScreen.effectFlags[item] == 0 ? onOffNames[0] : onOffNames[1];
                        }
                        drawString(graphics, GameScreen.largeFont, value, 161, rowY + 2, 8);
                    }
                }
                rowY += rowHeight;
            }
        }
    }

    /**
     * Draws only the endpoint tiles, for the endpoint animations and the transition picture.
     */
    protected final void drawEndpoints(Graphics graphics, int x, int y) {
        if (grid == null) {
            return;
        }
        // GameScreen.boardLayouts per level holds the cell size and the board's x and y offset.
        int cellSize = GameScreen.boardLayouts[level][0];
        // The tile sheet is 7 frames wide and 8 rows high: rows 0..6 are colours reached through
        // colorMap, and row 7 is a neutral tile.
        int tileHeight = tileImage.getHeight() / 8;
        int tileWidth = tileImage.getWidth() / 7;
        // Tiles are taller than a cell, and rise lifts them so that their bottom lines up with the
        // cell.
        int rise = tileHeight - cellSize;
        for (int index = 0; index < endpoints.size(); index++) {
            Cell tile = (Cell) endpoints.elementAt(index);
            int frameX = tile.frame * tileWidth;
            int colorRow = 7;
            // Colours show only while tiles rise (8) and in the transition (18); the settling in
            // state 4 uses the neutral row.
            if (state == 8 || state == 18) {
                int colorIndex = tile.getColor();
                if (colorIndex >= 0 && colorIndex < colorMap.length) {
                    colorRow = colorMap[colorIndex];
                }
            }
            int frameY = colorRow * tileHeight;
            int px = tile.x * cellSize + GameScreen.boardLayouts[level][1];
            int py = tile.y * cellSize + GameScreen.boardLayouts[level][2];
            graphics.setClip(px, py - rise, tileWidth, tileHeight);
            graphics.drawImage(tileImage, px - frameX, py - frameY - rise, 20);
        }
    }

    /**
     * Draws one cell of the clearing animation in the phases animateClear steps through: the
     * colour row while rising to frame 6, then the neutral row 7 while sinking through frames 6 to
     * 4. Frame -1 draws nothing.
     */
    protected final void drawClearingCell(Graphics graphics, int col, int row, int cellSize, int x, int y, int rise,
            int tileWidth, int tileHeight) {
        Cell cell = grid[col][row];
        if (cell.frame == -1) {
            return;
        }
        int px = col * cellSize + GameScreen.boardLayouts[level][1];
        int py = row * cellSize + GameScreen.boardLayouts[level][2];
        if (cell.color < 7 && cell.frame < 7) {
            int frameX = cell.frame * tileWidth;
            int frameY = colorMap[cell.color] * tileHeight;
            graphics.setClip(px, py - rise, tileWidth, tileHeight);
            graphics.drawImage(tileImage, px - frameX, py - frameY - rise, 20);
        } else if (cell.frame >= 4) {
            int frameX = cell.frame * tileWidth;
            int frameY = 7 * tileHeight;
            graphics.setClip(px, py - rise, tileWidth, tileHeight);
            graphics.drawImage(tileImage, px - frameX, py - frameY - rise, 20);
        }
    }

    // Advances the board clearing animation; returns 0 once every cell is empty.
    protected final int animateClear() {
        // Each cell steps once per call: a coloured cell rises to frame 6, turns neutral (colour
        // 7), sinks, and vanishes at frame 3. A cell at colour 4, frame 2 goes 2, 3, 4, 5, 6, then
        // neutral 6, 5, 4, 3 and -1 on the ninth call. busy stays 1 while any cell is still
        // visible.
        int busy = 0;
        for (int col = 0; col < grid.length; col++) {
            for (int row = 0; row < grid[0].length; row++) {
                Cell cell = grid[col][row];
                if (cell.frame != -1) {
                    busy = 1;
                    if (cell.color < 7 && cell.frame < 7) {
                        if (cell.frame == 6) {
                            cell.color = 7;
                            cell.frame = 6;
                        } else {
                            cell.frame++;
                        }
                    } else if (cell.frame >= 4) {
                        cell.frame--;
                    } else {
                        grid[col][row].frame = -1;
                    }
                } else {
                    cell.clear();
                }
            }
        }
        return busy;
    }

    /**
     * Draws cells, cursor, path line pieces and the HUD. In the clearing states 3 and 17 only the
     * clearing animation is drawn, and line pieces are drawn only in play, the end-of-play message
     * state and the demo.
     */
    protected final void drawBoard(Graphics graphics, int originX, int originY) {
        if (grid == null) {
            return;
        }
        int cellSize = GameScreen.boardLayouts[level][0];
        // Tile and connector sheets are both 7 frames by 8 rows; the +1 in the rise puts them one
        // pixel higher than drawEndpoints does.
        int tileHeight = tileImage.getHeight() / 8;
        int tileWidth = tileImage.getWidth() / 7;
        int tileRise = 1 + tileHeight - cellSize;
        int connectorHeight = connectorImage.getHeight() / 8;
        int connectorWidth = connectorImage.getWidth() / 7;
        int connectorRise = 1 + connectorHeight - cellSize;
        // Cursor frames are one pixel wider than a cell, and the lower half of the cursor sheet is
        // used while a path is being drawn.
        int cursorFrameX = cursorFrame * (cellSize + 1);
        int cursorFrameY = (activeColor == -1 ? 0 : 1) * cursorImage.getHeight() / 2;
        int px = originX + GameScreen.boardLayouts[level][1];
        int py = originY + GameScreen.boardLayouts[level][2];
        for (int col = 0; col < grid.length; col++) {
            for (int row = 0; row < grid[0].length; row++) {
                if (state != 3 && state != 17) {
                    Cell cell = grid[col][row];
                    // Outside the clearing states, each cell gets advance() once per paint.
                    cell.advance();
                    px = col * cellSize + GameScreen.boardLayouts[level][1];
                    py = row * cellSize + GameScreen.boardLayouts[level][2];
                    if (cell.frame != -1) {
                        try {
                            if (cell.isEndpoint()) {
                                int frameX = cell.frame * tileWidth;
                                int frameY = colorMap[cell.color] * tileHeight;
                                // On an endpoint the cursor is drawn first, so the tile covers it.
                                if (col == cursorX && row == cursorY) {
                                    int lift = 0;
                                    if (cell.frame == 2) {
                                        lift = 0;
                                    }
                                    graphics.setClip(px - 1, py - lift - 1, cellSize + 1, cellSize + 1);
                                    graphics.drawImage(cursorImage, px - cursorFrameX - 1, py - lift - 1, 20);
                                }
                                graphics.setClip(px, py - tileRise, tileWidth, tileHeight);
                                graphics.drawImage(tileImage, px - frameX, py - frameY - tileRise, 20);
                            } else {
                                int frameX = cell.frame * connectorWidth;
                                graphics.setClip(px, py - connectorRise, connectorWidth, connectorHeight);
                                // Connectors below mark 4 use the plain row 0; lit cells use their
                                // colour's row, one below the colour index.
                                if (cell.mark < 4) {
                                    graphics.drawImage(connectorImage, px - frameX, py - connectorRise, 20);
                                } else {
                                    int frameY = (colorMap[cell.color] + 1) * connectorHeight;
                                    graphics.drawImage(connectorImage, px - frameX, py - frameY - connectorRise, 20);
                                }
                                if (col == cursorX && row == cursorY) {
                                    graphics.setClip(px - 1, py - 1, cellSize + 1, cellSize + 1);
                                    graphics.drawImage(cursorImage, px - cursorFrameX - 1, py - 1 - cursorFrameY, 20);
                                }
                            }
                        } catch (Exception e) {
                            System.out.println(new StringBuffer().append("Image Index ").append(cell.color).toString());
                        }
                    } else if (col == cursorX && row == cursorY) {
                        graphics.setClip(px - 1, py - 1, cellSize + 1, cellSize + 1);
                        graphics.drawImage(cursorImage, px - cursorFrameX - 1, py - 1 - cursorFrameY, 20);
                    }
                } else {
                    drawClearingCell(graphics, col, row, cellSize, px, py, tileRise, tileWidth, tileHeight);
                }
            }
        }
        if (state == 7 || state == 12 || state == 19 || state == 23) {
            // Path line segments between neighbouring cells.
            int lineHeight = GameScreen.lineHeights[level];
            for (int col = 0; col < grid.length; col++) {
                int cellX = col * cellSize + GameScreen.boardLayouts[level][1];
                for (int row = 0; row < grid[0].length; row++) {
                    int cellY = row * cellSize + GameScreen.boardLayouts[level][2];
                    Cell cell = grid[col][row];
                    // side is the direction the path moved into the cell: 0 right, 1 left, 2 up, 3
                    // down (see moveCursor), or -1 for none. The bit of value 4 marks a cell
                    // entered from an endpoint, or the endpoint that closed the path.
                    byte direction = cell.side;
                    int frameY = 0;
                    // Line pieces of lit cells use the colour row below the plain one.
                    if (cell.mark == 4 || cell.mark == 5) {
                        frameY = lineHeight * (1 + colorMap[cell.color]);
                    }
                    // Dimmed paths (mark 6) and cells with a frame above 3 get no line piece.
                    if (direction != -1 && cell.frame <= 3 && cell.mark < 6) {
                        if (cell.isEndpoint()) {
                            // On the closing endpoint the piece is taken for the opposite
                            // direction (0 with 1, 2 with 3) and placed with position columns 4
                            // and 5.
                            if (cell.frame < 2) {
                                int side = direction & 3;
                                int opposite = side;
                                switch (side) {
                                    case 0 -> {
                                        opposite = 1;
                                    }
                                    case 1 -> {
                                        opposite = 0;
                                    }
                                    case 2 -> {
                                        opposite = 3;
                                    }
                                    case 3 -> {
                                        opposite = 2;
                                    }
                                }
                                int pieceX = GameScreen.pieceOffsets[level][opposite];
                                int pieceWidth = GameScreen.pieceWidths[level][opposite];
                                int x = cellX + GameScreen.piecePositions[level][opposite][4];
                                int y = cellY + GameScreen.piecePositions[level][opposite][5];
                                graphics.setClip(x, y, pieceWidth, lineHeight);
                                graphics.drawImage(lineImage, x - pieceX, y - frameY, 20);
                            }
                        } else if ((cell.side & 4) == 4) {
                            // The first cell after an endpoint uses position columns 2 and 3.
                            int side = direction & 3;
                            int pieceX = GameScreen.pieceOffsets[level][side];
                            int pieceWidth = GameScreen.pieceWidths[level][side];
                            int x = cellX + GameScreen.piecePositions[level][side][2];
                            int y = cellY + GameScreen.piecePositions[level][side][3];
                            graphics.setClip(x, y, pieceWidth, lineHeight);
                            graphics.drawImage(lineImage, x - pieceX, y - frameY, 20);
                        } else {
                            // Other cells use piece 4 for horizontal and 5 for vertical moves,
                            // placed by direction with position columns 0 and 1.
                            int piece = direction < 2 ? 4 : 5;
                            int pieceWidth = GameScreen.pieceWidths[level][piece];
                            int pieceX = GameScreen.pieceOffsets[level][piece];
                            int x = cellX + GameScreen.piecePositions[level][direction][0];
                            int y = cellY + GameScreen.piecePositions[level][direction][1];
                            graphics.setClip(x, y, pieceWidth, lineHeight);
                            graphics.drawImage(lineImage, x - pieceX, y - frameY, 20);
                        }
                    }
                }
            }
        }
        // The HUD is drawn over the board, and the clip is then reset for the callers.
        drawHud(graphics);
        graphics.setClip(0, 0, 208, 208);
    }

    /**
     * Shows minutes and seconds (83,500 ms gives 1 and 23), puzzle number and score, then either
     * the blinking delete warning, the extra time text, or the difficulty and bonus. The clock
     * icon moves on one frame per paint.
     */
    private final void drawHud(Graphics graphics) {
        long minutes = timeLeft / 60000L;
        long seconds = timeLeft % 60000L / 1000L;
        if (GameScreen.largeFont == null) {
            GameScreen.largeFont[1] = GameMIDlet.loadImage("lfont");
        }
        drawNumber(graphics, Long.toString(minutes), 140, 4, 2, 4, GameScreen.largeFont);
        drawNumber(graphics, Long.toString(seconds), 158, 4, 2, 4, GameScreen.largeFont);
        drawNumber(graphics, Integer.toString(puzzleNumber), 95, 4, 3, 4, GameScreen.largeFont);
        drawNumber(graphics, Integer.toString(score), 67, 4, 6, 8, GameScreen.largeFont);
        // Blinks on tick parity while a delete is waiting to be confirmed.
        if (GameScreen.effectFlags[4] == 1 && warnState == 4) {
            if (tick % 2 == 0) {
                drawString(graphics, GameScreen.largeFont, deleteText, 88, 193, 1);
            }
        } else if (inExtraTime) {
            drawString(graphics, GameScreen.largeFont, extraTimeText, 88, 193, 1);
        } else {
            drawString(graphics, GameScreen.largeFont, difficultyNames[level], 41, 193, 20);
            drawNumber(graphics, Integer.toString(bonus), 136, 193, 6, 8, GameScreen.largeFont);
        }
        if (clockImage == null) {
            clockImage = GameMIDlet.loadImage("clock");
        }
        graphics.setClip(120, 2, 16, 16);
        int frameX = 16 * clockFrame;
        int frameY = 0;
        // The second clock row is used in the last 10 s of timed play and throughout extra time.
        if (state == 7 && minutes == 0L && seconds <= 10L || inExtraTime) {
            frameY = 16;
        }
        graphics.drawImage(clockImage, 120 - frameX, 2 - frameY, 20);
        graphics.setClip(0, 0, 208, 208);
        clockFrame++;
        // Nine clock frames once two thirds of the time are gone, eight before that.
        if (state == 7 && timeLeft < 2L * LEVEL_TIME[level] / 3L) {
            clockFrame %= 9;
        } else {
            clockFrame %= 8;
        }
    }

    // Draws digits from the font sheet; anchor 8 right-aligns the field.
    private final void drawNumber(Graphics graphics, String text, int x, int y, int digits, int anchor, Object[] font) {
        // Digits are 6 px wide. With anchor 8 the field of digits cells ends at x, and short
        // numbers are padded on the left, not zero-filled: score 42 in 6 digits at x 67 draws at
        // 55 and 61.
        int penX = x;
        if (anchor == 8) {
            penX -= digits * 6;
        }
        Image image = (Image) font[1];
        int height = image.getHeight();
        int count = text.length();
        if (count < digits) {
            penX += (digits - count) * 6;
        }
        for (int index = 0; index < count; index++) {
            // The character minus '0' picks the digit; digit glyphs start 23 px into the first row
            // of the font sheet.
            int digit = text.charAt(index);
            digit -= 48;
            int sheetX = digit * 6;
            graphics.setClip(penX, y, 6, height);
            graphics.drawImage(image, penX - sheetX - 23, y, 20);
            penX += 6;
        }
    }

    // Moves the selection of a menu or runs the selected entry; returns the new selection.
    protected final int handleMenuKey(int action, int menu, int selected, int min, int max, boolean skipFirst) {
        // With skipFirst the range starts at 1, which hides entry 0.
        int first = min;
        if (skipFirst) {
            first = 1;
        }
        switch (action) {
            // Up and left step back, right and down step forward, wrapping at both ends: from
            // first, up goes to max.
            case Canvas.UP:
            case Canvas.LEFT:
                if (--selected < first) {
                    selected = max;
                }
                break;
            case Canvas.RIGHT:
            case Canvas.DOWN:
                if (++selected > max) {
                    selected = first;
                }
                break;
            // Fire acts on the selection of the given menu; the caller stores the returned
            // selection.
            case Canvas.FIRE:
                switch (menu) {
                    // Play menu: every choice resets score and level for timed play. 0 continues a
                    // saved game (state 26), 1 starts a new game (25), 2 opens the difficulty list
                    // and 3 starts the demo.
                    case 0:
                        score = 0;
                        level = 0;
                        playState = 7;
                        switch (selected) {
                            case 0 -> state = 26;
                            case 1 -> state = 25;
                            case 2 -> menuScreen = 8;
                            case 3 -> {
                                this.demoMode = true;
                                state = 25;
                            }
                        }
                        break;
                    case 2: {
                        // optionsOrder maps the row to an option flag index.
                        byte option = GameScreen.optionsOrder[selected];
                        switch (option) {
                            case 0 -> {
                                // Option changes are stored at once through saveOptions().
                                GameScreen.effectFlags[option]++;
                                // Volume cycles through the volume names: with three names, 2 goes
                                // back to 0.
                                GameScreen.effectFlags[option] %= volumeNames.length;
                                GameScreen.effect(32, null, GameScreen.effectFlags[option], -1);
                            }
                            case 3 -> {
                                GameScreen.effectFlags[option]++;
                                // Language cycles through the codes and reloads every text at
                                // once.
                                GameScreen.effectFlags[option] %= languageCodes.length;
                                loadTexts(languageFiles[languageFileIndex[GameScreen.effectFlags[option]]]);
                            }
                            default ->
                                GameScreen.effectFlags[option] = GameScreen.effectFlags[option] == 0 ? (byte) 1 : (byte) 0;
                        }
                        saveOptions();
                        break;
                    }
                    // Difficulty list: practice at the chosen difficulty, with the clock counting
                    // up (playState 23).
                    case 8:
                        score = 0;
                        level = selected;
                        playState = 23;
                        state = 25;
                        break;
                    case 10: {
                        // Pause menu rows map through pauseOrder; besides the option flags, 5
                        // resumes and 6 saves and returns to the main menu.
                        byte option = GameScreen.pauseOrder[selected];
                        switch (option) {
                            case 0 -> {
                                GameScreen.effectFlags[option]++;
                                GameScreen.effectFlags[option] %= volumeNames.length;
                                GameScreen.effect(32, null, GameScreen.effectFlags[option], -1);
                            }
                            case 3 -> {
                                GameScreen.effectFlags[option]++;
                                GameScreen.effectFlags[option] %= languageCodes.length;
                                loadTexts(languageFiles[languageFileIndex[GameScreen.effectFlags[option]]]);
                            }
                            case 5 -> {
                                // effect(16) is requested only when returning to a state other
                                // than logo, splash or menu.
                                if (resumeState != 1 && resumeState != 0 && resumeState != 2) {
                                    GameScreen.effect(16, null, -1, -1);
                                }
                                menuScreen = -1;
                                state = resumeState;
                            }
                            case 6 -> {
                                GameScreen.effect(8, null, -1, -1);
                                menuScreen = -1;
                                // saveGame reads resumeState, which still holds the interrupted
                                // state.
                                saveGame();
                                this.demoMode = false;
                                this.mainIndex = 0;
                                state = 2;
                                background = null;
                            }
                            default ->
                                GameScreen.effectFlags[option] = GameScreen.effectFlags[option] == 0 ? (byte) 1 : (byte) 0;
                        }
                        saveOptions();
                        break;
                    }
                    default:
                        // Main menu: the index of the selected entry is the number of the screen
                        // to show, e.g. 1 hiscores, 3 help; 5 quits.
                        menuScreen = selected;
                        textPage = 0;
                        if (menuScreen == 5) {
                            try {
                                quit();
                            } catch (Exception e) {
                            }
                        }
                        break;
                }
                break;
        }
        return selected;
    }

    /**
     * Called on the UI thread. Menu keys change the menus at once; on the play, score and name
     * entry screens the game action is only stored in pendingKey for the game thread. Key code -7
     * opens the pause menu outside the menus.
     */
    @Override
    protected final void keyPressed(int keyCode) {
        lastKeyTime = System.currentTimeMillis();
        int gameAction = getGameAction(keyCode);
        // Key code -6 always counts as fire.
        if (keyCode == -6) {
            gameAction = Canvas.FIRE;
        } else if (keyCode == Canvas.KEY_POUND && state == 7) {
            // During timed play the pound key counts the puzzle as solved and goes straight to the
            // transition, without banking extra time.
            solved = true;
            state = 16;
            return;
        }
        switch (state) {
            // Keys are ignored on the logo and splash screens.
            case 0:
            case 1:
                break;
            case 2:
                // -7 goes back: from the main menu it quits, and from any other menu it returns to
                // the main menu.
                if (keyCode == -7) {
                    if (menuScreen == -1) {
                        try {
                            quit();
                            break;
                        } catch (Exception e) {
                            break;
                        }
                    }
                    menuScreen = -1;
                    break;
                }
                switch (menuScreen) {
                    case 0 -> playIndex = handleMenuKey(gameAction, 0, playIndex, 0, playMenu.length - 1, !hasSavedGame);
                    // Hiscore table: -6 returns to the main menu, and up and down move the
                    // highlight within the table.
                    case 1 -> {
                        if (keyCode == -6) {
                            state = 2;
                            menuScreen = -1;
                        }
                        if (gameAction == Canvas.UP) {
                            if (hiscoreIndex > 0) {
                                hiscoreIndex--;
                            }
                        } else if (gameAction == Canvas.DOWN && hiscoreIndex < hiscores.size() - 1) {
                            hiscoreIndex++;
                        }
                    }
                    case 2 -> optionsIndex = handleMenuKey(gameAction, 2, optionsIndex, 0, optionsMenu.length - 1, false);
                    // Help and credits page within the pageCount of the last drawTextPage call.
                    case 3, 4 -> {
                        if (gameAction == Canvas.UP) {
                            if (textPage > 0) {
                                textPage--;
                            }
                        } else if (gameAction == Canvas.DOWN && textPage < pageCount - 1) {
                            textPage++;
                        }
                    }
                    case 5 -> {
                        try {
                            quit();
                            break;
                        } catch (Exception e) {
                            break;
                        }
                    }
                    // The difficulty list ends at its last difficulty.
                    case 8 -> difficultyIndex = handleMenuKey(gameAction, 8, difficultyIndex, 0, difficultyNames.length - 1, false);
                    default ->
                        mainIndex = handleMenuKey(gameAction, -1, mainIndex, 0, mainMenu.length - 1, false);
                }
                break;
            // Name entry keys are handled by the game thread.
            case 14:
                pendingKey = gameAction;
                break;
            case 24:
                // -7 leaves the pause menu in the same way as its resume entry.
                if (keyCode == -7) {
                    if (resumeState != 1 && resumeState != 0 && resumeState != 2) {
                        GameScreen.effect(16, null, -1, -1);
                    }
                    menuScreen = -1;
                    state = resumeState;
                    break;
                }
                pauseIndex = handleMenuKey(gameAction, 10, pauseIndex, 0, pauseMenu.length - 1, false);
                break;
            default:
                // Elsewhere -7 pauses. Keys are kept only for play (7, 23) and the score screens
                // (10, 22); other states ignore them.
                if (keyCode == -7) {
                    pause();
                    break;
                }
                if (state != 7 && state != 23) {
                    if (state != 22 && state != 10) {
                        break;
                    }
                    pendingKey = gameAction;
                    break;
                }
                pendingKey = gameAction;
                break;
        }
    }

    // Handles a key on the hiscore name entry screen.
    public final void nameEntryKey(int key) {
        // Fire (or -6) acts on the selected character, and the arrows move the selection over a
        // wrapping grid of 10 columns and 4 rows. The key is always consumed.
        switch (key) {
            case -6:
            case Canvas.FIRE: {
                char ch = hiscoreChars[charRow].charAt(charColumn);
                int lastIndex = enteredName.length() - 1;
                // '{' in the character rows works as delete: it removes the last typed character,
                // if any.
                if (ch == '{') {
                    if (lastIndex >= 0) {
                        enteredName = enteredName.substring(0, enteredName.length() - 1);
                    }
                    break;
                }
                // A newline character in the rows finishes entry and is handled as -7 below.
                if (ch == '\n') {
                    key = -7;
                    break;
                }
                // Names are limited to 9 characters: a character is added only while the name has
                // at most 8.
                if (lastIndex < 8) {
                    enteredName = new StringBuffer().append(enteredName).append(ch).toString();
                }
                break;
            }
            case Canvas.UP:
                // Up and down wrap over the 4 rows.
                charRow--;
                if (charRow < 0) {
                    charRow = 3;
                }
                break;
            case Canvas.LEFT:
                // Left from column 0 goes to column 9 of the previous row, and right from column 9
                // to column 0 of the next; rows wrap as well.
                charColumn--;
                if (charColumn < 0) {
                    charColumn = 9;
                    charRow--;
                    if (charRow < 0) {
                        charRow = 3;
                    }
                }
                break;
            case Canvas.RIGHT:
                charColumn++;
                if (charColumn > 9) {
                    charColumn = 0;
                    charRow++;
                    charRow %= 4;
                }
                break;
            case Canvas.DOWN:
                charRow++;
                charRow %= 4;
                break;
        }
        if (key == -7) {
            // The rank is checked again before adding, and the hiscore table is shown afterwards.
            int rank = hiscoreRank(score);
            if (rank != -1 && rank < 12 && score > 0) {
                addHiscore(enteredName, score, level, rank);
            }
            menuScreen = 1;
            state = 2;
        }
        pendingKey = -9999;
    }

    /**
     * Turns a game action into a cursor step or fire; any other action, including -9999, does
     * nothing.
     */
    public final void playKey(int action) {
        switch (action) {
            case Canvas.UP:
                moveCursor(0, -1);
                break;
            case Canvas.LEFT:
                moveCursor(-1, 0);
                break;
            case Canvas.RIGHT:
                moveCursor(1, 0);
                break;
            case Canvas.DOWN:
                moveCursor(0, 1);
                break;
            case Canvas.FIRE:
                pressFire();
                break;
        }
    }

    // Moves the cursor; while a path is being drawn the path follows it.
    public final void moveCursor(int dx, int dy) {
        // Any exception is printed and the move is dropped.
        try {
            // Cleared only when this move raises the delete warning, so any other move cancels a
            // pending warning.
            int clearWarn = 1;
            int prevX = this.cursorX;
            int prevY = this.cursorY;
            int targetX = this.cursorX + dx;
            int targetY = this.cursorY + dy;
            // While drawing, moves off the board are refused; otherwise the cursor wraps: on a 6
            // wide board, left from column 0 goes to 5, and right from 5 goes to 0.
            if (activeColor != -1 && (targetX < 0 || targetX >= gridWidth || targetY < 0 || targetY >= gridHeight)) {
                return;
            }
            int newX;
            if (targetX < 0) {
                newX = gridWidth - 1;
            } else {
                newX = targetX % gridWidth;
            }
            int newY;
            if (targetY < 0) {
                newY = gridHeight - 1;
            } else {
                newY = targetY % gridHeight;
            }
            if (activeColor != -1) {
                Cell cell = grid[newX][newY];
                if (!cell.isEndpoint()) {
                    // Empty cell: the path extends into it with frame 6 and mark 2, the mark of
                    // the path being drawn.
                    if (cell.frame == -1) {
                        int deltaX = this.cursorX - newX;
                        int deltaY = this.cursorY - newY;
                        // deltaX < 0 means a move right (side 0) and > 0 a move left (1); deltaY <
                        // 0 means down (3), anything else up (2).
                        if (deltaX == 0) {
                            cell.side = deltaY < 0 ? (byte) 3 : (byte) 2;
                        } else {
                            cell.side = deltaX < 0 ? (byte) 0 : (byte) 1;
                        }
                        this.cursorX = newX;
                        this.cursorY = newY;
                        cell.frame = 6;
                        cell.color = activeColor;
                        cell.mark = 2;
                        paths[activeColor].push(cell);
                        // The first cell after the start endpoint gets the 4 bit, which drawBoard
                        // uses to pick its line piece.
                        if (grid[prevX][prevY].isEndpoint()) {
                            cell.side |= 4;
                        }
                    } else if (cell.color == activeColor) {
                        // Stepping back onto the own path removes its last cell.
                        Stack path = paths[activeColor];
                        // Only a step back onto the cell before the last removes the last cell;
                        // stepping onto the start endpoint is handled in the endpoint branch
                        // below.
                        if (path.size() > 2 && path.elementAt(path.size() - 2) == cell) {
                            Cell last = (Cell) path.pop();
                            last.mark = 1;
                            last.side = -1;
                            this.cursorX = newX;
                            this.cursorY = newY;
                        }
                    } else if (GameScreen.effectFlags[4] == 1 && warnState == 0 && state != 19) {
                        // Another colour's cell with the delete warning on: the first attempt only
                        // warns, and the cursor stays.
                        warnState = 4;
                        clearWarn = 0;
                        GameScreen.effect(1, null, 1, 200);
                    } else {
                        // Crossing another path deletes that path.
                        GameScreen.effect(1, null, 1, 200);
                        int deltaX = this.cursorX - newX;
                        int deltaY = this.cursorY - newY;
                        if (deltaX == 0) {
                            cell.side = deltaY < 0 ? (byte) 3 : (byte) 2;
                        } else {
                            cell.side = deltaX < 0 ? (byte) 0 : (byte) 1;
                        }
                        this.cursorX = newX;
                        this.cursorY = newY;
                        // The other path is emptied completely, endpoints included, and its cells
                        // reset; the crossed cell then joins the active path.
                        Vector other = paths[cell.color];
                        if (other != null) {
                            for (int index = 0; index < other.size(); index++) {
                                Cell step = (Cell) other.elementAt(index);
                                step.mark = 1;
                                step.side = -1;
                                step.spare = 0;
                            }
                            other.removeAllElements();
                        }
                        // A taken-over cell starts at frame 0, unlike a fresh cell's 6.
                        cell.frame = 0;
                        cell.color = activeColor;
                        cell.mark = 2;
                        paths[activeColor].push(cell);
                        warnState = 0;
                    }
                } else if (cell.color == activeColor) {
                    // The active colour's endpoint is either the partner, which completes the
                    // path, or the start endpoint, which cancels a path of one cell. Another
                    // colour's endpoint blocks the move.
                    Stack path = paths[activeColor];
                    if (path.firstElement() != cell) {
                        // Reached the matching endpoint: the path is complete.
                        int deltaX = this.cursorX - newX;
                        int deltaY = this.cursorY - newY;
                        if (deltaX == 0) {
                            cell.side = deltaY < 0 ? (byte) 3 : (byte) 2;
                        } else {
                            cell.side = deltaX < 0 ? (byte) 0 : (byte) 1;
                        }
                        // The closing endpoint gets the 4 bit too.
                        cell.side |= 4;
                        path.push(cell);
                        // Cells get mark 3 (waiting to light) and endpoints mark 2; setting the
                        // second element to mark 4 below starts the per-frame lighting in run().
                        for (int index = 0; index < path.size(); index++) {
                            Cell step = (Cell) path.elementAt(index);
                            if (!step.isEndpoint()) {
                                step.mark = 3;
                            } else {
                                step.mark = 2;
                            }
                        }
                        ((Cell) path.elementAt(1)).frame = 0;
                        ((Cell) path.elementAt(1)).mark = 4;
                        this.cursorX = newX;
                        this.cursorY = newY;
                        activeColor = -1;
                        boolean allDone = true;
                        // The puzzle is solved when no pair is left holding only its start
                        // endpoint or nothing.
                        for (int color = 0; color < paths.length; color++) {
                            if (paths[color].size() <= 1) {
                                allDone = false;
                                break;
                            }
                        }
                        solved = allDone;
                        if (solved) {
                            // On a solve every path is reset to the start of the lighting:
                            // connectors to frame 3 and mark 3, endpoints to frame 0 and mark 4,
                            // and the second cell to frame 0 and mark 4.
                            for (int color = 0; color < paths.length; color++) {
                                Vector done = paths[color];
                                for (int index = 0; index < done.size(); index++) {
                                    Cell step = (Cell) done.elementAt(index);
                                    step.spare = 0;
                                    if (!step.isEndpoint()) {
                                        step.frame = 3;
                                        step.mark = 3;
                                    } else {
                                        step.frame = 0;
                                        step.mark = 4;
                                    }
                                }
                                ((Cell) done.elementAt(1)).frame = 0;
                                ((Cell) done.elementAt(1)).mark = 4;
                            }
                            state = 11;
                        }
                    } else if (path.size() <= 2) {
                        // Back on the start endpoint with one cell drawn: the cell is removed and
                        // drawing stops, leaving only the endpoint in the path, and both endpoints
                        // return to mark 1.
                        Cell last = (Cell) path.pop();
                        last.mark = 1;
                        last.side = -1;
                        cell.mark = 1;
                        for (int index = 0; index < endpoints.size(); index++) {
                            Cell tile = (Cell) endpoints.elementAt(index);
                            if (tile != cell && tile.color == cell.color) {
                                tile.mark = 1;
                                break;
                            }
                        }
                        this.cursorX = newX;
                        this.cursorY = newY;
                        activeColor = -1;
                    }
                }
            } else {
                this.cursorX = newX;
                this.cursorY = newY;
            }
            if (clearWarn != 0) {
                warnState = 0;
            }
        } catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Marks every other non-empty path as dimmed: endpoints get mark 1 and other cells mark 6,
     * which drawBoard leaves without line pieces.
     */
    public final void dimOtherPaths() {
        for (int color = 0; color < paths.length; color++) {
            if (color != activeColor && !paths[color].isEmpty()) {
                for (int index = 0; index < paths[color].size(); index++) {
                    Cell cell = (Cell) paths[color].elementAt(index);
                    if (cell.isEndpoint()) {
                        cell.mark = 1;
                    } else {
                        cell.mark = 6;
                    }
                }
            }
        }
    }

    // Fire key: starts, resumes or drops the path under the cursor.
    public final void pressFire() {
        // With no active path, fire on an endpoint starts a path or deletes the existing one, and
        // fire on a path cell resumes drawing from there. During drawing, fire deletes the active
        // path. When the warning option is on, outside the demo, each delete first only warns.
        Cell cell = grid[cursorX][cursorY];
        int clearWarn = 1;
        if (activeColor == -1) {
            if (cell.isEndpoint()) {
                Stack path = paths[cell.color];
                // A path holding at most one endpoint is restarted from this endpoint, and its
                // partner gets mark 3 as the target.
                if (path.size() < 2) {
                    activeColor = cell.color;
                    path.removeAllElements();
                    path.push(cell);
                    cell.mark = 2;
                    for (int index = 0; index < endpoints.size(); index++) {
                        Cell tile = (Cell) endpoints.elementAt(index);
                        if ((tile.x != cell.x || tile.y != cell.y) && tile.color == activeColor) {
                            tile.mark = 3;
                            break;
                        }
                    }
                    dimOtherPaths();
                } else if (GameScreen.effectFlags[4] == 1 && warnState == 0 && state != 19) {
                    warnState = 4;
                    clearWarn = 0;
                    GameScreen.effect(1, null, 1, 200);
                } else {
                    // A path with cells is deleted whole, endpoints included.
                    GameScreen.effect(1, null, 1, 200);
                    int count = path.size();
                    for (int index = 0; index < count; index++) {
                        Cell step = (Cell) path.elementAt(index);
                        step.mark = 1;
                        step.side = -1;
                    }
                    path.removeAllElements();
                    warnState = 0;
                }
            } else if (cell.frame != -1) {
                // A drawn cell: the path of its colour becomes active again from that cell, and
                // later cells are reset and popped.
                Stack path = paths[cell.color];
                int passed = 0;
                int selectedIndex = -1;
                for (int index = 0; index < path.size(); index++) {
                    Cell step = (Cell) path.elementAt(index);
                    if (step.isEndpoint()) {
                        step.mark = 2;
                        if (index != 0) {
                            step.side = -1;
                        }
                    } else if (step == cell) {
                        activeColor = cell.color;
                        step.mark = 2;
                        passed = 1;
                        selectedIndex = index;
                    } else if (passed != 0) {
                        step.mark = 1;
                        step.side = -1;
                    } else {
                        step.mark = 2;
                    }
                }
                // Cells after the selected one are popped: a path of 7 with the cell at index 3
                // keeps 4.
                if (selectedIndex > 0) {
                    int count = path.size();
                    for (int index = selectedIndex + 1; index < count; index++) {
                        path.pop();
                    }
                }
                dimOtherPaths();
            }
        } else if (GameScreen.effectFlags[4] != 1 || warnState != 0 || state == 19) {
            // The active path is deleted, its cells are reset, and the partner endpoint returns to
            // mark 1.
            GameScreen.effect(1, null, 1, 200);
            Vector path = paths[activeColor];
            for (int index = 0; index < path.size(); index++) {
                Cell step = (Cell) path.elementAt(index);
                step.mark = 1;
                step.side = -1;
            }
            path.removeAllElements();
            for (int index = 0; index < endpoints.size(); index++) {
                Cell tile = (Cell) endpoints.elementAt(index);
                if (tile != cell && tile.color == activeColor) {
                    tile.mark = 1;
                    break;
                }
            }
            activeColor = -1;
            warnState = 0;
        } else {
            // First delete attempt with the warning on: it only warns.
            warnState = 4;
            clearWarn = 0;
            GameScreen.effect(1, null, 1, 200);
        }
        if (clearWarn != 0) {
            warnState = 0;
        }
    }

    // Sets up the tiles of the level transition picture.
    public final void startTransition(String layout) {
        // Builds the transition picture from the layout, with each digit pair giving the column
        // and row of a new tile at frame 6. Drawing then uses the layout and tile sheet of level
        // 4, so images it does not need are released first. savedLevel must already hold the level
        // to restore.
        endpoints.removeAllElements();
        int pos = 0;
        while (pos < layout.length()) {
            int col = Integer.valueOf(layout.substring(pos, pos + 1));
            int row = Integer.valueOf(layout.substring(pos + 1, pos + 2));
            Cell tile = new Cell(col, row, 0, 0, 6);
            endpoints.addElement(tile);
            pos += 2;
        }
        level = 4;
        bannerImage = null;
        goImage = null;
        connectorImage = null;
        cursorImage = null;
        clockImage = null;
        System.gc();
        tileImage = GameMIDlet.loadImage(new StringBuffer().append(GameScreen.boardImagePrefixes[level]).append("t").toString());
        state = 18;
    }

    // Starts a new puzzle for the current level.
    public final void startPuzzle() {
        // Painting is off while images and the board are replaced. State 3 is set at the end even
        // after an error, so the clearing animation always follows.
        paintEnabled = false;
        try {
            activeColor = -1;
            inExtraTime = false;
            solved = false;
            this.bonus = 0;
            // All board images are released before the next puzzle's are loaded, leaving room in
            // memory.
            clockImage = null;
            background = null;
            tileImage = null;
            connectorImage = null;
            cursorImage = null;
            bannerImage = null;
            goImage = null;
            shownBanner = null;
            endpoints.removeAllElements();
            System.gc();
            timeLeft = LEVEL_TIME[level];
            loadPuzzles(level);
            // Practice walks through all puzzles of the difficulty, or only the first four when it
            // is above maxLevel: from counter 3 on such a level the next pick is (3 + 1) % 4 = 0.
            if (menuScreen == 8) {
                int count = puzzles.length;
                if (level > maxLevel) {
                    count = 4;
                }
                practiceCounters[level] = (byte) ((practiceCounters[level] + 1) % count);
                puzzleNumber = practiceCounters[level];
            } else if (this.demoMode) {
                // The demo always plays puzzle 23 of the first difficulty.
                level = 0;
                puzzleNumber = 23;
            } else {
                // Normal play takes the next puzzle, wrapping at the end of the list.
                puzzleCounters[level] = (byte) ((puzzleCounters[level] + 1) % puzzles.length);
                puzzleNumber = puzzleCounters[level];
            }
            // Puzzle format: width, height, colour count, then one coordinate pair per colour, all hex digits.
            String puzzle = new String(puzzles[puzzleNumber]);
            // Only the chosen puzzle is kept.
            puzzles = null;
            System.gc();
            // For example, a header "663" gives a 6 × 6 board with 3 pairs, and a following group
            // of four hex digits such as "0054" joins (0,0) with (5,4).
            gridWidth = Integer.parseInt(substr(puzzle, 0, 1), 16);
            gridHeight = Integer.parseInt(substr(puzzle, 1, 1), 16);
            paths = new Stack[Integer.parseInt(substr(puzzle, 2, 1), 16)];
            for (int color = 0; color < paths.length; color++) {
                paths[color] = new Stack<>();
            }
            grid = new Cell[gridWidth][gridHeight];
            for (int col = 0; col < gridWidth; col++) {
                for (int row = 0; row < gridHeight; row++) {
                    grid[col][row] = new Cell(col, row, 0, 0, -1);
                }
            }
            // Shuffle which colour is drawn for each path.
            Vector colors = new Vector<>();
            for (int color = 0; color < 7; color++) {
                colors.addElement(new Integer(color));
            }
            // Picks without replacement, so colorMap becomes a random order of 0..6.
            for (int index = 0; index < colorMap.length; index++) {
                int pick = Math.abs(random.nextInt()) % colors.size();
                Integer picked = (Integer) colors.elementAt(pick);
                colorMap[index] = picked;
                colors.removeElementAt(pick);
            }
            int pair = 0;
            for (int pos = 3; pos < puzzle.length(); pos += 4) {
                int x1 = Integer.parseInt(substr(puzzle, pos + 0, 1), 16);
                int y1 = Integer.parseInt(substr(puzzle, pos + 1, 1), 16);
                int x2 = Integer.parseInt(substr(puzzle, pos + 2, 1), 16);
                int y2 = Integer.parseInt(substr(puzzle, pos + 3, 1), 16);
                // Practice turns the puzzle half a turn: on a 6 × 6 board, (1,2) becomes (4,3).
                if (menuScreen == 8) {
                    int maxX = grid.length - 1;
                    x1 = maxX - x1;
                    x2 = maxX - x2;
                    int maxY = grid[0].length - 1;
                    y1 = maxY - y1;
                    y2 = maxY - y2;
                }
                // Both endpoints of a pair get the pair number, so endpoints holds the pairs in
                // order.
                Cell first = new Cell(x1, y1, 1, pair, 6);
                Cell second = new Cell(x2, y2, 1, pair, 6);
                endpoints.addElement(first);
                endpoints.addElement(second);
                pair++;
            }
            // Every cell gets a random colour and frame, so the clearing animation of state 3 has
            // something to show.
            for (int col = 0; col < grid.length; col++) {
                for (int row = 0; row < grid[0].length; row++) {
                    int randomColor = Math.abs(random.nextInt()) % 7;
                    int randomFrame = Math.abs(random.nextInt()) % 7;
                    grid[col][row].color = (byte) randomColor;
                    grid[col][row].frame = (byte) randomFrame;
                }
            }
            cursorX = 0;
            cursorY = 0;
            background = GameMIDlet.loadImage(GameScreen.backgroundImages[level]);
            tileImage = GameMIDlet.loadImage(new StringBuffer().append(GameScreen.boardImagePrefixes[level]).append("t").toString());
            connectorImage = GameMIDlet.loadImage(new StringBuffer().append(GameScreen.boardImagePrefixes[level]).append("c").toString());
            lineImage = GameMIDlet.loadImage(new StringBuffer().append(GameScreen.lineImagePrefixes[level]).append("l").toString());
            cursorImage = GameMIDlet.loadImage(new StringBuffer().append(GameScreen.boardImagePrefixes[level]).append("r").toString());
            warnState = 0;
            GameScreen.effect(8, null, -1, -1);
            GameScreen.effect(0, "t1", -1, -1);
            System.gc();
        } catch (Throwable e) {
            // Errors are printed and their message is added to GameScreen.errorText, ending with a
            // '^' line break.
            e.printStackTrace();
            GameScreen.errorText = new StringBuffer().append(GameScreen.errorText).append(e.getMessage()).append("^.").toString();
        }
        paintEnabled = true;
        state = 3;
    }

    /**
     * Reads the resource named "/" plus the level number: an int count, then that many UTF
     * strings. On failure puzzles keeps its old value.
     */
    private final void loadPuzzles(int level) {
        try {
            InputStream in = getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(Integer.toString(level)).toString());
            DataInputStream data = new DataInputStream(in);
            int count = data.readInt();
            char[][] loaded = new char[count][];
            for (int index = 0; index < count; index++) {
                loaded[index] = data.readUTF().toCharArray();
            }
            puzzles = loaded;
            data.close();
        } catch (Exception e) {
        }
    }

    /**
     * Options record layout: effectFlags, 5 puzzle counters, 5 practice counters, maxLevel and the
     * saved game flag, the last two read from the end. Failures are printed and the defaults stay.
     */
    private static final void loadOptions() {
        try {
            byte[] data = GameMIDlet.readRecord("ConnexOPT", 1);
            if (data != null) {
                System.arraycopy(data, 0, GameScreen.effectFlags, 0, GameScreen.effectFlags.length);
                System.arraycopy(data, GameScreen.effectFlags.length, puzzleCounters, 0, puzzleCounters.length);
                System.arraycopy(data, GameScreen.effectFlags.length + puzzleCounters.length, practiceCounters, 0,
                        practiceCounters.length);
                maxLevel = data[data.length - 2];
                hasSavedGame = data[data.length - 1] == 1;
                GameScreen.effect(32, null, GameScreen.effectFlags[0], -1);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        if (hiscores == null) {
            loadHiscores();
        }
    }

    /**
     * Writes the same layout loadOptions reads, printing each byte as well.
     */
    static final void saveOptions() {
        try {
            byte[] data = new byte[GameScreen.effectFlags.length + puzzleCounters.length + practiceCounters.length + 2];
            System.arraycopy(GameScreen.effectFlags, 0, data, 0, GameScreen.effectFlags.length);
            System.arraycopy(puzzleCounters, 0, data, GameScreen.effectFlags.length, puzzleCounters.length);
            System.arraycopy(practiceCounters, 0, data, GameScreen.effectFlags.length + puzzleCounters.length, practiceCounters.length);
            data[data.length - 2] = (byte) maxLevel;
            data[data.length - 1] = (byte) (hasSavedGame ? 1 : 0);
            for (int index = 0; index < data.length; index++) {
                System.out.println(new StringBuffer().append("Opt ").append(index).append(" : ").append(data[index])
                        .toString());
            }
            GameMIDlet.writeRecord("ConnexOPT", data, 1);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Remembers the interrupted state unless the game is already paused, so pausing twice still
     * resumes into the game. The pause menu opens on GameScreen.resumeEntry.
     */
    public final void pause() {
        if (state != 24) {
            resumeState = state;
            pauseIndex = GameScreen.resumeEntry;
            menuScreen = 10;
            state = 24;
            GameScreen.effect(8, null, -1, -1);
        }
    }

    @Override
    public final void showNotify() {
    }

    /**
     * MIDP calls this when the canvas leaves the screen, so the game pauses.
     */
    @Override
    public final void hideNotify() {
        pause();
    }

    /**
     * Saves the paused game to the ConnexRES record and sets hasSavedGame. The state is first
     * moved to one that can be resumed from the data: a transition skips to the score screen, and
     * a set-up phase restarts the puzzle. loadGame must read the fields in exactly this order.
     */
    private final void saveGame() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // A transition interrupted midway is skipped: the tiles are dropped, the level
            // restored, and play resumes at the score screen.
            if (resumeState == 16 || resumeState == 18) {
                endpoints.removeAllElements();
                level = savedLevel;
                resumeState = 10;
            }
            // Interrupted set-up phases restart the puzzle on resume.
            if (resumeState == 3 || resumeState == 5 || resumeState == 4 || resumeState == 8 || resumeState == 20
                    || resumeState == 25) {
                resumeState = 25;
            }
            out.writeInt(resumeState);
            out.writeInt(playState);
            out.writeInt(score);
            out.writeInt(shownScore);
            out.writeInt(levelProgress);
            out.writeInt(bonus);
            out.writeLong(timeLeft);
            out.writeLong(extraTime);
            out.writeBoolean(inExtraTime);
            out.writeInt(level);
            out.writeInt(savedLevel);
            out.writeInt(puzzleNumber);
            out.writeInt(frameCounter);
            if (resumeState != 3) {
                out.writeInt(colorMap.length);
                for (int index = 0; index < colorMap.length; index++) {
                    out.writeInt(colorMap[index]);
                }
                out.writeInt(gridHeight);
                out.writeInt(gridWidth);
                for (int col = 0; col < gridWidth; col++) {
                    for (int row = 0; row < gridHeight; row++) {
                        grid[col][row].write(out);
                    }
                }
                // Path cells and endpoints are written as coordinates, so loadGame links them to
                // the grid cells it has just read.
                out.writeInt(paths.length);
                for (int color = 0; color < paths.length; color++) {
                    Vector path = paths[color];
                    out.writeInt(path.size());
                    for (int index = 0; index < path.size(); index++) {
                        Cell cell = (Cell) path.elementAt(index);
                        out.writeShort(cell.x);
                        out.writeShort(cell.y);
                    }
                }
                out.writeInt(endpoints.size());
                for (int index = 0; index < endpoints.size(); index++) {
                    Cell tile = (Cell) endpoints.elementAt(index);
                    out.writeShort(tile.x);
                    out.writeShort(tile.y);
                }
                out.writeInt(cursorX);
                out.writeInt(cursorY);
                out.writeInt(cursorFrame);
                out.writeByte(activeColor);
                out.writeInt(reserved);
                out.writeByte(fadeTarget);
                out.writeByte(fadeStep);
                out.writeBoolean(solved);
                out.writeInt(bannerX);
                out.writeInt(bannerY);
                out.writeInt(bannerDx);
                out.writeInt(bannerDy);
                out.writeUTF(transitionTiles);
            }
            // writeUTF cannot take null, so a missing sound is written as empty text.
            if (GameScreen.lastSound == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(GameScreen.lastSound);
            }
            out.close();
            GameMIDlet.writeRecord("ConnexRES", buffer.toByteArray(), 1);
            hasSavedGame = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads ConnexRES in saveGame's order, rebuilds the board and reloads the level's images;
     * errors are printed.
     */
    private final void loadGame() {
        try {
            paintEnabled = false;
            background = null;
            tileImage = null;
            connectorImage = null;
            lineImage = null;
            cursorImage = null;
            System.gc();
            byte[] data = GameMIDlet.readRecord("ConnexRES", 1);
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(buffer);
            resumeState = in.readInt();
            playState = in.readInt();
            score = in.readInt();
            shownScore = in.readInt();
            levelProgress = in.readInt();
            bonus = in.readInt();
            timeLeft = in.readLong();
            extraTime = in.readLong();
            inExtraTime = in.readBoolean();
            level = in.readInt();
            savedLevel = in.readInt();
            puzzleNumber = in.readInt();
            frameCounter = in.readInt();
            if (resumeState != 3) {
                colorMap = new int[in.readInt()];
                for (int index = 0; index < colorMap.length; index++) {
                    colorMap[index] = in.readInt();
                }
                gridHeight = in.readInt();
                gridWidth = in.readInt();
                grid = new Cell[gridWidth][gridHeight];
                for (int col = 0; col < gridWidth; col++) {
                    for (int row = 0; row < gridHeight; row++) {
                        Cell cell = new Cell(in);
                        grid[col][row] = cell;
                    }
                }
                // Paths and endpoints point to the grid cells at the stored coordinates, so one
                // object again serves grid, path and endpoint list.
                int pathCount = in.readInt();
                paths = new Stack[pathCount];
                for (int color = 0; color < pathCount; color++) {
                    Stack path = new Stack<>();
                    paths[color] = path;
                    int length = in.readInt();
                    for (int index = 0; index < length; index++) {
                        short x = in.readShort();
                        short y = in.readShort();
                        path.push(grid[x][y]);
                    }
                }
                int endpointCount = in.readInt();
                endpoints.removeAllElements();
                for (int index = 0; index < endpointCount; index++) {
                    short x = in.readShort();
                    short y = in.readShort();
                    Cell tile = grid[x][y];
                    endpoints.addElement(tile);
                }
                cursorX = in.readInt();
                this.cursorY = in.readInt();
                cursorFrame = in.readInt();
                activeColor = in.readByte();
                reserved = in.readInt();
                fadeTarget = in.readByte();
                fadeStep = in.readByte();
                solved = in.readBoolean();
                bannerX = in.readInt();
                bannerY = in.readInt();
                bannerDx = in.readInt();
                bannerDy = in.readInt();
                transitionTiles = in.readUTF();
            }
            GameScreen.lastSound = in.readUTF();
            in.close();
            // Without board data the puzzle is restarted; otherwise the images of the saved
            // difficulty are loaded.
            if (resumeState == 3) {
                state = 25;
            } else {
                background = GameMIDlet.loadImage(GameScreen.backgroundImages[level]);
                tileImage = GameMIDlet.loadImage(new StringBuffer().append(GameScreen.boardImagePrefixes[level]).append("t").toString());
                connectorImage = GameMIDlet.loadImage(new StringBuffer().append(GameScreen.boardImagePrefixes[level]).append("c").toString());
                lineImage = GameMIDlet.loadImage(new StringBuffer().append(GameScreen.lineImagePrefixes[level]).append("l").toString());
                cursorImage = GameMIDlet.loadImage(new StringBuffer().append(GameScreen.boardImagePrefixes[level]).append("r").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        paintEnabled = true;
    }

    private final String substr(String text, int start, int count) {
        return text.substring(start, start + count);
    }

    // Loads the texts of a language file; each line is a key, a space and the text.
    public final void loadTexts(String file) {
        // Texts are upper-cased, and a read error keeps the lines read so far.
        Hashtable texts = new Hashtable<>();
        InputStream in = getClass().getResourceAsStream(file);
        char[] buffer = new char[1024];
        try {
            String line;
            while ((line = GameMIDlet.readLine(in, buffer)) != null) {
                int space = line.indexOf(" ", 0);
                texts.put(line.substring(0, space).trim(), line.substring(space + 1).toUpperCase());
            }
            in.close();
        } catch (IOException e) {
        }
        // List texts are comma separated and split by textList.
        mainMenu = textList(texts, "menu");
        playMenu = textList(texts, "play");
        difficultyNames = textList(texts, "difficulty");
        labels = textList(texts, "labels");
        demoTexts = textList(texts, "demo");
        helpText = (String) texts.get("helptext");
        creditsText = (String) texts.get("credits");
        scoringLabels = textList(texts, "scoring");
        deleteText = (String) texts.get("delete");
        extraTimeText = (String) texts.get("extratime");
        keyText = (String) texts.get("key");
        congratsText = (String) texts.get("congratulations");
        pausedText = (String) texts.get("paused");
        pressAnyText = (String) texts.get("pressany");
        onOffNames = textList(texts, "onoff");
        savingText = (String) texts.get("saving");
        optionsMenu = textList(texts, "options");
        pauseMenu = textList(texts, "pauseoptions");
        languageNames = textList(texts, "lang");
        volumeNames = textList(texts, "volume");
        hiscoresTitle = (String) texts.get("hiscores");
        hiscoreChars = textList(texts, "hiscorechars");
    }

    public static final String[] textList(Hashtable texts, String key) {
        return splitList((String) texts.get(key));
    }

    // Splits a comma separated list.
    public static final String[] splitList(String list) {
        // The comma count sizes the result: "en,fi,sv" gives 3 parts. An empty piece between two
        // commas stays as empty text.
        int count = 1;
        for (int from = 0; (from = list.indexOf(',', from)) != -1; from++) {
            count++;
        }
        String[] parts = new String[count];
        int from = 0;
        for (int index = 0; index < count; index++) {
            int comma = list.indexOf(',', from);
            if (comma <= 0) {
                comma = list.length();
            }
            parts[index] = list.substring(from, comma);
            from = comma + 1;
        }
        return parts;
    }
}
