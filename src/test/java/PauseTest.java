/*
 * Plays a race up to a pause, entered either with the right soft key or by calling the MIDlet's
 * pauseApp and startApp through MicroEmulator's MIDletBridge. It then checks that the race stands
 * still, that resume, quit race and exit behave, and that the pause menu's volume and vibration
 * rows act at once. toRace starts each test from the main menu and drives until the player has
 * passed segment 5, so the race is really running before it is paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/** Pausing a race: the right soft key or the phone pausing the MIDlet, then resume, quit race or exit. */
public class PauseTest {
    private final Emulator e = new Emulator();

    @After
    public void stop() {
        e.stop();
    }

    private void toRace() {
        Menus.toMainMenu(e);
        Race.quickRace(e);
        // Drives for up to 20 s until the player passes segment 5.
        Race.drive(e, 20000, () -> Race.actor(e, "player", "segment") > 5);
    }

    @Test
    public void softKeyPausesResumeReturnsQuitRaceLeavesWithoutPay() {
        toRace();
        Menus.tap(e, Emulator.SOFT_RIGHT);
        // State 46 is the pause menu; 44 is racing again.
        e.waitUntil(() -> Race.state(e) == 46);
        int seg = Race.actor(e, "player", "segment");
        e.sleep(1000);
        // The segment must be unchanged after a second.
        assertEquals("the race stands still in the pause menu", seg, Race.actor(e, "player", "segment"));
        assertEquals(0, Menus.cursor(e));
        Menus.tap(e, Emulator.FIRE); // Resume
        e.waitUntil(() -> Race.state(e) == 44);
        // Three more segments show the race moving again.
        Race.drive(e, 10000, () -> Race.actor(e, "player", "segment") > seg + 3);
        assertTrue("racing again", Race.actor(e, "player", "segment") > seg + 3);

        // quit race: asks, then back to the menus without pay
        assertTrue(Race.gs(e, "racePurse") >= 0);
        Menus.tap(e, Emulator.SOFT_RIGHT);
        e.waitUntil(() -> Race.state(e) == 46);
        Menus.move(e, Emulator.DOWN, 1);
        Menus.move(e, Emulator.DOWN, 2);
        // Row 3 of the pause menu is Quit race.
        Menus.move(e, Emulator.DOWN, 3); // Quit race
        Menus.tap(e, Emulator.FIRE);
        // the quit-race question lists Yes first (row 0)
        e.waitUntil(() -> Race.state(e) == 47);
        assertEquals(0, Menus.cursor(e));
        Menus.tap(e, Emulator.FIRE);
        // Collects each new state once, in order, so a timeout reports the path taken after
        // quitting.
        final StringBuilder seen = new StringBuilder();
        try {
            e.waitUntil(() -> {
                int st = Race.state(e);
                // A state is appended only when it differs from the last one recorded.
                if (seen.length() == 0 || !seen.toString().endsWith(" " + st)) seen.append(" " + st);
                return st == 8;
            }, Race.LOADING_MS);
        } catch (AssertionError x) {
            throw new AssertionError("states after quit:" + seen, x);
        }
        // Money stays 0: quitting pays nothing.
        assertEquals("quitting pays nothing", 0, Race.gs(e, "money"));
        assertTrue(!e.isDestroyNotified());
    }

    @Test
    public void midletPauseOpensPauseMenuAndExitEndsTheMidlet() throws Exception {
        toRace();
        // the application manager pauses the MIDlet (e.g. an incoming call)
        MIDletBridge.getMIDletContext(e.midlet()).getMIDletAccess().pauseApp();
        assertEquals(46, Race.state(e));
        assertTrue(e.getBoolean("GameScreen", "pendingResume"));
        // and starts it again
        MIDletBridge.getMIDletContext(e.midlet()).getMIDletAccess().startApp();
        // startApp clears pendingResume but leaves the race paused.
        e.waitUntil(() -> !e.getBoolean("GameScreen", "pendingResume"));
        int seg = Race.actor(e, "player", "segment");
        e.sleep(500);
        assertEquals("still paused", 46, Race.state(e));
        assertEquals(seg, Race.actor(e, "player", "segment"));
        // Exit: asks (No / Yes), then ends the MIDlet
        for (int r = 1; r <= 4; r++) {
            Menus.move(e, Emulator.DOWN, r);
        }
        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> Race.state(e) == 47);
        // On the exit question Yes is row 1.
        Menus.move(e, Emulator.DOWN, 1);
        e.tap(Emulator.FIRE);
        e.waitUntil(e::isDestroyNotified, 5000);
    }

    @Test
    public void pauseMenuVolumeStopsWhatPlaysAndVibrationVibrates() throws Exception {
        toRace();
        Menus.tap(e, Emulator.SOFT_RIGHT);
        e.waitUntil(() -> Race.state(e) == 46);
        // currentMusic is an index into players, and it is -1 once nothing plays.
        int track = Race.gs(e, "currentMusic");
        assertTrue("the countdown sound was started", track >= 0);
        Player playing = ((Player[]) e.get("GameScreen", "players"))[track];
        Menus.move(e, Emulator.DOWN, 1);
        int volume = Race.gs(e, "soundVolume");
        Menus.tap(e, Emulator.RIGHT);
        // The volume wraps modulo 4, so 3 goes to 0.
        e.waitUntil(() -> Race.gs(e, "soundVolume") == (volume + 1) % 4);
        assertEquals("what played is closed, to restart at the new level", Player.CLOSED, playing.getState());
        assertEquals(-1, Race.gs(e, "currentMusic"));
        // The first store in listRecordStores is the one read; record 1 byte 1 is the volume.
        RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        assertEquals("the volume is saved at once", (volume + 1) % 4, store.getRecord(1)[1]);
        store.closeRecordStore();

        Menus.move(e, Emulator.DOWN, 2);
        boolean on = e.getBoolean("GameScreen", "vibrationOn");
        e.clearVibrations();
        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> e.getBoolean("GameScreen", "vibrationOn") != on);
        // Turning vibration on buzzes once for 500 ms, and turning it off buzzes nothing.
        assertEquals(on ? Collections.<Integer>emptyList() : Arrays.asList(500), e.vibrations());
    }
}
