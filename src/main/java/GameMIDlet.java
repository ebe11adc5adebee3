/*
 * MIDlet entry point that, on first start, reads the language list and text encoding from the
 * "lang" resource, then builds the single MainScreen canvas and shows it on every start. Pausing
 * stops effects and pauses the canvas. Destroying saves options and stops every registered sound.
 * Static helpers serve the other classes: RMS reads that return null when the store or record is
 * missing, background writes through RecordWriter, a name-to-Image cache and a byte-wise line
 * reader.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameMIDlet extends MIDlet {

    static  MainScreen canvas;
    static  Display display;
    String          supportedLanguages  = "en,de,fr,it,es,pt";
    String          languageList        = supportedLanguages;
    String          languageCode        = "en";
    String          encoding            = "iso-8859-1";
    static  Hashtable imageCache;

    protected final void startApp() {
        if (display == null) display = Display.getDisplay(this);
        if (canvas == null) {
            // Runs before the canvas is built; any failure, such as a missing "lang" resource, is
            // swallowed and the field defaults stay.
            try { loadLanguage(); } catch (Exception e) {}
            canvas = new MainScreen(this);
        }
        display.setCurrent(canvas);
    }

    protected final void loadLanguage() {
        // The first line is the language list and the second the encoding; a null stream makes
        // readLine throw, which startApp catches.
        InputStream is = getClass().getResourceAsStream("lang");
        String line = null;
        char[] buffer = new char[32];

        try {
            line = GameMIDlet.readLine(is, buffer);
            // Takes the first two characters of the list line as the active code; an empty first
            // line (null) or one shorter than two characters throws here and keeps the defaults.
            languageCode = line.substring(0, 2).toLowerCase();
            languageList = line;
            encoding     = GameMIDlet.readLine(is, buffer);
        } finally {
            try { is.close(); } catch (IOException e) {}
        }
    }

    protected final void pauseApp() {
        if (canvas != null) {
            // Type 8 stops vibration and the current sound before the canvas pauses.
            GameScreen.effect(8, null, -1, -1);
            canvas.pause();
        }
    }

    protected final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            MainScreen.saveOptions();
        }
        GameScreen.sound.stopAll();
        notifyDestroyed();
    }

    public static final byte[] readRecord(final String name, final int idx) {
        byte[] data = null;
        RecordStore rs = null;

        try {
            // false means a missing store is not created, so the method prints and returns null.
            rs = RecordStore.openRecordStore(name, false);
        } catch (RecordStoreNotFoundException e) {
            System.out.println(e.getMessage());
        } catch (RecordStoreException e) {
            // Other store errors leave as unchecked exceptions through rethrow.
            throw GameMIDlet.<RuntimeException>rethrow(e);
        }
        if (rs != null) {
            try {
                // An id absent from the store lands in the catch, which closes the store and
                // returns null.
                data = rs.getRecord(idx);
                rs.closeRecordStore();
            } catch(Exception e) {
                System.out.println(e.getMessage());
                try { rs.closeRecordStore(); } catch (Exception ex) {}
            }
        }
        return (data);
    }

    /**
     * Returns at once; the write runs on a new thread, and MainScreen.saving stays true until
     * RecordWriter finishes successfully.
     */
    public static final void writeRecord(final String name, final byte[] data, final int idx) {
        MainScreen.saving = true;
        // Every call starts its own thread, so two writes issued close together may finish in
        // either order.
        RecordWriter rw = new RecordWriter(name, idx, data);
        Thread backgroundThread = new Thread(rw);
        backgroundThread.start();
    }

    public static final Image loadImage(final String name) {
        // Created lazily, so it works whenever the first call comes, including from GameScreen's
        // static font fields.
        if (imageCache == null) imageCache = new Hashtable();
        Image image = null;

        try {
            image = (Image) imageCache.get(name);
            if (image == null) {
                String fileName = "/" + name + ".png";
                // For "lfont" this loads "/lfont.png"; a failed load returns null and caches
                // nothing, so the next call retries.
                image = Image.createImage(fileName);
                imageCache.put(name, image);
                System.out.println("Name is " + fileName + " Image is " + image);
             }
        } catch (Exception e) {}
        return image;
    }

    /**
     * Reads bytes up to LF or end of stream, dropping CR and casting each byte straight to a char.
     * A backslash then 'n' becomes one newline: the backslash is stored, then i-- lets the newline
     * overwrite it. An empty line, or end of stream with nothing read, returns null. The line must
     * fit in buffer.
     */
    public static final String readLine(InputStream is, char[] buffer) {
        try {
            boolean reading = true;
            int i = 0, ch = 0, escaped = 0;

            while (reading) {
                ch = is.read();

                if (ch == 10 || ch == -1) {
                    reading = false;
                } else if (ch == 92) {
                    escaped = 1;
                    buffer[i] = (char) ch;
                    i++;
                } else if (ch != 13) {
                    if (escaped == 1) {
                        escaped = 0;
                        if (ch == 110) {
                            i--; // overwrite escape char
                            ch = 10;
                            System.out.println("Processing  \\ n");
                        }
                    }
                    buffer[i] = (char) ch;
                    i++;
                }
            }

            if (i == 0) {
                return null;
            }

            return (new String(buffer, 0, i));
        } catch (IOException e) {
            throw GameMIDlet.<RuntimeException>rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so no throws clause is needed,
        // while the erased cast throws the original checked exception unchanged.
        throw (T) thrown;
    }
}
