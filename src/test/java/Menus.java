/*
 * Steps shared by the menu tests. They read screenState and cursorIndex from GameScreen and tap
 * keys, and each call waits until the game has taken the key before returning, so tests can chain
 * them without timing guesses.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/** Steps shared by the menu tests: playing through the start screens and moving the menu cursor. */
final class Menus {

    // Loading takes 19 steps and shows the logo for at least 3 s
    static final long LOADING_MS = 20000;

    private Menus() {
    }

    static int state(Emulator e) {
        return e.getInt("GameScreen", "screenState");
    }

    static int cursor(Emulator e) {
        return e.getInt("GameScreen", "cursorIndex");
    }

    /** Starts the game, answers the sound prompt with Yes and leaves the title: returns on the main menu, row 0. */
    static void toMainMenu(Emulator e) {
        e.start();
        e.waitUntil(() -> state(e) == 4, LOADING_MS);
        tap(e, Emulator.FIRE);
        e.waitUntil(() -> state(e) == 6);
        tap(e, Emulator.FIRE);
        // The cursor check ensures the main menu has fully taken over, starting on row 0.
        e.waitUntil(() -> state(e) == 8 && cursor(e) == 0);
    }

    /**
     * Taps key and waits until the game has seen it go up again: a key pressed again within the
     * same 100 ms tick would not count as a new press.
     */
    static void tap(Emulator e, int key) {
        e.tap(key);
        // inputMask reads 0 once the game has seen no key held.
        e.waitUntil(() -> e.getInt("GameScreen", "inputMask") == 0);
    }

    /** Taps key and waits until the cursor is on row. */
    static void move(Emulator e, int key, int row) {
        tap(e, key);
        e.waitUntil(() -> cursor(e) == row);
    }

    /** From the main menu cursor on row 0: moves down to row and selects it; returns once the state left the menu. */
    static void choose(Emulator e, int row) {
        // Assumes the cursor starts on row 0, as toMainMenu leaves it, and steps down one row per
        // tap.
        for (int r = 1; r <= row; r++) {
            move(e, Emulator.DOWN, r);
        }
        tap(e, Emulator.FIRE);
        e.waitUntil(() -> state(e) != 8);
    }

    /** The MIDlet-Version of the JAD the emulator starts. */
    static String jadVersion() throws IOException {
        Properties jad = new Properties();
        try (FileInputStream in = new FileInputStream(Emulator.JAD)) {
            jad.load(in);
        }
        // Trimmed, because the value in the file may carry trailing spaces.
        return jad.getProperty("MIDlet-Version").trim();
    }
}
