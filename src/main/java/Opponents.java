/**
 * The racer table, one row per rival of the track in race order (row 0 in front). loadTrack fills
 * it with rivalCount rows plus two zero rows. Columns:
 * [0] cruising speed, a fraction /256 of the rival car's top speed;
 * [1] read from TRACK.pak, not used;
 * [2] head start at the race start, in units (the file gives segments);
 * [3] strength in percent: damage taken is divided by it;
 * [4] health, > 0 while the rival is in the race; [5] its starting value;
 * [6] place, written by updateGame; -1 = not racing, -2 = passed by the player for good.
 * Only two rows at a time are on the road (Actor.racerIndex); the others drive here, as a
 * distance, until the player comes near them.
 */
public class Opponents {
    /**
     * Null when no track table is loaded; reset then clears distance too, and update returns at
     * once.
     */
    public static int[][] stats;
    /** Units each row has travelled since the race start, on the same scale as Actor.distance. */
    public static int[] distance;

    /** Race start: the rows line up ahead of the player, row 0 furthest, at least 1500 apart. */
    public static final void reset() {
        // With no table there is nothing to line up, and clearing distance makes update's guard
        // return as well.
        if (stats == null) {
            distance = null;
            return;
        }
        distance = new int[stats.length];
        // Rows are walked from the back (rivalCount - 1) to row 0, so each row lands further ahead
        // than the one behind it.
        int gap = 0;
        for (int i = GameScreen.rivalCount - 1; i >= 0; i--) {
            if (GameScreen.playerData[2] == 1) {
                // Mode 1 races only the rival that updateGameTimers starts in row 0.
                stats[i][4] = 0;
            }
            // Each row starts at least 1500 beyond the row behind it, or at its own head start if
            // that is larger, and the larger value carries on to the rows in front. Example: head
            // starts 0, 4000, 0 for rows 2, 1, 0 give distances 1500, 4000 and 5500.
            gap += 1500;
            if (stats[i][2] > gap) {
                gap = stats[i][2];
            }
            distance[i] = gap;
        }
    }

    /**
     * Drives the rows that are not on the road, keeps them in table order, marks rows the player
     * has passed out of sight, and puts the next rows on the road as they come into view.
     */
    public static final void update(int dt) {
        if (stats == null || distance == null) {
            return;
        }
        Actor p = GameScreen.player;
        Actor[] racers = GameScreen.rivalCars;
        int count = GameScreen.rivalCount;
        // First pass, front to back: each racing row either copies its on-road car's distance or
        // is moved forward as a number.
        for (int i = 0; i < count && i < distance.length; i++) {
            // Rows out of the race or already passed are skipped and keep their distance.
            if (stats[i][4] <= 0 || stats[i][6] == -2) {
                continue;
            }
            Actor a = null;
            // Finds the active car slot driving this row, if any.
            for (int k = 0; k < racers.length; k++) {
                if (racers[k].active && racers[k].racerIndex == i) {
                    a = racers[k];
                }
            }
            // A row on the road follows its Actor's own movement, so the off-road estimate below
            // is not applied to it.
            if (a != null) {
                distance[i] = a.distance;
                continue;
            }
            // Off-road speed is racers[0]'s top speed scaled by column 0 (/256), or by 200 when
            // the column is unset. Example: top speed 2560, factor 128 and dt 100 add
            // (2560*128>>8)*100/2560 = 1280*100/2560 = 50 units.
            int factor = stats[i][0] > 0 ? stats[i][0] : 200;
            distance[i] += (racers[0].topSpeed() * factor >> 8) * dt / 2560;
            // A row never overtakes the racing row in front of it.
            for (int j = i - 1; j >= 0; j--) {
                // Only the nearest racing row ahead counts: the distance is clamped to at most 400
                // behind it, and break stops the search there.
                if (stats[j][4] > 0 && stats[j][6] != -2) {
                    if (distance[i] > distance[j] - 400) {
                        distance[i] = distance[j] - 400;
                    }
                    break;
                }
            }
            // Once behind the player, an off-road row is marked -2, and from then on both loops of
            // update skip it.
            if (distance[i] < p.distance) {
                stats[i][6] = -2;
            }
        }
        // The rows nearest the player (the last ones still ahead) come onto the road first.
        for (int i = count - 1; i >= 0 && i < distance.length; i--) {
            // gap is how far the row is ahead of the player; only rows that are racing, not
            // passed, not on the road and less than Actor.VIEW ahead are spawned.
            int gap = distance[i] - p.distance;
            if (stats[i][4] <= 0 || stats[i][6] == -2 || gap >= Actor.VIEW || onRoad(i)) {
                continue;
            }
            // The row takes the first inactive car slot; when every slot is busy it stays off the
            // road and is tried again on the next update.
            for (int k = 0; k < racers.length; k++) {
                if (!racers[k].active) {
                    racers[k].spawnRacer(i, gap);
                    break;
                }
            }
        }
    }

    /**
     * True when an active car slot drives this row; it is the same search that update makes for
     * each of its rows.
     */
    static final boolean onRoad(int row) {
        Actor[] racers = GameScreen.rivalCars;
        for (int k = 0; k < racers.length; k++) {
            if (racers[k].active && racers[k].racerIndex == row) {
                return true;
            }
        }
        return false;
    }
}
