/*
 * Plays whole races through the emulator with the Race helpers. Each test starts from the main
 * menu, checks that the car, HUD and rivals respond, drives to the end, and checks what the bank
 * and the results screen show. The ramming modes are opened with the hidden code first. The
 * roadblock test forces the heat meter up to bring a roadblock, and one test calls blendRow
 * directly on a one-colour palette.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Races driven with the keys, from the menus through the race to the results. */
public class RaceTest {
    private final Emulator e = new Emulator();

    @After
    public void stop() {
        // Race keeps these flags in static fields, so a ramming test would otherwise steer the
        // next test into the racers.
        Race.ram = false;
        Race.ramRoadblock = false;
        e.stop();
    }

    /** Checks that the race runs: the car speeds up with UP, the HUD values move. */
    private void checkRunning() {
        // The briefing has just ended, so the car must still be standing.
        assertEquals(0, Race.actor(e, "player", "speed"));
        // drive returns as soon as the speed passes 10000 and throws if 20 s pass first.
        Race.drive(e, 20000, () -> Race.actor(e, "player", "speed") > 10000);
        assertTrue("UP accelerates the car", Race.actor(e, "player", "speed") > 10000);
        int seg = Race.actor(e, "player", "segment");
        Race.drive(e, 20000, () -> Race.actor(e, "player", "segment") > seg + 10);
        assertTrue("the car moves along the track", Race.actor(e, "player", "segment") > seg + 10);
        int place = Race.gs(e, "playerPlace");
        assertTrue("a place is shown: " + place, place >= 0 && place <= 7);
        // Place 0 means the player leads, and then no rival has to be active.
        assertTrue("the rivals race", Race.actorInt(((Object[]) e.get("GameScreen", "rivalCars"))[0], "active") == 1
                || Race.actorInt(((Object[]) e.get("GameScreen", "rivalCars"))[1], "active") == 1 || place == 0);
        // HUD: the money drawn (shownRacePurse caches the last drawn purse) follows the purse, and the
        // speed digits at the bottom right are drawn (the place is checked above through playerPlace)
        e.waitUntil(() -> Race.gs(e, "shownRacePurse") == Race.gs(e, "racePurse"), 5000);
        java.awt.image.BufferedImage shot = e.screenshot();
        // Two or more distinct colours in the box at the bottom right mean something is drawn
        // there.
        assertTrue("speed digits drawn", colours(shot, 95, 150, 130, 175) >= 2);
    }

    private static int colours(java.awt.image.BufferedImage img, int x0, int y0, int x1, int y1) {
        // Counts distinct ARGB values in the half-open rectangle x0 to x1, y0 to y1.
        java.util.Set<Integer> c = new java.util.HashSet<Integer>();
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                c.add(img.getRGB(x, y));
            }
        }
        return c.size();
    }

    /** Drives to the end; returns the purse paid (the results state is checked for a won race). */
    private void finish(int mode, int bankBefore) {
        Race.drive(e);
        // States 2, 7 to 10 and 23 to 32 are where a race can end, in menus or results; raceWon
        // and the purse are read once one is reached.
        e.waitUntil(() -> Race.state(e) == 2 || Race.state(e) >= 7 && Race.state(e) <= 10 || Race.state(e) >= 23 && Race.state(e) <= 32,
                Race.LOADING_MS);
        boolean won = e.getBoolean("GameScreen", "raceWon");
        int purse = ((int[]) e.get("GameScreen", "bonusValues"))[23];
        System.out.println("mode " + mode + ": won " + won + ", place " + Race.gs(e, "playerPlace") + ", purse " + purse);
        if (won) {
            // the results recompute the total from the listed lines, which may differ from the
            // paid purse by rounding (a wreck halves the purse), hence the tolerance
            int results = Race.waitResults(e);
            // Mode 0 shows results state 24, mode 1 26, mode 2 28 and mode 3 30.
            assertEquals("results screen of mode " + mode, new int[] {24, 26, 28, 30}[mode], results);
            assertTrue("the purse goes into the bank", Math.abs(bankBefore + purse - Race.gs(e, "money")) <= 5);
        } else {
            // A lost race goes back to a menu state without a results screen.
            e.waitUntil(() -> Race.state(e) >= 7 && Race.state(e) <= 10, Race.LOADING_MS);
            assertEquals("a lost race pays nothing", bankBefore, Race.gs(e, "money"));
        }
    }

    @Test
    public void quickRaceRunsWithARandomUnlockedCarAndTrack() {
        Menus.toMainMenu(e);
        int tracks = Race.gs(e, "unlockedLevels");
        // The bank before the race; finish compares the bank afterwards with this plus the purse.
        int bank = Race.gs(e, "money");
        Race.quickRace(e);
        int[] setup = (int[]) e.get("GameScreen", "playerData");
        assertEquals("quick race is mode 0", 0, setup[2]);
        assertTrue("an unlocked track: " + setup[1], setup[1] >= 0 && setup[1] < tracks);
        assertTrue("an unlocked car: " + setup[0], setup[0] >= 0 && setup[0] < Race.gs(e, "unlockedCars"));
        checkRunning();
        finish(0, bank);
    }

    /** The heat brings the roadblock: hit at speed it wrecks the car, repairs take half the purse, the race goes on. */
    @Test
    public void roadblockCrashRunsTheCrashSequenceAndTheRaceGoesOn() {
        Menus.toMainMenu(e);
        Race.modeRace(e, 0);
        Race.drive(e, 20000, () -> Race.actor(e, "player", "speed") > 10000);
        // Clears earlier vibrations so the 1500 ms crash vibration is looked for from this point
        // only.
        e.clearVibrations();
        // the car steers into the roadblock; a racer or traffic in the way can still slow it or push
        // it off the line: then the heat brings the next one
        Race.ramRoadblock = true;
        // Up to three tries: each sets heatMeter to 430 between frames to bring a roadblock, then
        // drives for up to 10 s until the car is wrecked (state 9).
        for (int i = 0; i < 3 && Race.actor(e, "player", "state") != 9; i++) {
            Garage.betweenFrames(e, () -> Garage.set(e, "heatMeter", 430));
            try {
                Race.drive(e, 10000, () -> Race.actor(e, "player", "state") == 9);
            } catch (AssertionError missed) {
                // checked below
            }
        }
        assertEquals("wrecked", 9, Race.actor(e, "player", "state"));
        assertTrue("the crash shakes the phone: " + e.vibrations(), e.vibrations().contains(1500));
        int purse = Race.gs(e, "racePurse");
        e.waitUntil(() -> !e.getBoolean("GameScreen", "crashSequenceActive"), 10000);
        // Integer half: a purse of 4999 becomes 2499.
        assertEquals("repairs take half the purse", purse / 2, Race.gs(e, "racePurse"));
        assertEquals("back in the race", 44, Race.state(e));
        Race.press(e, Emulator.UP);
        // The car can drive again: the speed climbs past 2560 with UP held.
        e.waitUntil(() -> Race.actor(e, "player", "speed") > 2560, 10000);
        e.release(Emulator.UP);
    }

    /** Road strips are scaled from the road row, neighbouring pixels blended channel by channel. */
    @Test
    public void roadRowScalingKeepsABrightRedKerbRed() {
        e.start();
        // With a single palette entry every neighbour has the same colour, so a blend done channel
        // by channel must give it back unchanged for all 96 pixels.
        int kerb = 0xFFC82828;
        int[] palette = {kerb};
        byte[] row = new byte[770 + 128];
        row[0] = (byte) 128;
        row[1] = 1;
        // Room for two rows of 96; only the first 96 are checked.
        int[] colors = new int[2 * 96];
        Garage.call(e, "blendRow", new Class<?>[] {int[].class, int[].class, byte[].class, int.class, int.class, int.class},
                colors, palette, row, 0, 96, 0);
        for (int x = 0; x < 96; x++) {
            assertEquals("pixel " + x, kerb, colors[x]);
        }
    }

    @Test
    public void mode0Race() {
        Menus.toMainMenu(e);
        Race.modeRace(e, 0);
        checkRunning();
        // A fresh start has no money, so the bank before the race is 0.
        finish(0, 0);
    }

    @Test
    public void mode1PrizeRace() {
        Menus.toMainMenu(e);
        Race.modeRace(e, 1);
        assertEquals("prize tier 0", 0, ((int[]) e.get("GameScreen", "playerData"))[3]);
        checkRunning();
        finish(1, 0);
    }

    @Test
    public void mode2HitChallenge() {
        rammingRace(2);
    }

    @Test
    public void mode3Pursuit() {
        rammingRace(3);
    }

    /** Modes 2 and 3, opened with the hidden code, driven into the racers to the end. */
    private void rammingRace(int mode) {
        Menus.toMainMenu(e);
        Race.unlockAll(e);
        int bank = Race.gs(e, "money");
        Race.modeRace(e, mode);
        checkRunning();
        // Ramming starts only after checkRunning, so those checks run while the car still steers
        // around the rivals.
        Race.ram = true;
        finish(mode, bank);
    }
}
