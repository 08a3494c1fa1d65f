/*
 * Shared steps that bring the game from the main menu into a running race and drive it with
 * simulated keys. modeRace and quickRace walk the menus by screen state and end in startRace,
 * which waits through loading to the briefing and starts the countdown. drive then loops every 40
 * ms, rereading GameScreen actors through reflection and calling steer, until the state leaves the
 * race states. Steering state lives in static fields (held keys, nitro time, the two ram flags),
 * so drive resets keys and nitro time at its start and the tests clear the ram flags afterwards.
 */
import java.lang.reflect.Field;

/** Steps shared by the race tests: starting races from the menus and driving them with the keys. */
final class Race {

    /** Race loading runs 24 stages, two of them once per SPRITE.pak block (about 25 s). */
    static final long LOADING_MS = 60000;
    /** Longest time a race may take when driven at full speed. */
    static final long RACE_MS = 400000;

    private Race() {
    }

    static int state(Emulator e) {
        return Menus.state(e);
    }

    static int gs(Emulator e, String field) {
        return e.getInt("GameScreen", field);
    }

    /** An int field of a GameScreen Actor (e.g. player), read through reflection. */
    static int actor(Emulator e, String actorField, String field) {
        return actorInt(e.get("GameScreen", actorField), field);
    }

    /**
     * Reads a field declared on the actor's own class; a boolean comes back as 1 or 0 so callers
     * compare every field as an int. Any failure, including a null actor once a race has ended,
     * surfaces as IllegalStateException naming the field.
     */
    static int actorInt(Object actor, String field) {
        try {
            Field f = actor.getClass().getDeclaredField(field);
            f.setAccessible(true);
            Object v = f.get(actor);
            return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
        } catch (Exception ex) {
            throw new IllegalStateException(field, ex);
        }
    }

    /** Waits for the loading (41, 42) to reach the briefing (45). */
    static void waitBriefing(Emulator e) {
        // The first, short wait fails fast if loading never begins; the second allows the full
        // loading time.
        e.waitUntil(() -> state(e) == 41 || state(e) == 42 || state(e) == 45, 10000);
        e.waitUntil(() -> state(e) == 45, LOADING_MS);
    }

    /** In the briefing: a key starts the countdown; returns once the race runs (44). */
    static void startRace(Emulator e) {
        waitBriefing(e);
        e.sleep(300);
        Menus.tap(e, Emulator.FIRE);
        e.waitUntil(() -> state(e) == 44, 15000);
    }

    /**
     * Presses key once the game has seen it go up: a release and a press that reach the game
     * within one frame count as a tap only, and the key would not stay down.
     */
    static void press(Emulator e, int key) {
        // The inputMask bit for the key: UP 1, LEFT 4, RIGHT 8, any other key (FIRE) 16.
        int bit = key == Emulator.UP ? 1 : key == Emulator.LEFT ? 4 : key == Emulator.RIGHT ? 8 : 16;
        e.waitUntil(() -> (gs(e, "inputMask") & bit) == 0);
        e.press(key);
    }

    /**
     * Which steering keys are held now; hold compares against these so a key is pressed or
     * released only when the wish changes.
     */
    private static boolean left, right;
    /** Steer into the racers instead of around them (hit challenge, pursuit). */
    static boolean ram;
    /** Steer into the roadblock instead of around it. */
    static boolean ramRoadblock;

    private static void hold(Emulator e, boolean wantLeft, boolean wantRight) {
        if (left != wantLeft) {
            if (wantLeft) press(e, Emulator.LEFT); else e.release(Emulator.LEFT);
            left = wantLeft;
        }
        if (right != wantRight) {
            if (wantRight) press(e, Emulator.RIGHT); else e.release(Emulator.RIGHT);
            right = wantRight;
        }
    }

    /**
     * Drives with the keys: holds UP, steers with LEFT/RIGHT towards a line near the road centre
     * and out of the way of traffic just ahead. Returns when the race has ended (state 43, 2 or
     * any menu state), or when stop says so.
     */
    static void drive(Emulator e, long timeoutMs, java.util.function.BooleanSupplier stop) {
        // Resets the static steering state, which would otherwise carry over from an earlier drive
        // and leave hold believing a key is still down.
        left = right = false;
        nextNitro = 0;
        press(e, Emulator.UP);
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                int s = state(e);
                // 44 to 47 are the race states, 45 the briefing; any other state means the race is
                // over.
                if (s != 44 && s != 45 && s != 46 && s != 47) {
                    return;
                }
                if (stop != null && stop.getAsBoolean()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("race still running after " + timeoutMs + " ms, state " + s
                            + ", lap " + gs(e, "currentLap") + ", segment " + actor(e, "player", "segment"));
                }
                try {
                    steer(e);
                } catch (RuntimeException ex) {
                    // the race ended between the state check and the reads: checked again above
                }
                e.sleep(40);
            }
        } finally {
            // Releases every key however the loop ended, the timeout error included, so the next
            // drive or menu tap starts with no key down.
            hold(e, false, false);
            e.release(Emulator.UP);
        }
    }

    static void drive(Emulator e) {
        drive(e, RACE_MS, null);
    }

    private static void steer(Emulator e) {
        Object p = e.get("GameScreen", "player");
        int px = actorInt(p, "x");
        int pseg = actorInt(p, "segment");
        int poff = actorInt(p, "offset");
        int w = gs(e, "roadHalfWidth");
        int width = gs(e, "segmentCount");
        int target = 0;
        int nearest = Integer.MAX_VALUE;
        Object[] traffic = (Object[]) e.get("GameScreen", "trafficCars");
        Object[] racers = (Object[]) e.get("GameScreen", "rivalCars");
        Object[] others = {e.get("GameScreen", "roadblock"), e.get("GameScreen", "chaseCar")};
        // Scans every active actor: traffic, rivals, the roadblock and the chase car. The nearest
        // one ahead and near the player's line decides the target x.
        for (Object[] group : new Object[][] {traffic, racers, others}) {
            for (Object a : group) {
                if (a == null || actorInt(a, "active") == 0) continue;
                int ds = actorInt(a, "segment") - pseg;
                // Wraps the segment difference around the loop: with 200 segments, the player at
                // 198 and an actor at 3 give 3 - 198 = -195, then +200 = 5 segments ahead.
                if (ds < -width / 2) ds += width;
                if (ds > width / 2) ds -= width;
                // Distance as ds × 1000 plus the offset difference: 5 segments with offsets 700
                // for the actor and 200 for the player give 5000 + 700 - 200 = 5500.
                int d = ds * 1000 + actorInt(a, "offset") - poff;
                int ax = actorInt(a, "x");
                // The ternary binds looser than &&, so rivals follow ram and the others follow
                // ramRoadblock, only for the roadblock. A ram target wins outright: nearest = -1
                // blocks every later avoidance target.
                if ((group == racers ? ram : ramRoadblock && a == others[0]) && d > -2000 && d < 9000) {
                    nearest = -1;
                    target = ax;
                    break;
                }
                // Avoids only actors from 600 behind to 6000 ahead, closer than any found so far,
                // and less than a half width from the player's x.
                if (d > -600 && d < 6000 && d < nearest && nearest >= 0 && Math.abs(ax - px) < w) {
                    // pass it on the side with more room
                    nearest = d;
                    // Side trace with w 100: an actor at x 30 gives target -70; the clamp to ±90
                    // makes an actor at -95 give 5.
                    target = ax > 0 ? ax - w : ax + w;
                    target = Math.max(-w * 9 / 10, Math.min(w * 9 / 10, target));
                }
            }
        }
        // A dead zone of a tenth of the half width stops the car weaving: no steering key is held
        // while px is that close to the target.
        int dead = w / 10;
        hold(e, px > target + dead, px < target - dead);
        // nitro whenever a charge is left and none burns
        if (actorInt(p, "state") != 9 && gs(e, "nitroCharges") > 0 && gs(e, "nitroTimer") <= 0
                && System.currentTimeMillis() > nextNitro) {
            // Reached only when the car is not wrecked (state 9) and no charge burns; nextNitro
            // keeps presses at least a second apart.
            press(e, Emulator.FIRE);
            e.sleep(150);
            e.release(Emulator.FIRE);
            nextNitro = System.currentTimeMillis() + 1000;
        }
    }

    private static long nextNitro;

    /** On the main menu: the hidden code 7 3 9 1 then 1 unlocks every mode, track and car. */
    static void unlockAll(Emulator e) {
        for (int d : new int[] {7, 3, 9, 1, 1}) {
            Menus.tap(e, Emulator.digit(d));
        }
        // Returns only once all four modes show as open.
        e.waitUntil(() -> gs(e, "unlockedModes") == 4);
    }

    /** From the main menu (row 0): mode menu, mode row, and what the mode asks, up to the running race. */
    static void modeRace(Emulator e, int mode) {
        Menus.choose(e, 1);
        e.waitUntil(() -> state(e) == 10);
        // Steps the cursor one row at a time down to the mode's row.
        for (int r = 1; r <= mode; r++) {
            Menus.move(e, Emulator.DOWN, r);
        }
        Menus.tap(e, Emulator.FIRE);
        // Modes 0 and 2 ask for a track and mode 1 for a prize tier; mode 3 asks for neither, nor
        // for a car.
        if (mode == 0 || mode == 2) {
            e.waitUntil(() -> state(e) == 18);
            Menus.tap(e, Emulator.FIRE); // track 0
        } else if (mode == 1) {
            e.waitUntil(() -> state(e) == 20);
            Menus.tap(e, Emulator.FIRE); // prize tier 0
        }
        if (mode != 3) {
            e.waitUntil(() -> state(e) == 12);
            Menus.tap(e, Emulator.FIRE); // car
            e.waitUntil(() -> state(e) == 14);
            Menus.move(e, Emulator.DOWN, 1); // "Race"
            Menus.tap(e, Emulator.FIRE);
        }
        startRace(e);
        // Guards against a menu step landing on the wrong row: the race must run in the mode asked
        // for.
        if (((int[]) e.get("GameScreen", "playerData"))[2] != mode) {
            throw new AssertionError("race started in mode " + ((int[]) e.get("GameScreen", "playerData"))[2]);
        }
    }

    /** From the main menu (row 0): quick race, up to the running race. */
    static void quickRace(Emulator e) {
        Menus.tap(e, Emulator.FIRE);
        startRace(e);
    }

    /** Waits for the results (23-30) after a won race; returns the results draw state. */
    static int waitResults(Emulator e) {
        // The even states 24 to 30 are the results screens, one per mode; RaceTest expects mode m
        // at 24 + 2m.
        e.waitUntil(() -> state(e) >= 23 && state(e) <= 30 && state(e) % 2 == 0, LOADING_MS);
        return state(e);
    }
}
