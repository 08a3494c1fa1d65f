/*
 * Helpers the game tests share: each one drives the running MIDlet through Emulator and Menus key
 * taps, then blocks on a waitUntil condition read from GameScreen's static fields, so the next
 * step never races the game loop. The reflection helpers reach private static fields and static
 * methods of the GameScreen class the emulator loaded. betweenFrames runs code on the event thread
 * so it cannot interleave with a frame, and record and recordInt read the saved data straight from
 * the record store.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

/** Steps shared by GarageTest and ProgressTest (the menu steps are in Menus). */
final class Garage {

    private Garage() {
    }

    /** From the main menu (any row): moves the cursor to row, selects it and waits until the menu is left. */
    static void open(Emulator e, int row) {
        // Steps down one row at a time and wraps after row 6 to 0, so going from row 6 to row 1
        // moves 6, 0, 1; each move waits for its row before the next tap.
        while (Menus.cursor(e) != row) {
            int next = (Menus.cursor(e) + 1) % 7;
            Menus.move(e, Emulator.DOWN, next);
        }
        Menus.tap(e, Emulator.FIRE);
        // State 8 is the main menu, so any other state means the selection was taken.
        e.waitUntil(() -> Menus.state(e) != 8);
    }

    /** Left soft key, then waits for the given state. */
    static void back(Emulator e, int state) {
        Menus.tap(e, Emulator.SOFT_LEFT);
        e.waitUntil(() -> Menus.state(e) == state, Menus.LOADING_MS);
    }

    /**
     * Menus.tap, then waits two more game frames: the press has surely been seen, so a next key
     * cannot fall into the same frame. For keys whose effect the caller cannot wait for.
     */
    static void key(Emulator e, int code) {
        Menus.tap(e, code);
        // The frame counter is read only after the tap has been seen released, so the two frames
        // are counted from that point.
        int frame = e.getInt("GameScreen", "frameCounter");
        e.waitUntil(() -> e.getInt("GameScreen", "frameCounter") >= frame + 2);
    }

    /** The hidden main-menu code: 7, 3, 9, 1 (cheatStep counts them), then last (1 unlocks all, 3 adds money). */
    static void code(Emulator e, int last) {
        int[] digits = {7, 3, 9, 1, last};
        for (int i = 0; i < digits.length; i++) {
            // cheatStep counts 1 to 4 for the four fixed digits and falls back to 0 once the fifth
            // is taken, so at i = 4 the wait is for 0.
            int step = (i + 1) % 5;
            Menus.tap(e, Emulator.digit(digits[i]));
            e.waitUntil(() -> e.getInt("GameScreen", "cheatStep") == step);
        }
    }

    /** Waits until a menu slide (menuSlideTimer counting down) is over: screens 16 ignore keys before. */
    static void settled(Emulator e) {
        e.waitUntil(() -> e.getInt("GameScreen", "menuSlideTimer") < 0);
    }

    static int[] ints(Emulator e, String field) {
        return (int[]) e.get("GameScreen", field);
    }

    static String info(Emulator e, int i) {
        // Entries stay null until the screen has built its texts, which is why the tests wait for
        // a non-null entry.
        return ((String[]) e.get("GameScreen", "infoTexts"))[i];
    }

    /** Runs r on the MIDlet's event thread, between two frames (tick runs in paint there), and waits for it. */
    static void betweenFrames(Emulator e, Runnable r) {
        Display.getDisplay(e.midlet()).callSerially(r);
        e.sync();
    }

    static Field field(Emulator e, String name) {
        try {
            Field f = e.midletClass("GameScreen").getDeclaredField(name);
            // setAccessible lets private static fields be read and written; a missing name becomes
            // an IllegalArgumentException that carries the name.
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException x) {
            throw new IllegalArgumentException(name, x);
        }
    }

    static void set(Emulator e, String name, Object value) {
        try {
            // The null receiver means this only works for static fields.
            field(e, name).set(null, value);
        } catch (IllegalAccessException x) {
            throw new IllegalStateException(x);
        }
    }

    static Object call(Emulator e, String method, Class<?>[] types, Object... args) {
        try {
            Method m = e.midletClass("GameScreen").getDeclaredMethod(method, types);
            m.setAccessible(true);
            // Invoked as a static method; an exception thrown inside it arrives as
            // InvocationTargetException and is rethrown wrapped in IllegalStateException.
            return m.invoke(null, args);
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException(x);
        }
    }

    /** The game's saved record (record 1 of store "Asphalt2", 143 bytes). */
    static byte[] record() throws Exception {
        // With false the store is never created, so a missing save fails here instead of being
        // read as an empty record.
        RecordStore store = RecordStore.openRecordStore("Asphalt2", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Big-endian int at offset of the record, as saveOrLoadRecords writes it. */
    static int recordInt(byte[] r, int offset) {
        // Masking each byte with 255 stops negative bytes from sign-extending; the bytes 0, 0, 1,
        // -1 give 256 + 255 = 511.
        return (r[offset] & 255) << 24 | (r[offset + 1] & 255) << 16 | (r[offset + 2] & 255) << 8 | (r[offset + 3] & 255);
    }
}
