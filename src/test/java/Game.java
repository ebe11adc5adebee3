import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Stack;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, with record stores in memory, as the phone
 * starts it. The emulator loads the game's classes in a class loader of its own for each start, so
 * their members are reached by name.
 */
final class Game implements Keys {

    final MIDlet midlet;
    final Object canvas;

    private Game(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        // The MIDlet sets its static canvas only once it runs, so it is polled; the null target
        // reads a static field.
        canvas = until(() -> get(midlet.getClass(), null, "canvas"));
        // Returns only at state 2, the state the tests see at the menus, so the first key lands on
        // a menu.
        await("state", 2);
    }

    static Game start() throws Exception {
        Headless.main(new String[] {"--quiet", "--device", "keypad/device.xml", "--appclasspath", "target/classes", "GameMIDlet"});
        return new Game(MIDletBridge.getCurrentMIDlet());
    }

    // Starts the game again in the same emulator, so it finds the record stores the last run left.
    Game restart() throws Exception {
        // Common keeps its instance in a private static field, so it is reached by reflection;
        // initMIDlet loads the game again in the running emulator.
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        return new Game(MIDletBridge.getCurrentMIDlet());
    }

    // Closes the game as the phone does: its loop ends, the MIDlet is destroyed and its last write
    // finishes, so that it cannot reach the record stores of the next start.
    void stop() throws Exception {
        set("state", 255);
        // A game that has exited by itself is no longer current and is not destroyed a second
        // time.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        awaitSaved();
    }

    // Waits until the game's record writes have finished.
    void awaitSaved() throws Exception {
        // The probe answers "" when done, since until keeps polling while it gets null.
        until(() -> get("saving") == Boolean.FALSE ? "" : null);
    }

    Object get(String name) {
        return get(canvas.getClass(), canvas, name);
    }

    int num(String name) {
        // Read through Number, so byte, short, int and long fields all come back as int.
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) {
        try {
            field(canvas.getClass(), name).set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // A member of any object of the game, such as a board cell.
    static Object get(Object target, String name) {
        return get(target.getClass(), target, name);
    }

    static int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    // Record 1 of a record store, read by the game's own reader.
    byte[] record(String store) throws Exception {
        return (byte[]) callStatic("GameMIDlet", "readRecord", store, 1);
    }

    Stack<?>[] paths() {
        return (Stack<?>[]) get("paths");
    }

    Object cell(int x, int y) {
        return ((Object[][]) get("grid"))[x][y];
    }

    // Calls a method of the canvas's class, or a static one of another game class, by name.
    Object call(String name, Object... args) {
        return call(canvas.getClass(), canvas, name, args);
    }

    Object callStatic(String className, String name, Object... args) throws Exception {
        // Loaded through the canvas's class loader: each start has a loader of its own, and a
        // class found through another loader would not be the running game's.
        return call(Class.forName(className, true, canvas.getClass().getClassLoader()), null, name, args);
    }

    private static Object call(Class<?> type, Object target, String name, Object... args) {
        // Matched by name and argument count only; subclasses are searched first, and among
        // overloads with the same count the first one found wins.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    // Presses each key as the phone hands it on, and waits until the game has taken it.
    void keys(int... codes) throws Exception {
        for (int code : codes) {
            call("keyPressed", code);
            // -9999 marks no pending key; waiting for it keeps the next press from replacing one
            // not yet handled.
            until(() -> num("pendingKey") == -9999 ? "" : null);
        }
    }

    // From the main menu: Play, then the entry of the play menu (1 new game, 2 practice, 3 demo).
    void play(int entry) throws Exception {
        keys(FIRE);
        // Drawn without a saved game, the play menu hides Continue and selects New game.
        await("playIndex", 1);
        for (int index = 1; index < entry; index++) {
            keys(DOWN);
        }
        keys(FIRE);
    }

    void await(String name, int value) throws Exception {
        until(() -> num(name) == value ? "" : null);
    }

    interface Probe {
        Object value() throws Exception;
    }

    // Polls until the probe gives a value, for at most twenty seconds.
    static Object until(Probe probe) throws Exception {
        return until(probe, 20000);
    }

    static Object until(Probe probe, long millis) throws Exception {
        // The deadline is checked after the probe, so the probe runs at least once even when
        // millis is 0.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Object value = probe.value();
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    private static Object get(Class<?> type, Object target, String name) {
        try {
            return field(type, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // The nearest declaration wins, so a field shadowed in a subclass is read from the
        // subclass.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}

// Key codes of the phone: digits 2, 4, 5, 6, 8 and the soft keys.
interface Keys {
    /**
     * The digits and the pound key carry their ASCII codes: '2' is 50, '8' is 56, '#' is 35.
     */
    int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_RIGHT = -7, POUND = 35;
}
