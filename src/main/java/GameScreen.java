/*
 * Base full-screen canvas whose paint hands each repaint to the subclass's draw; the constructor
 * registers three tunes with the shared SoundPlayer. The static effect method turns numeric codes
 * into vibration, lights, playback, stop, replay or volume changes, gated by effectFlags. The rest
 * is static data: two bitmap font descriptors and five-row piece layout tables.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen extends FullCanvas {

    static String errorText;

    // Character map and offsets for the large font.
    static final char  largeMapChars[] = {
        0,   ' ', '(', ')',  ',', '-', '.',
        '0', '1', '2', '3',  '4', '5', '6', '7', '8', '9',
        'A', 'B', 'C', 'D',  'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
        'N', 'O', 'P', 'Q',  'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
        '/', '@', '!', '\u00a1',
    };
    /**
     * Holds 48 entries for the 47 characters in largeMapChars, one more than the map, so entries i
     * and i+1 can bracket character i; for '0' at index 7 that gives 23 and 29.
     */
    static final short largeMapOffsets[] = {
        0,  0,  2,  7,  12, 15, 20, 23, 29, 35, 41, 47, 53, 59, 65,
        71, 77, 83, 89, 95, 101,107,113,119,125,131,136,142,148,154,
        162,169,175,181,187,193,199,206,212,218,226,232,238,244,251,258,
        261,264
    };

    // Character map and offsets for the medium font.
    static final char  mediumMapChars[] = {
        0,   '\n', ' ', '!', '.',
        '0', '1', '2', '3',  '4', '5', '6', '7', '8', '9', '?',
        'A', '\t', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
        'N', 'O', 'P', '\t', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
        '{', '\u00a1', '|',
    };
    /**
     * Same shape: 48 offsets for 47 characters; the map lists '\t' twice, at indexes 17 and 33.
     */
    static final short mediumMapOffsets[] = {
        0,  0,  12, 14, 18, 22, 33, 41, 51, 61, 71, 81, 92, 102, 112,
        122,132,143,155,166,177,188,198,208,219,229,237,248,258,266,
        278,288,298,309,310,321,331,341,353,363,373,385,397,409,420,
        433,437,441
    };

    // Font descriptors: name, image, character map, offsets, height.
    static Object[] largeFont  = { "lfont", GameMIDlet.loadImage("lfont"), largeMapChars,  largeMapOffsets,  new Integer(11) };
    /**
     * Built during class initialisation; slot 1 is null if the image failed to load, since
     * loadImage swallows errors.
     */
    static Object[] mediumFont = { "mfont", GameMIDlet.loadImage("mfont"), mediumMapChars, mediumMapOffsets, new Integer(16) };

    public GameScreen() {
        // Each GameScreen built registers these again, and Hashtable.put replaces the entry,
        // dropping any player in its slot 4. A count of -1 loops until stopped; 1 plays once.
        sound.register("t1", "/t1", "audio/midi", true,  -1);
        sound.register("go", "/ll",  "audio/midi", true,  1);
        sound.register("co", "/wi",  "audio/midi", true,  1);
    }

    protected final void paint(Graphics g) {
        draw(g);
    }

    protected abstract void draw(Graphics g);

    /**
     * 1 vibrates and 2 sets lights, both with time and strength; 0 plays fileName; 8 stops
     * vibration and sound; 16 replays the last sound; 32 sets the volume index to time. Other
     * types do nothing, and any exception is recorded in SoundPlayer.status.
     */
    static final void effect(int type, String fileName, int time, int strength) {
        try {
            if      (type == 1) { // Vibra
                if (effectFlags[1] == 1) {
                    try { DeviceControl.startVibra(time, strength); } catch (Exception e) {}
                }
            } else if (type == 0) { // Audio
                System.out.println("Calling FX " + type + " " + fileName);
                if (effectFlags[0] > 0) {
                    // Recorded only while audio is on, so type 16 replays the last sound actually
                    // sent.
                    lastSound = fileName;
                    sound.play(fileName);
                }
            } else if (type == 2) { // Lights
                if (effectFlags[2] == 1) {
                    DeviceControl.setLights(time, strength);
                }
            } else if (type == 8) { // Stop Sounds + Vibra
                DeviceControl.stopVibra();
                sound.stop();
            } else if (type == 16) {
                if (lastSound != null) {
                    // SoundPlayer.play ignores the tune already current and open, so this restarts
                    // only after a stop or a closed player.
                    if (effectFlags[0] > 0) sound.play(lastSound);
                }
            } else if (type == 32) {
                // time is an index into SoundPlayer.volumeLevels, 0 to 3; 0 stops the sound.
                sound.setVolume((byte) time);
            }
        } catch (Exception e) {
            SoundPlayer.status = "ex " + type;
        }
    }

    static final String[] backgroundImages = new String[] {
        "0", "1", "2", "3", "4"
    };
    static final String[] boardImagePrefixes = new String[] {
        "0", "1", "2", "3", "4"
    };
    static final String[] lineImagePrefixes = new String[] {
        "0", "1", "2", "3", "4"
    };

    static final int [][] boardLayouts = new int [][] {
        { 25, 13, 58 }, { 23, 8, 49 }, { 19, 12, 49 }, { 18, 7, 43 }, { 15, 6, 45 }
    };
    /**
     * pieceOffsets rows are running sums of these widths: row 0, 7, 7, 8, 11, 13, gives 0, 7, 14,
     * 22, 33, 46.
     */
    static final int [][] pieceWidths  = new int [][] {
        { 7, 7, 8, 11, 13, 9 }, {  6, 6, 6, 10, 11, 9 }, { 5, 5, 7, 8, 9, 7 }, { 5, 5, 7, 9, 9, 8 }, { 5, 5, 6, 6, 9, 4 }
    };
    static final int [][] pieceOffsets = new int [][] {
        { 0, 7, 14, 22, 33, 46 }, { 0, 6, 12, 18, 28, 39 }, { 0, 5, 10, 17, 25, 34 },  { 0, 5, 10, 17, 26, 35 },  { 0, 5, 10, 16, 22, 31 }
    };
    static final int [][][] piecePositions = new int[][][] {
        { { -7, 2, -1, 2, 24, 2}, { 18, 2, 19, 2, -6, 2}, { 9, 10, 9, 11, 9, -14}, { 9, -15, 8, -11, 8, 14 } },
        { { -5, 2, -1, 2, 22, 2}, { 17, 2, 17, 2, -5, 2}, { 7,  9, 8, 10, 8, -13}, { 7, -14, 7, -9 , 7, 14 } },
        { { -5, 1, -1, 1, 18, 1}, { 14, 1, 14, 1, -5, 1}, { 6,  8, 6,  8, 6, -9}, { 6, -11, 6, -7 , 6, 12 } },
        { { -5, 0, -1, 0, 17, 0}, { 13, 0, 13, 0, -4, 0}, { 5,  6, 5,  7, 5,-11}, { 5, -12, 5, -8 , 5, 10 } },
        { { -5, 1, -1, 1, 14, 1}, { 10, 1, 10, 1, -5, 1}, { 5,  7, 4,  7, 4, -8}, { 5,  -8, 5, -7 , 5,  8 } }
    };

    static final int[] lineHeights       = { 13, 12, 11, 11, 9 };
    /**
     * Audio counts as on when above 0; vibration and lights only when equal to 1.
     */
    static byte[] effectFlags  = new byte[] { 1,  1,  1, -1, 1 }; // 0 = audio, 1 = vibration, 2 = lights
    static byte[] optionsOrder = new byte[] { 0,  1,  2,  3, 4 };
    static byte[] pauseOrder   = new byte[] { 0, 1, 2, 3, 4, 5, 6 };

    static int resumeEntry = 5;

    // Audio player used in this game.
    static SoundPlayer   sound = new SoundPlayer();
    static String        lastSound = null;
}
