/*
 * Checks the game's sound and vibration choices without needing audio. It reads
 * GameScreen.players, currentMusic, soundVolume and volumeLevels, and reads each player's state
 * and loop count through reflection. Where the game waits for a sound to end, end() hands the
 * player the MIDI end-of-track meta event, which closes it, and the game's next frames start the
 * following music. Tests follow the menus from the sound prompt (state 4) onward, and openPlayers
 * reads MicroEmulator's own list of open players to catch any left running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Music, the select sound, volume and vibration, played with keys.
 *
 * <p>On a host without a sound device MicroEmulator's MIDI player cannot open a sequencer: it
 * prints a stack trace, start() still sets STARTED, and without a sequencer the track never
 * ends. So these tests check what the game asked of its players (GameScreen.players[],
 * currentMusic, the player's state, its loop count) and, where the game waits for a sound to end,
 * end it the way MicroEmulator's player does when its sequencer reaches the end of the track
 * (its end-of-track meta event: loop count used up, so the player closes itself). The volume
 * control is a stub there, so the level is checked as the one the code sets:
 * volumeLevels[soundVolume], on a player started after the change.
 */
public class SoundTest {
    /**
     * Indexes into GameScreen.players and values of currentMusic: 0 the menu music, 1 the garage
     * music, 4 the select sound.
     */
    static final int MENU = 0, GARAGE = 1, SELECT = 4;
    /**
     * Player states as the MMAPI Player interface defines them.
     */
    static final int STARTED = 400, CLOSED = 0;

    private final Emulator e = new Emulator();

    @After
    public void stop() {
        e.stop();
    }

    @Test
    public void yesPlaysMenuMusicGarageMusicAndTheSelectSound() {
        e.start();
        e.waitUntil(() -> Menus.state(e) == 4, Menus.LOADING_MS);
        Menus.tap(e, Emulator.FIRE); // Yes
        e.waitUntil(() -> Menus.state(e) == 6);

        // Title: the menu music, once, at the level of volume 1
        e.waitUntil(() -> playing(MENU));
        // Kept to compare identity: the same object after five frames means the music was not
        // restarted.
        Object title = player(MENU);
        // Loop count 1: played once, not looped.
        assertEquals(1, loopCount(title));
        assertEquals(33, level());
        e.waitFrames(5);
        assertSame("not restarted on every frame", title, player(MENU));
        assertTrue(playing(MENU));
        // The title music must be the only open player, so no other player was made and left open
        // before it.
        assertEquals("no other player left open", Collections.singletonList(title), openPlayers());

        // A key on the title: the select sound cuts the music
        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> Menus.state(e) == 8);
        assertTrue(playing(SELECT));
        // The select sound closes the title player rather than pausing it.
        assertEquals(CLOSED, state(title));

        // When the select sound ends the menu music comes back, once
        end(SELECT);
        e.waitUntil(() -> playing(MENU));
        Object menu = player(MENU);
        // A new player object: the menu music starts over after the select sound instead of
        // resuming.
        assertNotSame(title, menu);
        assertEquals(1, loopCount(menu));
        e.waitFrames(5);
        assertSame("not restarted on every frame", menu, player(MENU));

        // Moving the cursor plays no sound: the music goes on
        Menus.move(e, Emulator.DOWN, 1);
        // The same player still playing after the cursor move shows that no sound cut it.
        assertSame(menu, player(MENU));
        assertTrue(playing(MENU));

        // Choosing the garage plays the select sound, then the garage music
        Menus.move(e, Emulator.DOWN, 2);
        Menus.tap(e, Emulator.FIRE);
        // Any state from 11 to 16 is accepted as having reached the garage.
        e.waitUntil(() -> Menus.state(e) >= 11 && Menus.state(e) <= 16);
        e.waitUntil(() -> playing(SELECT));
        assertEquals(CLOSED, state(menu));
        end(SELECT);
        e.waitUntil(() -> playing(GARAGE));
        Object garage = player(GARAGE);
        assertEquals(1, loopCount(garage));
        e.waitFrames(5);
        assertSame(garage, player(GARAGE));
        assertTrue(playing(GARAGE));
        e.failOnUncaught();
    }

    @Test
    public void noPlaysNothing() {
        e.start();
        e.waitUntil(() -> Menus.state(e) == 4, Menus.LOADING_MS);
        // Row 1 of the prompt is No, which sets soundVolume to 0.
        Menus.move(e, Emulator.DOWN, 1);
        Menus.tap(e, Emulator.FIRE); // No
        e.waitUntil(() -> Menus.state(e) == 6);
        assertEquals(0, e.getInt("GameScreen", "soundVolume"));
        e.waitFrames(5);
        assertNothingPlays();

        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> Menus.state(e) == 8 && Menus.cursor(e) == 0);
        Menus.choose(e, 2);
        e.waitUntil(() -> Menus.state(e) == 12);
        e.waitFrames(5);
        assertNothingPlays();
        e.failOnUncaught();
    }

    @Test
    public void optionsVolumeRestartsTheMusicAtTheNewLevelAndZeroStopsIt() {
        toOptionsWithMenuMusic();
        Menus.move(e, Emulator.DOWN, 1);
        assertEquals(1, e.getInt("GameScreen", "soundVolume"));
        Object before = player(MENU);

        // Volume 2: the music stops at once and starts again at level 66
        Menus.tap(e, Emulator.RIGHT);
        assertEquals(2, e.getInt("GameScreen", "soundVolume"));
        // The new player must differ from the old one, which is closed: a volume change restarts
        // the music rather than adjusting the running player.
        e.waitUntil(() -> playing(MENU) && player(MENU) != before);
        assertEquals(CLOSED, state(before));
        assertEquals(66, level());
        assertEquals(1, loopCount(player(MENU)));

        // Down to 0: nothing plays, not even the select sound on the way back
        Menus.tap(e, Emulator.LEFT);
        Menus.tap(e, Emulator.LEFT);
        assertEquals(0, e.getInt("GameScreen", "soundVolume"));
        e.waitFrames(5);
        assertNothingPlays();
        // SOFT_LEFT leaves the options for the main menu, landing on row 3; with volume 0 not even
        // the select sound plays.
        Menus.tap(e, Emulator.SOFT_LEFT);
        e.waitUntil(() -> Menus.state(e) == 8 && Menus.cursor(e) == 3);
        e.waitFrames(5);
        assertNothingPlays();

        // Back up to 1 from the options: the menu music plays again at level 33
        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> Menus.state(e) == 22);
        Menus.move(e, Emulator.DOWN, 1);
        Menus.tap(e, Emulator.RIGHT);
        e.waitUntil(() -> playing(MENU));
        assertEquals(1, e.getInt("GameScreen", "soundVolume"));
        assertEquals(33, level());
        e.failOnUncaught();
    }

    // The pause menu's volume row is in a race; it is left to the race tests.

    @Test
    public void vibrationOnVibratesOffKeepsStill() {
        toOptionsWithMenuMusic();
        assertTrue(e.getBoolean("GameScreen", "vibrationOn"));
        assertTrue(e.vibrations().isEmpty());
        // Row 1 and then row 2, the vibration row.
        Menus.move(e, Emulator.DOWN, 1);
        Menus.move(e, Emulator.DOWN, 2);

        Menus.tap(e, Emulator.RIGHT); // off
        assertFalse(e.getBoolean("GameScreen", "vibrationOn"));
        e.waitFrames(3);
        assertTrue(e.vibrations().isEmpty());

        Menus.tap(e, Emulator.RIGHT); // on: half a second as feedback
        assertTrue(e.getBoolean("GameScreen", "vibrationOn"));
        // Turning vibration on gives one 500 ms vibration at once.
        assertEquals("[500]", e.vibrations().toString());

        Menus.tap(e, Emulator.FIRE); // confirm steps too: off again, still
        assertFalse(e.getBoolean("GameScreen", "vibrationOn"));
        e.waitFrames(3);
        assertEquals("[500]", e.vibrations().toString());
        e.failOnUncaught();
    }

    // ------------------------------------------------------------------ steps

    /** Main menu (sound Yes), options chosen; returns on the options screen with the menu music playing. */
    private void toOptionsWithMenuMusic() {
        Menus.toMainMenu(e);
        // The select sound from leaving the title is still playing after toMainMenu; ending it
        // brings the menu music back before options is chosen.
        end(SELECT);
        e.waitUntil(() -> playing(MENU));
        Menus.choose(e, 3);
        e.waitUntil(() -> Menus.state(e) == 22);
        // Choosing options plays the select sound too; ending it brings the menu music back on the
        // options screen.
        e.waitUntil(() -> playing(SELECT));
        end(SELECT);
        e.waitUntil(() -> playing(MENU));
    }

    /** The players MicroEmulator holds open: each is added when made and removed when closed. */
    private static List<?> openPlayers() {
        try {
            Field f = MIDletBridge.class.getDeclaredField("players");
            f.setAccessible(true);
            // A copy, so players opening or closing later do not change the list the caller holds.
            return new ArrayList<Object>((List<?>) f.get(null));
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private Object player(int track) {
        Object[] players = (Object[]) e.get("GameScreen", "players");
        // null until the game has made its players array.
        return players == null ? null : players[track];
    }

    /** Track is the one last started and its player is STARTED. */
    private boolean playing(int track) {
        Object p = player(track);
        // The track must also be currentMusic: a player still STARTED after the game has moved on
        // does not count.
        return e.getInt("GameScreen", "currentMusic") == track && p != null && state(p) == STARTED;
    }

    private void assertNothingPlays() {
        // -1 means no music is current.
        assertEquals(-1, e.getInt("GameScreen", "currentMusic"));
        Object[] players = (Object[]) e.get("GameScreen", "players");
        if (players != null) {
            for (Object p : players) {
                assertTrue(p == null || state(p) != STARTED);
            }
        }
    }

    /** The level playMusic gives a player it starts: volumeLevels[soundVolume]. */
    private int level() {
        byte[] levels = (byte[]) e.get("GameScreen", "volumeLevels");
        // Volume 1 maps to 33 and volume 2 to 66 in these tests.
        return levels[e.getInt("GameScreen", "soundVolume")];
    }

    private static int state(Object player) {
        try {
            java.lang.reflect.Method m = player.getClass().getMethod("getState");
            m.setAccessible(true); // the player class is package-private
            return (Integer) m.invoke(player);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static int loopCount(Object player) {
        try {
            Field f = player.getClass().getDeclaredField("iLoopCount");
            f.setAccessible(true);
            return f.getInt(player);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Ends the track as MicroEmulator's MIDI player does on its end-of-track meta event. */
    private void end(int track) {
        Object p = player(track);
        assertNotNull(p);
        assertEquals(STARTED, state(p));
        // 0x2F is the MIDI end-of-track meta type, the event a sequencer sends when the track runs
        // out.
        try {
            ((MetaEventListener) p).meta(new MetaMessage(0x2F, new byte[0], 0));
        } catch (InvalidMidiDataException ex) {
            throw new IllegalStateException(ex);
        }
        // With its loop count used up the player closes itself, so the game sees that the sound
        // has ended.
        assertEquals(CLOSED, state(p));
    }
}
