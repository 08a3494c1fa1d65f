/*
 * Plays the loading screen, the sound prompt, the title and the main menu, then the Help, About
 * and Quit rows, with key taps. Each step waits on screenState or cursorIndex read from GameScreen
 * before the next key, and every test but the quit test ends by failing on any uncaught exception.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The start screens and the main menu's Help, About and Quit rows, played with keys. */
public class MenuTest {
    private final Emulator e = new Emulator();

    @After
    public void stop() {
        e.stop();
    }

    @Test
    public void startLoadsAsksForSoundShowsTitleAndMenu() {
        e.start();
        // Loading: the progress bar counts the 19 loader steps before the sound prompt
        int[] steps = {0};
        e.waitUntil(() -> {
            if (Menus.state(e) == 1) {
                steps[0] = Math.max(steps[0], e.getInt("GameScreen", "progressStep"));
            }
            return Menus.state(e) == 4;
        }, Menus.LOADING_MS);
        // The highest step seen must be 19, the full count of loader steps.
        assertEquals(19, steps[0]);

        // Sound prompt: No is row 1; Yes (row 0) sets the volume to 1
        Menus.move(e, Emulator.DOWN, 1);
        Menus.move(e, Emulator.UP, 0);
        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> Menus.state(e) == 6);
        assertEquals(1, e.getInt("GameScreen", "soundVolume"));

        // Title: any key shows the main menu with its 7 labels rendered, plain and highlighted
        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> Menus.state(e) == 8);
        Image[] rows = (Image[]) e.get("GameScreen", "images");
        // Fourteen images: the 7 labels, each plain and highlighted.
        assertEquals(14, rows.length);
        for (Image row : rows) {
            assertNotNull(row);
            assertTrue(row.getWidth() > 0);
        }

        // The cursor moves down and up, and wraps from the first row to the seventh
        Menus.move(e, Emulator.DOWN, 1);
        Menus.move(e, Emulator.DOWN, 2);
        Menus.move(e, Emulator.UP, 1);
        Menus.move(e, Emulator.UP, 0);
        // Up from row 0 wraps to row 6.
        Menus.move(e, Emulator.UP, 6);
        e.failOnUncaught();
    }

    @Test
    public void helpTurnsPagesAndReturns() {
        Menus.toMainMenu(e);
        Menus.choose(e, 4);
        // The help sprites load, then page 0 shows
        e.waitUntil(() -> Menus.state(e) == 36, Menus.LOADING_MS);
        // Help pages use cursorIndex as the page number.
        assertEquals(0, Menus.cursor(e));
        Menus.move(e, Emulator.RIGHT, 1);
        Menus.move(e, Emulator.RIGHT, 2);
        Menus.move(e, Emulator.LEFT, 1);

        // Back reloads the menus and puts the cursor on Help again
        Menus.tap(e, Emulator.SOFT_LEFT);
        e.waitUntil(() -> Menus.state(e) == 8 && Menus.cursor(e) == 4, Menus.LOADING_MS);
        e.failOnUncaught();
    }

    @Test
    public void aboutScrollsCreditsWithTheVersionAndReturns() throws Exception {
        Menus.toMainMenu(e);
        Menus.choose(e, 5);
        e.waitUntil(() -> Menus.state(e) == 38);
        String[] lines = (String[]) e.get("GameScreen", "infoTexts");
        assertTrue(lines[1], lines[1].endsWith(" " + Menus.jadVersion()));

        // Row y positions move up as the credits scroll
        int y = ((int[]) e.get("GameScreen", "pickupIds"))[0];
        e.waitUntil(() -> ((int[]) e.get("GameScreen", "pickupIds"))[0] < y - 2);

        Menus.tap(e, Emulator.SOFT_LEFT);
        e.waitUntil(() -> Menus.state(e) == 8 && Menus.cursor(e) == 5);
        e.failOnUncaught();
    }

    @Test
    public void quitNoReturnsYesEndsTheMidlet() {
        Menus.toMainMenu(e);
        Menus.choose(e, 6);
        // Menus.choose has already returned once state 8 was left, so the Quit prompt, state 39,
        // is up with No on row 0.
        assertEquals(39, Menus.state(e));
        assertEquals(0, Menus.cursor(e));

        // No (row 0) goes back to the menu, cursor on Quit
        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> Menus.state(e) == 8 && Menus.cursor(e) == 6);

        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> Menus.state(e) == 39);
        Menus.move(e, Emulator.DOWN, 1);
        // press is used without Menus.tap's wait for release, because this key ends the MIDlet.
        e.press(Emulator.FIRE);
        e.waitUntil(e::isDestroyNotified);
        // State -1 once the MIDlet has been destroyed.
        assertEquals(-1, Menus.state(e));
    }
}
