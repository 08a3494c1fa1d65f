/*
 * Checks that selecting a locked track on the track select screen keeps the game there, and that
 * selecting an open track leaves it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** A locked track cannot be chosen on the track select screen. */
public class LockedTrackTest {
    private final Emulator e = new Emulator();

    @After
    public void stop() {
        e.stop();
    }

    @Test
    public void lockedTrackCannotBeChosen() {
        Menus.toMainMenu(e);
        // Only tracks on rows 0 and 1 are open at the start, so row 2 is locked.
        assertEquals("two tracks at the start", 2, Race.gs(e, "unlockedLevels"));
        Menus.choose(e, 1);
        e.waitUntil(() -> Race.state(e) == 10);
        Menus.tap(e, Emulator.FIRE); // mode 0: race
        e.waitUntil(() -> Race.state(e) == 18);
        Menus.move(e, Emulator.DOWN, 1);
        Menus.move(e, Emulator.DOWN, 2); // track 3, locked
        // Fixed sleeps are used because a refused selection changes nothing that could be waited
        // for.
        e.sleep(800); // the picture slides
        Menus.tap(e, Emulator.FIRE);
        e.sleep(1000);
        assertEquals("still on the track select", 18, Race.state(e));
        assertEquals(2, Menus.cursor(e));
        // an unlocked one can be chosen
        Menus.move(e, Emulator.UP, 1);
        e.sleep(800);
        Menus.tap(e, Emulator.FIRE);
        // State 12 follows only when the track pick was taken.
        e.waitUntil(() -> Race.state(e) == 12);
        assertTrue(true);
    }
}
