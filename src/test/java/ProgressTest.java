/*
 * Drives the game in the emulator to check what it keeps between runs: unlocks earned by money
 * after a race, the options, garage choices and bank saved in the record, and the hidden digit
 * code. Each test reaches the main menu through Menus and reads GameScreen fields through the
 * Emulator. Garage helpers pick menus, enter the code and read the saved record bytes. A restart
 * is e.stop followed by a fresh start, so anything asserted afterwards must have come back from
 * the saved record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Unlocks after a won race, the saved record across restarts, and the hidden code. */
public class ProgressTest {
    /**
     * One emulator per test instance; JUnit makes a new instance for each test method.
     */
    private final Emulator e = new Emulator();

    @After
    public void stop() {
        // Runs even after a failed assertion, so a test that stops early does not leave the
        // emulator running.
        e.stop();
    }

    private int state() {
        return Menus.state(e);
    }

    private int gameInt(String field) {
        return e.getInt("GameScreen", field);
    }

    /**
     * Stands in for the end of a won quick race (no race is driven): the assignments
     * updateFrame makes when a mode-0 race ends in first place, then state 43 (leave the race),
     * done between two frames. Everything after that is the game's own: loader state 2 runs
     * updateUnlocks and the save in its step 14, then the results and the unlock screen.
     */
    private void winQuickRace() {
        // The assignments go in between two frames so updateFrame never sees only part of them,
        // for example raceWon set while screenState still says the race runs.
        Garage.betweenFrames(e, () -> {
            int[] placeBonus = Garage.ints(e, "placeBonus");
            int[] bonusValues = Garage.ints(e, "bonusValues");
            // playerData[2] is the mode; 0 makes this count as a quick race, the same index
            // Race.modeRace checks.
            Garage.ints(e, "playerData")[2] = 0;
            Garage.set(e, "quickRace", true);
            Garage.set(e, "playerPlace", (byte) 0);
            // Purse trace: the race purse plus the first-place bonus; the first test goes from
            // 50000 to 55000 in the bank, so the two add up to 5000 there.
            int purse = gameInt("racePurse") + placeBonus[0];
            Garage.set(e, "racePurse", purse);
            Garage.set(e, "money", gameInt("money") + purse);
            // The results lines read these slots; slot 23 carries the purse paid, the slot
            // RaceTest also reads as the race's pay.
            bonusValues[22] = 0;
            bonusValues[23] = purse;
            bonusValues[20] = placeBonus[0];
            Garage.set(e, "raceWon", true);
            // State 43 hands control to the game's own end-of-race path, so everything after this
            // is the real loader at work.
            Garage.set(e, "screenState", 43);
        });
    }

    @Test
    public void moneyPastThresholdsUnlocksModesTracksCarsAndPartsAfterARace() throws Exception {
        // Each code ending in 3 adds 10000, so five of them give 0 + 5 × 10000 = 50000.
        Menus.toMainMenu(e);
        for (int i = 0; i < 5; i++) {
            Garage.code(e, 3);
        }
        assertEquals(50000, gameInt("money"));
        // Money alone unlocks nothing: that happens when the menus reload after a race
        assertEquals(2, gameInt("unlockedModes"));
        assertEquals(3, gameInt("unlockedCars"));
        // 4 * 4 + 1 is 17 because the shift binds looser than the arithmetic, so engine1 is bit 17
        // and engine2 bit 18 of car 0's part flags.
        int engine1 = 1 << 4 * 4 + 1, engine2 = 1 << 4 * 4 + 2;
        assertEquals(0, Garage.ints(e, "unlockedParts")[0] & engine1);

        winQuickRace(); // 1st place: +5000 $, 55000 $ in the bank
        // 24 is the mode-0 results screen, reached only after the loader has run its unlock step
        // and the save.
        e.waitUntil(() -> state() == 24, Menus.LOADING_MS);
        // 20000 $ opens mode 2, 5000 $ track 2, 50000 $ car 3; car 0's engine option 1 costs
        // 20000 $ (owned now, and blinking), option 2 60000 $
        assertEquals(3, gameInt("unlockedModes"));
        assertEquals(3, gameInt("unlockedLevels"));
        assertEquals(4, gameInt("unlockedCars"));
        int[] unlockedParts = Garage.ints(e, "unlockedParts");
        assertEquals(engine1, unlockedParts[0] & (engine1 | engine2));
        assertEquals(engine1, Garage.ints(e, "newParts")[0] & engine1);
        // Slots 24 to 27 count what this race opened per kind: one mode, one track, one car, and
        // some number of parts.
        int[] counts = Garage.ints(e, "bonusValues");
        assertEquals(1, counts[24]);
        assertEquals(1, counts[25]);
        assertEquals(1, counts[26]);
        int parts = 0;
        for (int car = 0; car < 10; car++) {
            // Bits inside 0x1111111F are left out; every other set bit across the ten cars' flags
            // must be matched by the parts counter.
            parts += Integer.bitCount(unlockedParts[car] & ~0x1111111F);
        }
        assertTrue(parts > 0);
        assertEquals(parts, counts[27]);
        // ... and the loader saved them
        byte[] record = Garage.record();
        // The three unlock counts 3, 4 and 3 sit at bytes 3 to 5, and the bank is an int at byte
        // 138.
        assertArrayEquals(new byte[] {3, 4, 3}, new byte[] {record[3], record[4], record[5]});
        assertEquals(55000, Garage.recordInt(record, 138));

        // Select on the results shows the unlock screen with one line per kind
        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> state() == 32);
        // images[3] to images[6] hold the four unlock lines; a null would mean a kind was shown
        // without its line.
        Image[] lines = (Image[]) e.get("GameScreen", "images");
        for (int kind = 0; kind < 4; kind++) {
            assertNotNull("line " + kind, lines[3 + kind]);
        }
        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> state() == 8);

        // Mode 2 can now be chosen: up from mode 0 wraps to it
        Garage.open(e, 1);
        e.waitUntil(() -> state() == 10);
        // UP from row 0 wraps to the last open row, which is row 2 only now that three modes are
        // open.
        Menus.move(e, Emulator.UP, 2);
        Garage.back(e, 8);

        // In the parts of car 0, down reaches the new engine option but not the unaffordable one
        Garage.open(e, 2);
        e.waitUntil(() -> state() == 12);
        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> state() == 16);
        Garage.settled(e);
        // Steps the category cursor left from 7 down to 4, letting the car view settle after each
        // step.
        for (int c = 7; c >= 4; c--) {
            Menus.move(e, Emulator.LEFT, c);
            Garage.settled(e);
        }
        Menus.tap(e, Emulator.DOWN);
        // playerData[8] follows the option chosen in this category; landing on option 1 also
        // clears its newParts bit, so it stops blinking.
        e.waitUntil(() -> Garage.ints(e, "playerData")[8] == 1);
        assertEquals(0, Garage.ints(e, "newParts")[0] & engine1);
        Menus.tap(e, Emulator.DOWN);
        // The next DOWN wraps back to option 0 instead of reaching option 2, which costs 60000 $
        // against 55000 $ in the bank.
        e.waitUntil(() -> Garage.ints(e, "playerData")[8] == 0);

        // The next start reads the unlocks back
        e.stop();
        Menus.toMainMenu(e);
        assertEquals(3, gameInt("unlockedModes"));
        assertEquals(3, gameInt("unlockedLevels"));
        assertEquals(4, gameInt("unlockedCars"));
        assertEquals(55000, gameInt("money"));
        assertEquals(engine1, Garage.ints(e, "unlockedParts")[0] & (engine1 | engine2));
        e.failOnUncaught();
    }

    @Test
    public void settingsMoneyAndFittedPartsSurviveARestart() {
        Menus.toMainMenu(e);
        // Options: miles, volume 3, no vibration; leaving saves
        Garage.open(e, 3);
        e.waitUntil(() -> state() == 22);
        // RIGHT on row 0 turns metric units off, so speeds later read in MPH.
        Menus.tap(e, Emulator.RIGHT);
        e.waitUntil(() -> !e.getBoolean("GameScreen", "metricUnits"));
        Menus.move(e, Emulator.DOWN, 1);
        Menus.tap(e, Emulator.RIGHT);
        // The volume starts at 1 from the sound prompt's Yes; two RIGHTs take it to 3.
        e.waitUntil(() -> gameInt("soundVolume") == 2);
        Menus.tap(e, Emulator.RIGHT);
        e.waitUntil(() -> gameInt("soundVolume") == 3);
        Menus.move(e, Emulator.DOWN, 2);
        Menus.tap(e, Emulator.RIGHT);
        e.waitUntil(() -> !e.getBoolean("GameScreen", "vibrationOn"));
        // Going back to the main menu (state 8) is what saves the options.
        Garage.back(e, 8);

        // Garage: car 1, paint 1, then paint 2 fitted in its parts (category 0)
        Garage.open(e, 2);
        e.waitUntil(() -> state() == 12);
        // Cursor to car 1; DOWN then changes its paint, which playerData[4] follows.
        Menus.move(e, Emulator.RIGHT, 1);
        Menus.tap(e, Emulator.DOWN);
        e.waitUntil(() -> Garage.ints(e, "playerData")[4] == 1);
        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> state() == 16);
        Garage.settled(e);
        Menus.tap(e, Emulator.DOWN);
        e.waitUntil(() -> Garage.ints(e, "playerData")[4] == 2);
        Garage.back(e, 12);
        Garage.back(e, 8);

        // Money from the code (which saves)
        Garage.code(e, 3);
        assertEquals(10000, gameInt("money"));

        e.stop();
        // A fresh start: every value asserted below must come from the saved record.
        e.start();
        // The saved volume is loaded; the sound prompt then sets it again (Yes = 1)
        e.waitUntil(() -> state() == 4, Menus.LOADING_MS);
        // Checked before the prompt is answered, because Yes sets the volume to 1.
        assertEquals(3, gameInt("soundVolume"));
        assertFalse(e.getBoolean("GameScreen", "metricUnits"));
        assertFalse(e.getBoolean("GameScreen", "vibrationOn"));
        assertEquals(10000, gameInt("money"));
        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> state() == 6);
        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> state() == 8);

        Garage.open(e, 2);
        e.waitUntil(() -> state() == 12);
        Menus.move(e, Emulator.RIGHT, 1);
        e.waitUntil(() -> Garage.info(e, 0) != null);
        assertEquals(2, Garage.ints(e, "playerData")[4]);
        // Option index 2 and the info line in MPH show that both the fitted paint and the miles
        // setting came back.
        assertEquals(2, gameInt("optionIndex"));
        assertEquals("127 MPH", Garage.info(e, 0));
        e.failOnUncaught();
    }

    @Test
    public void hiddenCodeUnlocksAllWithoutSavingOrAddsMoneyAndSaves() throws Exception {
        Menus.toMainMenu(e);
        // 7-3-9-1-3: +10000 $, saved
        Garage.code(e, 3);
        assertEquals(10000, gameInt("money"));
        byte[] saved = Garage.record();
        // Kept to compare against later: the record holds the 10000 $ at byte 138.
        assertEquals(10000, Garage.recordInt(saved, 138));

        // 7-3-9-1-1: everything for this run
        Garage.code(e, 1);
        // Code 1 sets the bank to 10000000 and opens all 4 modes, 8 tracks, 10 cars and every part
        // bit; -1 has all 32 bits set.
        assertEquals(10000000, gameInt("money"));
        assertEquals(4, gameInt("unlockedModes"));
        assertEquals(8, gameInt("unlockedLevels"));
        assertEquals(10, gameInt("unlockedCars"));
        for (int flags : Garage.ints(e, "unlockedParts")) {
            assertEquals(-1, flags);
        }
        // ... not saved, and from now on nothing is: the code's 3 adds money but the record stays
        Garage.code(e, 3);
        assertEquals(10010000, gameInt("money"));
        // The record is still byte for byte the one saved before code 1.
        assertArrayEquals(saved, Garage.record());
        // A wrong digit of the sequence starts it again
        for (int d : new int[] {7, 3, 3, 9, 1, 3}) {
            Garage.key(e, Emulator.digit(d));
        }
        assertEquals(10010000, gameInt("money"));
        e.failOnUncaught();
    }
}
