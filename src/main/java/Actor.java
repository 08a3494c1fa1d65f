/**
 * One car or object on the track. The kind is the constructor's first argument and the draw code
 * of updateFrame: 0 the player, 1 a rival racer (GameScreen.rivalCars), 2 traffic
 * (GameScreen.trafficCars), 3 the chase car, 4 a roadside object (GameScreen.roadsideObjects), 5 the
 * helicopter (GameScreen.helicopter) and 6 the roadblock (GameScreen.roadblock).
 *
 * A position is a segment index (0..segmentCount-1, wrapping), an offset of 0..999 units inside the
 * segment (1000 units = 1 segment = 10 m) and a lateral x from the road centre in the same units
 * as roadHalfWidth. Speeds are in 1/256 m/s: 2560 is 36 km/h, and a speed of 2560 covers one segment
 * per second.
 */
public class Actor {
    /** Closing speed (100 km/h) above which a contact wrecks the player. */
    static final int WRECK_SPEED = 7111;
    /** Distance ahead at which traffic, racers and the roadblock appear: the far end of the drawn road. */
    static final int VIEW = 7000;

    /**
     * Chooses the code paths: kind 0 steers from the keys in steerPlayer and every other kind uses
     * steerAI; kind 1 keeps its health in the racer table; kind 2 collides with a fixed weight of
     * 150; kind 4 takes its size from its frame and object scale.
     */
    public int kind;
    /** Row of the racer table (Opponents.stats) this racer drives, -1 = none. */
    public int racerIndex = -1;
    /** On the track: updated, drawn and collided with. */
    public boolean active;
    /**
     * Changed only by travel and the two setPosition methods, and both keep it in
     * 0..segmentCount-1.
     */
    public int segment;
    /**
     * travel turns every overflow or underflow of 1000 into a step of one segment, so the value
     * stays in 0..999 between calls.
     */
    public int offset;
    /**
     * The player is clamped to 1.25 times roadHalfWidth; with |x| above roadHalfWidth offRoad() is
     * true.
     */
    public int x;
    /**
     * Negative for oncoming traffic, which makes travel move the car backwards along the track.
     */
    public int speed;
    /** Nitro stage 0..2, the index of the nitro camera presets. */
    public int nitroStage;
    /** Speed change since the previous frame; the HUD redraws the speed while it is not 0. */
    public int speedChange;
    /** Closing speed of the last contact. */
    public int impactSpeed;
    /** Car data from loadCar: [0] braking, [1] acceleration, [2..4] extra acceleration below speedLimits[2..4]. */
    public int[] accelRates;
    /** Car data from loadCar, speeds: [0] off-road top speed, [1] top speed, [2..4] acceleration bands. */
    public int[] speedLimits;
    /** Car data: [0] off-road drag, [2] steering rate, [3] grip, [4] weight, [5] width, [6] length. */
    public short[] stats;
    /** Number of paints of the car (CAR.pak colour count). */
    public byte paintCount;
    /** Set by loadCar for cars 2 and 7. */
    public boolean flagged;
    /** 0 normal; racers: 1 duel, 2 recovering, 3 starting, 4 wrecked; player: 9 crashed. */
    public int state;
    /**
     * Milliseconds added on each helicopter update while it is out.
     */
    public int phase;
    /** Racer recovery/start timer in ms. */
    public int waitTimer;
    /** Per-actor ms timer: roadside objects since spawn, the player's speed bonus, the chase car's arrest. */
    public int timer;
    /** Roadside object: ms flown after a hit. */
    public int flightTime;
    /** Roadside object: flight direction; traffic: which side of the player it was last frame. */
    public int sideOfPlayer;
    /** Roadside object category (TRACK.pak detail kind 0..4). */
    public int objectKind;
    /** Roadside object: the segment it was read from. */
    public int originSegment;
    /**
     * Sprite drawers; the player uses 0 for the body, 1 for off-road dust and 2 and 4 for the
     * nitro flames. drawDrawer skips a missing slot or a slot with no sprite.
     */
    public SpriteDrawer[] slots;

    /** Health of the chase car; 1 for the objects that cannot be knocked out. */
    public int health = 1;
    /** Units travelled since the race start; keeps the race order of racers across laps. */
    public int distance;
    /** Sub-unit rest of the last movement step, in units * 2560. */
    public int carry;
    /**
     * Lateral position that steerAI moves x towards, at the car's steering rate.
     */
    public int targetX;
    /**
     * Lane index used with laneX, or -1 when there is none.
     */
    public int lane;
    /** -1 left, 0 straight, 1 right. */
    public int steerDir;
    /** ms left before another contact counts. */
    public int contactTimer;
    /** Pre-rendered frame slot (prerenderedPixels) chosen by setFrameSlot. */
    public int frameSlot;
    /**
     * Speed at the end of the previous update, kept so that speedChange can be worked out.
     */
    public int lastSpeed;
    /**
     * Last animation set on each drawer, so setAnimation is called only when the animation
     * changes.
     */
    public int[] slotAnims;

    /**
     * stats is not allocated here and stays null until it is assigned, so stat() returns its
     * defaults until then.
     */
    public Actor(int kind, int drawerCount) {
        this.kind = kind;
        accelRates = new int[5];
        speedLimits = new int[5];
        slots = new SpriteDrawer[drawerCount];
        slotAnims = new int[drawerCount];
        for (int i = 0; i < drawerCount; i++) {
            slots[i] = new SpriteDrawer();
            // -1 matches no animation, so the first drawDrawer call on each slot always sets one.
            slotAnims[i] = -1;
        }
    }

    // ------------------------------------------------------------------ race set-up and spawning

    /** Sets up the race start: the player on the grid, the first rivals from the table, the rest off. */
    public static final void reset() {
        // The two-argument setPosition also moves the player to a lane and clears all traffic with
        // a 2000 ms wait. The traffic loop below raises that wait to 3000.
        Actor p = GameScreen.player;
        p.setPosition(1, 0);
        p.distance = 0;
        p.nitroStage = 0;
        p.timer = 0;
        p.speedChange = 0;
        p.lastSpeed = 0;
        p.active = true;
        // Rival-contact time starts at zero on each race.
        GameScreen.timeSinceRivalContact = 0;
        for (int i = 0; i < GameScreen.rivalCars.length; i++) {
            Actor a = GameScreen.rivalCars[i];
            a.active = false;
            a.racerIndex = -1;
            a.state = 0;
        }
        for (int i = 0; i < GameScreen.trafficCars.length; i++) {
            GameScreen.trafficCars[i].active = false;
            GameScreen.trafficCars[i].waitTimer = 3000;
        }
        for (int i = 0; i < GameScreen.roadsideObjects.length; i++) {
            GameScreen.roadsideObjects[i].active = false;
        }
        GameScreen.chaseCar.active = false;
        GameScreen.helicopter.active = false;
        GameScreen.roadblock.active = false;
        // The table is reset and updated once with no elapsed time. The loop after it zeroes every
        // rival's speed, whatever that update set.
        Opponents.reset();
        Opponents.update(0);
        // the grid: everybody starts standing
        for (int i = 0; i < GameScreen.rivalCars.length; i++) {
            GameScreen.rivalCars[i].speed = 0;
        }
    }

    /** Starts the chase car three segments behind the player; nothing if it is already out. */
    public static final void spawnChaseCar() {
        // The roadblock and helicopter spawners follow the same pattern: nothing happens if the
        // actor is already out or the player has finished.
        Actor e = GameScreen.chaseCar;
        Actor p = GameScreen.player;
        if (e.active || GameScreen.currentLap > GameScreen.totalLaps) {
            return;
        }
        // -3000 units is three segments behind the player, wrapped at the lap end by setPosition.
        e.setPosition(p.segment, p.offset, -3000);
        // Always 200 units to the centre side of the player: with p.x = 500 it starts at 300, and
        // with p.x = 0 or below it starts at p.x + 200.
        e.x = e.targetX = p.x > 0 ? p.x - 200 : p.x + 200;
        // Starting at the player's speed keeps the gap from opening at once.
        e.speed = p.speed;
        // getHealth reads this field for kind 3. interact lowers it through damage, and
        // updateChase wrecks the car at 0.
        e.health = 100;
        e.state = 0;
        e.timer = 0;
        e.contactTimer = 0;
        e.active = true;
    }

    /** Starts the helicopter ahead of the player for 20 s; nothing if it is already out. */
    public static final void spawnHelicopter() {
        Actor b = GameScreen.helicopter;
        Actor p = GameScreen.player;
        if (b.active || GameScreen.currentLap > GameScreen.totalLaps) {
            return;
        }
        // 2500 units is two and a half segments ahead. updateHelicopter places it there again on
        // every update.
        b.setPosition(p.segment, p.offset, 2500);
        b.x = p.x;
        // Counted down by updateHelicopter; the helicopter leaves when the timer reaches 0.
        b.timer = 20000;
        b.active = true;
    }

    /** Puts the roadblock across the player's line at the far end of the road; nothing if it is out. */
    public static final void spawnHazard() {
        Actor h = GameScreen.roadblock;
        Actor p = GameScreen.player;
        if (h.active || GameScreen.currentLap > GameScreen.totalLaps) {
            return;
        }
        // VIEW puts it at the far end of the drawn road. Its lateral position is the player's line
        // kept on the road surface.
        h.setPosition(p.segment, p.offset, VIEW);
        h.x = clamp(p.x, GameScreen.roadHalfWidth);
        h.speed = 0;
        h.state = 0;
        h.active = true;
    }

    /** Makes an actor whose fields were filled by the caller live (the mode-1 rival). */
    public final void activate() {
        // x, segment and speed come from the caller. Only targetX is set here, so steerAI slides
        // the car across to its lane.
        active = true;
        carry = 0;
        contactTimer = 0;
        steerDir = 0;
        // Gives 1500 ms of waitTimer. updateRacer ends a recover (2) or start (3) state when this
        // runs out.
        waitTimer = 1500;
        lane = freeLane(-1);
        targetX = laneX(lane);
    }

    /** A racer bound to a table row, placed ahead of the player. */
    final void spawnRacer(int row, int ahead) {
        // The three-argument setPosition also sets distance to the player's distance plus the gap,
        // so the race order stays right.
        Actor p = GameScreen.player;
        racerIndex = row;
        setPosition(p.segment, p.offset, ahead);
        lane = freeLane(-1);
        x = targetX = laneX(lane);
        // That setPosition leaves speed and state alone, so they are set here; the racer enters
        // the road already at its cruising speed.
        speed = rowSpeed();
        state = 0;
        waitTimer = 0;
        carry = 0;
        contactTimer = 0;
        active = true;
    }

    // ------------------------------------------------------------------ per-frame updates

    public final void updatePlayer(int dt) {
        // Stops counting once the value reaches 100000, so the sum cannot grow without limit.
        if (GameScreen.timeSinceRivalContact < 100000) {
            GameScreen.timeSinceRivalContact += dt;
        }
        if (contactTimer > 0) {
            contactTimer -= dt;
        }
        // Once finished, the car keeps braking to 0 and rolling here, and no more score events are
        // raised.
        if (GameScreen.currentLap > GameScreen.totalLaps) {
            // After the finish steer and move are no longer called: the car rolls out and stops.
            steerDir = 0;
            approach(0, true, dt);
            travel(dt);
            speedChange = speed - lastSpeed;
            lastSpeed = speed;
        } else if (dt > 0 && !GameScreen.crashSequenceActive && state != 9 && GameScreen.screenState == 44) {
            if (GameScreen.nitroTimer > 0) {
                // Raised every frame while nitro burns: event 2 at stage 2, event 1 below it.
                GameScreen.applyEvent(nitroStage >= 2 ? 2 : 1);
            }
            if (offRoad()) {
                GameScreen.applyEvent(5);
            } else if (inOncomingLane()) {
                GameScreen.applyEvent(4);
            }
            // 14222 is 200 km/h (14222 / 2560 * 36). Event 6 fires once per full second above it;
            // the leftover ms carry over, and any drop to this speed or below starts the count
            // again.
            if (speed > 14222) {
                timer += dt;
                if (timer >= 1000) {
                    timer -= 1000;
                    GameScreen.applyEvent(6);
                }
            } else {
                timer = 0;
            }
            // The table moves on only during racing frames.
            Opponents.update(dt);
        }
    }

    /** Traffic: spawns ahead in a traffic lane after a random wait, and leaves once passed. */
    public final void updateTraffic(int dt) {
        // An active car only checks whether it has left the view. A new car is spawned only from
        // an inactive one.
        if (contactTimer > 0) {
            contactTimer -= dt;
        }
        Actor p = GameScreen.player;
        if (active) {
            int d = distanceBetween(p, this);
            // Leaves when more than 2000 units behind or more than 16000 (VIEW + 9000) ahead.
            if (d < -2000 || d > VIEW + 9000) {
                active = false;
            }
            return;
        }
        if (dt <= 0 || GameScreen.crashSequenceActive || GameScreen.screenState != 44
                || GameScreen.currentLap > GameScreen.totalLaps) {
            return;
        }
        // A spawn needs the wait to run out; the first spawn of a race waits the 3000 ms set by
        // reset.
        waitTimer -= dt;
        if (waitTimer > 0) {
            return;
        }
        // The next wait is drawn now, so a failed lane search below also waits before trying
        // again.
        waitTimer = GameScreen.randomRange(1500, 5000);
        int count = GameScreen.laneCount;
        // The scan starts at a random lane and checks each lane once, cyclically. With 4 lanes and
        // start 2 it checks 2, 3, 0, 1 and takes the first lane with its bit set in laneMask.
        int start = count > 0 ? GameScreen.randomRange(0, count) : 0;
        lane = -1;
        for (int i = 0; i < count; i++) {
            int l = (start + i) % count;
            if ((GameScreen.laneMask >> l & 1) != 0) {
                lane = l;
                break;
            }
        }
        // No lane carries traffic, so nothing spawns this time.
        if (lane < 0) {
            return;
        }
        setPosition(p.segment, p.offset, VIEW);
        x = laneX(lane);
        // Lanes marked in forwardLaneMask run with the player (rear lights); the others come towards it.
        state = (GameScreen.forwardLaneMask >> lane & 1) != 0 ? 0 : 1;
        // 4267..6400 is 60..90 km/h. Oncoming cars get the negative of that speed.
        speed = GameScreen.randomRange(4267, 6400);
        if (state == 1) {
            speed = -speed;
        }
        // It spawns ahead of the player (d >= 0), which matches the side that the near-miss test
        // in interact expects.
        sideOfPlayer = 1;
        contactTimer = 0;
        active = true;
    }

    /** Racer: timers, states, hand-over between the road and the table, and driving while far ahead. */
    public final void updateRacer(int dt) {
        if (!active) {
            return;
        }
        if (contactTimer > 0) {
            contactTimer -= dt;
        }
        // States 2 (recovering) and 3 (starting) end when the timer runs out. Other states ignore
        // it.
        if (waitTimer > 0) {
            waitTimer -= dt;
            if (waitTimer <= 0 && (state == 2 || state == 3)) {
                state = 0;
            }
        }
        // A knocked-out racer is marked wrecked on every update, whatever state it was in.
        if (getHealth() <= 0) {
            state = 4;
        }
        Actor p = GameScreen.player;
        int d = distanceBetween(p, this);
        // More than 9000 units behind. A racer still alive has column 6 of its row set to -2
        // before the road slot is freed.
        if (d < -9000) {
            // Left behind out of sight: the player has passed this rival for good.
            if (racerIndex >= 0 && getHealth() > 0) {
                Opponents.stats[racerIndex][6] = -2;
            }
            active = false;
            racerIndex = -1;
            return;
        }
        // More than 14000 ahead and not wrecked. In mode 1 (playerData[2] == 1) the racer is never
        // handed back this way.
        if (d > VIEW * 2 && state != 4 && GameScreen.playerData[2] != 1) {
            // Gone ahead out of sight: the row goes on in the table.
            if (racerIndex >= 0) {
                Opponents.distance[racerIndex] = distance;
            }
            active = false;
            racerIndex = -1;
            return;
        }
        // A wrecked racer always brakes towards 0.
        if (state == 4) {
            approach(0, true, dt);
        }
        // updateGame drives racers only up to two segments ahead of the player (the same test).
        if (segment - p.segment >= 3) {
            if (state != 4) {
                approach(rowSpeed(), false, dt);
            }
            travel(dt);
        }
    }

    /** Chase car: wreck roll-out, giving up, and the arrest of a slow player. */
    public final void updateChase(int dt) {
        if (!active) {
            return;
        }
        if (contactTimer > 0) {
            contactTimer -= dt;
        }
        Actor p = GameScreen.player;
        int d = distanceBetween(p, this);
        // A knocked-out chase car brakes to a stop and is removed once more than 2000 ahead or
        // 3000 behind.
        if (health <= 0) {
            state = 4;
            approach(0, true, dt);
            if (d > 2000 || d < -3000) {
                active = false;
            }
            return;
        }
        // Gives up more than 12000 behind or more than 14000 ahead.
        if (d < -12000 || d > VIEW * 2) {
            active = false;
            return;
        }
        // Alongside a player slower than 36 km/h for 2 s: arrested.
        if (dt > 0 && p.state != 9 && !GameScreen.crashSequenceActive && abs(d) < length(p) + 300
                && abs(x - p.x) < width(p) + 150 && p.speed < 2560) {
            timer += dt;
            if (timer > 2000) {
                timer = 0;
                p.crash((byte) 1);
            }
        } else {
            timer = 0;
        }
    }

    /** Helicopter: hovers ahead of the player until its time runs out. */
    public final void updateHelicopter(int dt) {
        if (!active) {
            return;
        }
        Actor p = GameScreen.player;
        // Each update decreases the timer by dt, and the helicopter also leaves as soon as the
        // player finishes.
        timer -= dt;
        if (timer <= 0 || GameScreen.currentLap > GameScreen.totalLaps) {
            active = false;
            return;
        }
        setPosition(p.segment, p.offset, 2500);
        // Closes the lateral gap by dt/1000 of it per update: with a 400-unit gap and dt 50 it
        // moves 20 units. The division truncates, so a gap below 1000/dt units does not close.
        x += (p.x - x) * dt / 1000;
        phase += dt;
    }

    /** Roadblock: waits on the road, stops the player on contact, and goes once passed. */
    public final void updateRoadblock(int dt) {
        if (!active) {
            return;
        }
        Actor p = GameScreen.player;
        // Goes once more than 1500 behind or more than 14000 ahead.
        int d = distanceBetween(p, this);
        if (d < -1500 || d > VIEW * 2) {
            active = false;
            return;
        }
        // The overlap test uses half the summed lengths and widths. Setting state to 1 makes the
        // hit count only once.
        if (state == 0 && p.state != 9 && GameScreen.currentLap <= GameScreen.totalLaps
                && abs(d) < (length(p) + length(this)) / 2 && abs(x - p.x) < (width(p) + width(this)) / 2) {
            state = 1;
            impactSpeed = p.speed;
            GameScreen.handleInteraction(p, this);
            GameScreen.startVibration(600, 2, 2);
            if (impactSpeed > WRECK_SPEED) {
                p.crash((byte) 2);
            } else {
                // Below WRECK_SPEED the player loses two thirds of its speed, for example 6000
                // down to 2000.
                p.speed /= 3;
            }
        }
    }

    /** Roadside object: flies off after a hit, and goes once behind the player. */
    public final void advance() {
        if (!active) {
            return;
        }
        // Uses the global time step, not a parameter.
        int dt = GameScreen.timeStep;
        timer += dt;
        if (state == 1) {
            flightTime += dt;
            // Slides 4 units per ms away from the player's side, about 2400 units during the 600
            // ms flight. drawAt also raises it by flightTime.
            x += sideOfPlayer * dt * 4;
            if (flightTime > 600) {
                active = false;
            }
        }
        // Once 1500 units behind the player the object goes, whether or not it was hit.
        if (distanceBetween(GameScreen.player, this) < -1500) {
            active = false;
        }
    }

    // ------------------------------------------------------------------ driving

    /** Player: keys (left/right steer, up accelerate, down brake, fire nitro). Others: AI. */
    public final void steer(int dt) {
        if (kind == 0) {
            steerPlayer(dt);
        } else {
            steerAI(dt);
        }
    }

    final void steerPlayer(int dt) {
        int keys = GameScreen.inputMask;
        int top = topSpeed();
        int target = 0;
        boolean braking = false;
        steerDir = 0;
        // Without control the car takes no input and brakes only when crashed or the race is over.
        // Otherwise target 0 without braking lets it coast down at 768 per second.
        if (state == 9 || raceOver() || GameScreen.screenState != 44) {
            braking = state == 9 || raceOver();
        } else {
            // Only key bits newly set since the previous frame count, so one press uses one charge
            // and raises the stage by one, up to 2.
            if ((keys & ~GameScreen.inputMaskPrev & 0x1010) != 0 && GameScreen.nitroCharges > 0) {
                GameScreen.useNitroCharge();
                if (nitroStage < 2) {
                    nitroStage++;
                }
            }
            // Left is tested first, so holding both directions steers left.
            if ((keys & 0x804) != 0) {
                steerDir = -1;
            } else if ((keys & 0x2008) != 0) {
                steerDir = 1;
            }
            if (GameScreen.nitroTimer > 0) {
                // Nitro: +25 % top speed per stage, and the car accelerates by itself.
                top = top * (4 + nitroStage) / 4;
            }
            if (offRoad()) {
                // Off the road the top speed is capped at speedLimits[0], or at half the top speed
                // when that is 0. The cap is applied after the nitro boost.
                int cap = speedLimits[0] > 0 ? speedLimits[0] : top / 2;
                if (top > cap) {
                    top = cap;
                }
            }
            // Braking wins over accelerating. Burning nitro accelerates without the key.
            if ((keys & 0x8002) != 0) {
                braking = true;
            } else if ((keys & 0x201) != 0 || GameScreen.nitroTimer > 0) {
                target = top;
            }
        }
        // Calling approach a second time with nitro doubles the speed gain for this frame.
        approach(target, braking, dt);
        if (GameScreen.nitroTimer > 0 && target > 0) {
            // nitro doubles the push
            approach(target, false, dt);
        }
        // The fraction is measured against the top speed without nitro or the off-road cap, and is
        // clamped to 0..256.
        int full = topSpeed();
        int frac = speed <= 0 ? 0 : speed >= full ? 256 : (speed << 8) / full;
        if (steerDir != 0 && speed > 0) {
            // Steering gets faster with speed: (64 + frac) / 320 of the rate. With rate 600 and
            // frac 128 that is 360 units/s, so 18 units at dt 50. No steering happens while
            // standing.
            x += steerDir * stat(this, 2, 600) * (64 + frac) / 320 * dt / 1000;
        }
        // Curves push the car outwards, less with more grip.
        int push = GameScreen.curveTable[segment] * 4 * frac / 256 * 1000 / (1000 + stat(this, 3, 0));
        x += push * dt / 1000;
        // The car may leave the road by a quarter of its half width: with roadHalfWidth 800 it is
        // held in ±1000.
        x = clamp(x, GameScreen.roadHalfWidth + GameScreen.roadHalfWidth / 4);
        speedChange = speed - lastSpeed;
        lastSpeed = speed;
    }

    final void steerAI(int dt) {
        Actor p = GameScreen.player;
        int d = distanceBetween(p, this);
        int target;
        if (kind == 1) {
            target = rowSpeed();
            // The car starts a duel within ±1200 units and ends it only beyond ±2500. The gap
            // between the two limits stops the state from flipping back and forth.
            if (state == 0 && d > -1200 && d < 1200) {
                state = 1;
            } else if (state == 1 && (d < -2500 || d > 2500)) {
                state = 0;
            }
            // A recovering racer cruises at half its row speed.
            if (state == 2) {
                target /= 2;
            }
            targetX = state == 1 ? p.x : laneX(lane);
            // Change lane for traffic or the roadblock ahead in this lane.
            if (state != 1 && (blocks(GameScreen.trafficCars[0]) || blocks(GameScreen.roadblock))) {
                lane = freeLane(lane);
                targetX = laneX(lane);
            }
        } else {
            // The chase car runs faster than its car data to catch up and brakes in front of the
            // player.
            target = topSpeed() + topSpeed() / 8;
            // Once ahead of the player it runs 512 (7.2 km/h) slower than the player.
            if (d > 0) {
                target = p.speed - 512;
            } else if (target > p.speed + 1422 - d / 4) {
                // slows down in time as the gap closes: 20 km/h faster than the player at contact
                target = p.speed + 1422 - d / 4;
            }
            targetX = p.x;
        }
        // Brakes only when more than 512 above the target; smaller excesses are shed at the
        // coasting rate.
        approach(target, target < speed - 512, dt);
        // The rate is per frame. Inside a 20-unit dead band the car does not move, and it never
        // overshoots targetX.
        int rate = stat(this, 2, 500) * dt / 1000;
        steerDir = 0;
        if (targetX > x + 20) {
            x += targetX - x < rate ? targetX - x : rate;
            steerDir = 1;
        } else if (targetX < x - 20) {
            x -= x - targetX < rate ? x - targetX : rate;
            steerDir = -1;
        }
    }

    /** Moves along the track by speed * dt. */
    public final void move(int dt) {
        travel(dt);
    }

    final void travel(int dt) {
        // Speed in 1/256 m/s times ms gives units times 2560, because 2560 over 1000 ms is exactly
        // 1000 units. carry keeps the remainder: speed 100 with dt 16 gives 0 units and carry
        // 1600; the next frame gives 1 unit and carry 640.
        int units = speed * dt + carry;
        int d = units / 2560;
        carry = units - d * 2560;
        offset += d;
        // Counts backward movement too, so distance is net travel.
        distance += d;
        int lapSegments = GameScreen.segmentCount;
        // The loops handle any number of whole segments in one step and wrap at the lap length.
        while (offset >= 1000) {
            offset -= 1000;
            if (++segment >= lapSegments) {
                segment = 0;
            }
        }
        while (offset < 0) {
            offset += 1000;
            if (--segment < 0) {
                segment = lapSegments - 1;
            }
        }
    }

    /** Speeds up towards target with the car's acceleration, or slows down (harder when braking). */
    final void approach(int target, boolean braking, int dt) {
        // Acceleration is the base rate plus the extra of the first band whose limit is above the
        // current speed, at least 256 per second. Base 1000 plus 500 below speedLimits[2] gives
        // +60 at dt 40.
        if (speed < target) {
            int a = accelRates[1];
            for (int i = 2; i <= 4; i++) {
                if (speed < speedLimits[i]) {
                    a += accelRates[i];
                    break;
                }
            }
            if (a < 256) {
                a = 256;
            }
            speed += a * dt / 1000;
            // The result is clamped to the target in both directions, so approach never
            // overshoots.
            if (speed > target) {
                speed = target;
            }
        } else if (speed > target) {
            // Coasting loses 768 per second. Braking uses the car's brake rate but at least 1536,
            // and off-road adds 1536 plus four times the drag: drag 100 gives a brake of 1536 +
            // 1936.
            int b = braking ? abs(accelRates[0]) : 768;
            if (braking && b < 1536) {
                b = 1536;
            }
            if (offRoad()) {
                b += 1536 + stat(this, 0, 0) * 4;
            }
            speed -= b * dt / 1000;
            if (speed < target) {
                speed = target;
            }
        }
    }

    // ------------------------------------------------------------------ contacts

    /** Collision test and response against the player; the contact events pay through handleInteraction. */
    public final void interact(Actor p, int dt) {
        // Nothing collides with a crashed player or during the crash sequence.
        if (!active || GameScreen.crashSequenceActive || p.state == 9) {
            return;
        }
        int d = distanceBetween(p, this);
        int dx = x - p.x;
        int halfLen = (length(p) + length(this)) / 2;
        int halfWid = (width(p) + width(this)) / 2;
        // The check runs before the overlap test. A traffic car crossing from one side of the
        // player to the other within halfWid + 150 across raises event 3 unless a contact is still
        // cooling down.
        if (kind == 2) {
            // near miss: the player passes close by without touching
            int side = d >= 0 ? 1 : -1;
            if (side != sideOfPlayer) {
                if (contactTimer <= 0 && abs(dx) < halfWid + 150 && p.speed > 0) {
                    GameScreen.applyEvent(3);
                }
                sideOfPlayer = side;
            }
        }
        // The boxes overlap only while |d| < halfLen and |dx| < halfWid.
        if (d >= halfLen || d <= -halfLen || dx >= halfWid || dx <= -halfWid) {
            return;
        }
        if (kind == 4) {
            hitObject(p);
            return;
        }
        int playerWeight = stat(p, 4, 100);
        // Traffic uses a fixed weight of 150, and other cars fall back to 100.
        int ownWeight = kind == 2 ? 150 : stat(this, 4, 100);
        int overLen = halfLen - abs(d);
        int overWid = halfWid - abs(dx);
        // The two overlaps are compared as fractions of the half sizes, multiplied out to avoid
        // dividing. With halfLen 400, halfWid 180, overLen 50 and overWid 150, 9000 < 60000, so
        // this is a front or rear contact.
        if (overLen * halfWid < overWid * halfLen) {
            // front or rear: both go on at a common speed, and the one behind drops back
            int v = (p.speed * playerWeight + speed * ownWeight) / (playerWeight + ownWeight);
            if (contactTimer <= 0) {
                impactSpeed = abs(p.speed - speed);
            }
            // The player's share is kept at 0 or above, while this actor may keep a negative
            // speed.
            p.speed = v < 0 ? 0 : v;
            speed = v;
            // This actor moves out by the length overlap, forward if it is ahead, so the two no
            // longer overlap along the track.
            shift(d > 0 ? overLen : -overLen);
        } else {
            // side by side: pushed apart by weight
            if (contactTimer <= 0) {
                // A side contact counts 1000 more than the speed difference.
                impactSpeed = abs(p.speed - speed) + 1000;
            }
            // This actor moves by the player's share of the weight, and the player moves by the
            // rest the other way, so together they clear overWid. At equal weights and overWid 60
            // each moves 30.
            int push = overWid * playerWeight / (playerWeight + ownWeight);
            x += dx >= 0 ? push : -push;
            p.x -= dx >= 0 ? overWid - push : push - overWid;
            p.speed -= p.speed / 16;
        }
        // The push-apart runs every frame. Damage, events and vibration come at most once per 600
        // ms of contactTimer.
        if (contactTimer > 0) {
            return;
        }
        contactTimer = 600;
        int before = getHealth();
        if (kind == 1 || kind == 3) {
            // Only racers and the chase car take damage, scaled by weight: impact 2560 at equal
            // weights gives 30.
            damage((10 + impactSpeed / 128) * playerWeight / ownWeight);
        }
        GameScreen.handleInteraction(p, this);
        if (kind == 1) {
            GameScreen.timeSinceRivalContact = 0;
            // A hit racer that is not starting or wrecked recovers at half speed for 1500 ms.
            if (state != 3 && state != 4 && getHealth() > 0) {
                state = 2;
                waitTimer = 1500;
            }
        }
        // Only the contact that takes health from above 0 to 0 or below marks the wreck and
        // updates the bars.
        if (before > 0 && getHealth() <= 0) {
            state = 4;
            GameScreen.updateBarBounds();
        }
        // Rivals never wreck the player, whatever the impact; traffic, the chase car and objects
        // that reach this point do above WRECK_SPEED.
        if (impactSpeed > WRECK_SPEED && kind != 1) {
            p.crash((byte) 2);
        } else {
            GameScreen.startVibration(impactSpeed > 2560 ? 600 : 300, impactSpeed > 1400 ? 2 : 1, 1);
        }
    }

    final void hitObject(Actor p) {
        // An object is hit once; setFrameSlot sets it back to state 0.
        if (state != 0) {
            return;
        }
        state = 1;
        flightTime = 0;
        // The object flies away from the player: to the right when it is at or right of the
        // player's x.
        sideOfPlayer = x >= p.x ? 1 : -1;
        impactSpeed = p.speed;
        GameScreen.handleInteraction(p, this);
        if (objectKind == 4) {
            // pickup: points count double for 10 s
            GameScreen.doublePointsTimer = 10000;
        } else {
            // Any other object costs the player an eighth of its speed.
            p.speed -= p.speed / 8;
            GameScreen.startVibration(300, 1, 1);
        }
    }

    /** Player: wrecked (type 2) or arrested (type 1); the crash sequence takes over. */
    final void crash(byte type) {
        // A second crash while crashed does nothing, so the sequence starts once.
        if (state == 9) {
            return;
        }
        state = 9;
        speed = 0;
        lastSpeed = 0;
        GameScreen.startVibration(1500, 3, 3);
        GameScreen.startCrashSequence(type);
    }

    final void damage(int amount) {
        if (kind == 1 && racerIndex >= 0) {
            int[] row = Opponents.stats[racerIndex];
            // Row column 3 scales the damage, counted as at least 50: 30 damage takes 30 at column
            // 3 = 100, 15 at 200 and 60 at 50 or less.
            row[4] -= amount * 100 / (row[3] > 50 ? row[3] : 50);
        } else {
            health -= amount;
        }
    }

    /** Remaining health: a racer's table row [4], otherwise its own; <= 0 is knocked out. */
    public final int getHealth() {
        if (kind == 1 && racerIndex >= 0) {
            return Opponents.stats[racerIndex][4];
        }
        return health;
    }

    /** Negative while this racer is behind the player. */
    public final int distanceFromPlayer() {
        return distanceBetween(GameScreen.player, this);
    }

    /** Signed distance in units from a to b along the track, wrapped to half a lap. */
    public static final int distanceBetween(Actor a, Actor b) {
        // With 100 segments (a lap of 100000 units), a at segment 98 offset 0 and b at segment 1
        // offset 500 give -96500 before wrapping and 3500 after it, so b is just ahead.
        int d = (b.segment - a.segment) * 1000 + b.offset - a.offset;
        int lap = GameScreen.segmentCount * 1000;
        // With no segments there is no lap to wrap by, so the raw difference is returned.
        if (lap > 0) {
            while (d > lap / 2) {
                d -= lap;
            }
            while (d < -lap / 2) {
                d += lap;
            }
        }
        return d;
    }

    // ------------------------------------------------------------------ placing

    /** Places the actor and clears its motion; for the player also back to its lane, after a crash. */
    public final void setPosition(int seg, int off) {
        // Speed, state, carry and steering are all cleared here, unlike the three-argument form.
        segment = seg;
        offset = off;
        speed = 0;
        lastSpeed = 0;
        carry = 0;
        state = 0;
        steerDir = 0;
        contactTimer = 0;
        // The player is moved to a lane that runs with it, and all traffic is cleared with a 2000
        // ms wait before the next spawn.
        if (kind == 0 && GameScreen.laneCount > 0) {
            x = laneX(freeLane(-1));
            if (GameScreen.trafficCars != null) {
                for (int i = 0; i < GameScreen.trafficCars.length; i++) {
                    GameScreen.trafficCars[i].active = false;
                    GameScreen.trafficCars[i].waitTimer = 2000;
                }
            }
        } else {
            x = 0;
        }
    }

    /** Places the actor `ahead` units after (seg, off), wrapping at segmentCount. */
    public final void setPosition(int seg, int off, int ahead) {
        int lapSegments = GameScreen.segmentCount;
        // Offset 800 with 2500 ahead gives 3 segments and offset 300. Offset 200 with -3000 gives
        // -2 and -800, which the code corrects to -3 and 200.
        int total = off + ahead;
        int segs = total / 1000;
        off = total - segs * 1000;
        if (off < 0) {
            off += 1000;
            segs--;
        }
        seg += segs;
        if (lapSegments > 0) {
            seg %= lapSegments;
            if (seg < 0) {
                seg += lapSegments;
            }
        }
        segment = seg;
        offset = off;
        // Only segment, offset, carry and distance change; speed, x and state stay with the
        // caller.
        carry = 0;
        Actor p = GameScreen.player;
        if (p != null && p != this) {
            // The player's distance plus the wrapped gap puts this actor in the race order at its
            // place on the track.
            distance = p.distance + distanceBetween(p, this);
        }
    }

    /** Selects the pre-rendered frame slot drawn for this actor (roadside objects: 5 + object). */
    public final void setFrameSlot(int slot) {
        frameSlot = slot;
        // Roadside objects are reused, so a new frame slot also makes the object ready to be hit
        // again.
        if (kind == 4) {
            state = 0;
            health = 1;
        }
    }

    /** Drops the drawers' sprite references and the car data. */
    public final void release() {
        // After this the actor cannot be drawn or collided, because active is false.
        if (slots != null) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != null) {
                    slots[i].sprite = null;
                    slots[i].data = null;
                    slots[i] = null;
                }
            }
            slots = null;
        }
        stats = null;
        accelRates = null;
        speedLimits = null;
        active = false;
    }

    // ------------------------------------------------------------------ drawing

    static int screenX;
    static int screenY;
    static int depth;

    /** Projects the actor in drawn column col, `height` units above the road. */
    final boolean project(int col, int height) {
        // Depth and position are interpolated inside the drawn column by offset. Anything closer
        // than 200 is not drawn.
        int z = GameScreen.segZ[col] + GameScreen.segDZ[col] * offset / 1000;
        if (z < 200) {
            return false;
        }
        int wx = GameScreen.segX[col] + GameScreen.segDX[col] * offset / 1000 + x;
        int wy = GameScreen.heights[col] + GameScreen.heightDeltas[col] * offset / 1000 + height;
        // Perspective divide around column 66: wx 500, focal length 256 and z 2000 give 66 + 64 =
        // 130.
        screenX = 66 + wx * GameScreen.focalLength / z;
        screenY = GameScreen.horizonCenter - wy * GameScreen.focalLength / z;
        depth = z;
        return true;
    }

    /** Draws a non-player actor in drawn column col. */
    public final void drawAt(int col) {
        if (kind == 3 || kind == 5) {
            // The helicopter is drawn 500 units up. The chase car is drawn only within a depth of
            // 4000.
            if (!project(col, kind == 5 ? 500 : 0) || (kind == 3 && depth > 4000)) {
                return;
            }
            int anim = kind == 5 ? 0 : state == 4 ? 30 : steerDir != 0 ? 6 : 7;
            drawDrawer(0, anim, screenX, screenY);
            return;
        }
        int frame = 0;
        int mirror = 0;
        int scale;
        int height = 0;
        if (kind == 4) {
            // Roadside objects use slots from 5 on (see setFrameSlot), so the object index is the
            // slot minus 5.
            int object = frameSlot - 5;
            if (object < 0 || GameScreen.objectScales == null || object >= GameScreen.objectScales.length) {
                return;
            }
            scale = GameScreen.objectScales[object];
            // A flying object rises 1 unit per ms of flight.
            height = GameScreen.heightOffsets[object] + (state == 1 ? flightTime : 0);
        } else {
            if (kind == 1) {
                // Racer frames: 2 wrecked, 1 steering (mirrored when steering left), 0 straight.
                // Oncoming traffic uses frame 1.
                frame = state == 4 ? 2 : steerDir != 0 ? 1 : 0;
                mirror = steerDir < 0 ? 1 : 0;
            } else if (kind == 2) {
                frame = state == 1 ? 1 : 0;
            }
            int w = frameWidth(frameSlot, frame);
            // A missing frame falls back to frame 0, and with no frame 0 nothing is drawn.
            if (w <= 0) {
                frame = 0;
                w = frameWidth(frameSlot, 0);
                if (w <= 0) {
                    return;
                }
            }
            // The frame is scaled so that its width is the car's width on the road.
            scale = stat(this, 5, 180) * 512 / w;
        }
        drawFrame(col, frameSlot, frame, scale, height, mirror);
    }

    /** Draws the player's car, with its nitro flames and off-road dust. */
    public final void drawPlayerAt(int col) {
        if (!project(col, 0)) {
            return;
        }
        // Animations: 30 crashed, 6 steering, 7 straight.
        int anim = state == 9 ? 30 : steerDir != 0 ? 6 : 7;
        drawDrawer(0, anim, screenX, screenY);
        // Flames need drawers 2 and 4, placed 8 pixels to each side.
        if (GameScreen.nitroTimer > 0 && slots.length > 4) {
            drawDrawer(2, 6, screenX - 8, screenY);
            drawDrawer(4, 6, screenX + 8, screenY);
        }
        if (offRoad() && speed > 0 && slots.length > 1) {
            drawDrawer(1, 2, screenX, screenY);
        }
    }

    /**
     * Returns without drawing when the slot is out of range, empty or has no sprite.
     */
    final void drawDrawer(int i, int anim, int drawX, int drawY) {
        if (i >= slots.length || slots[i] == null || slots[i].sprite == null) {
            return;
        }
        if (slotAnims[i] != anim) {
            slotAnims[i] = anim;
            slots[i].setAnimation(anim);
        }
        slots[i].draw(drawX, drawY);
    }

    static final int frameWidth(int slot, int frame) {
        // Returns 0 for any missing table, slot or frame, which callers treat as nothing to draw.
        if (GameScreen.prerenderedPixels == null || slot < 0 || slot >= GameScreen.prerenderedPixels.length
                || GameScreen.prerenderedPixels[slot] == null || frame >= GameScreen.prerenderedPixels[slot].length
                || GameScreen.prerenderedPixels[slot][frame] == null) {
            return 0;
        }
        return GameScreen.prerenderedWidths[slot][frame];
    }

    /** Draws pre-rendered frame (slot, frame) at size scale/512 of the frame per 1 unit of focal/depth. */
    final void drawFrame(int col, int slot, int frame, int scale, int height, int mirror) {
        int w = frameWidth(slot, frame);
        if (w <= 0 || GameScreen.pixelBuffer == null || !project(col, height)) {
            return;
        }
        int h = GameScreen.prerenderedHeights[slot][frame];
        int pivotX = GameScreen.prerenderedPivotX[slot][frame];
        int pivotY = GameScreen.prerenderedPivotY[slot][frame];
        // 512 means one frame pixel per screen pixel. Larger sizes are drawn at frame size and
        // smaller ones are shrunk: a 64-pixel frame at size 256 becomes 32 pixels.
        int size = scale * GameScreen.focalLength / depth;
        int drawW = w;
        int drawH = h;
        if (size < 512) {
            // shrunk by size/512, never enlarged, at least one pixel
            drawW = w * size >> 9;
            drawH = h * size >> 9;
            pivotX = pivotX * size >> 9;
            pivotY = pivotY * size >> 9;
            if (drawW < 1) {
                drawW = 1;
            }
            if (drawH < 1) {
                drawH = 1;
            }
        }
        // A frame whose scaled area is larger than the shared pixel buffer is skipped.
        if (h <= 0 || drawW * drawH > GameScreen.pixelBuffer.length) {
            return;
        }
        // segClipBottom for the column lets nearer road hide the lower part of the sprite.
        GameScreen.drawTransformedRows(GameScreen.pixelBuffer, GameScreen.prerenderedPixels[slot][frame], drawW, drawH,
                w, h, screenX, screenY, pivotX, pivotY, mirror, GameScreen.segClipBottom[col]);
    }

    // ------------------------------------------------------------------ helpers

    /** The race is over for the player: finished, or the mode-3 target is out. */
    static final boolean raceOver() {
        // In mode 3 the race also ends when table row 0's health is 0 or below.
        return GameScreen.currentLap > GameScreen.totalLaps
                || (GameScreen.playerData[2] == 3 && Opponents.stats != null && Opponents.stats[0][4] <= 0);
    }

    final int topSpeed() {
        // 12800 (180 km/h) when the car data gives none.
        return speedLimits[1] > 0 ? speedLimits[1] : 12800;
    }

    /** A racer's cruising speed: its table row's factor (/256) of its car's top speed. */
    final int rowSpeed() {
        // The factor defaults to 200: 12800 * 200 >> 8 = 10000.
        int factor = racerIndex >= 0 && Opponents.stats[racerIndex][0] > 0 ? Opponents.stats[racerIndex][0] : 200;
        return topSpeed() * factor >> 8;
    }

    final boolean offRoad() {
        // Exactly at roadHalfWidth still counts as on the road.
        return x > GameScreen.roadHalfWidth || x < -GameScreen.roadHalfWidth;
    }

    final boolean inOncomingLane() {
        int l = laneAt(x);
        // True in a lane that carries traffic but does not run with the player.
        return l >= 0 && (GameScreen.laneMask >> l & 1) != 0 && (GameScreen.forwardLaneMask >> l & 1) == 0;
    }

    /** True if the other actor is on this racer's line a little ahead. */
    final boolean blocks(Actor o) {
        if (o == null || !o.active) {
            return false;
        }
        int d = distanceBetween(this, o);
        // The test is against this racer's target line, not its current x, and looks up to 3000
        // units ahead.
        return d > 0 && d < 3000 && abs(o.x - targetX) < (width(this) + width(o)) / 2;
    }

    static final int laneX(int l) {
        if (l < 0 || GameScreen.laneCount <= 0) {
            return 0;
        }
        // Lane centres are laneStep apart, starting at laneOffset.
        return GameScreen.laneOffset + l * GameScreen.laneStep;
    }

    static final int laneAt(int px) {
        int count = GameScreen.laneCount;
        if (count <= 0 || GameScreen.laneStep <= 0) {
            return -1;
        }
        // Each lane covers its centre ±laneStep/2: with laneOffset -300 and step 200, px -150
        // gives rel 250, which is lane 1.
        int rel = px - (GameScreen.laneOffset - GameScreen.laneStep / 2);
        if (rel < 0) {
            return -1;
        }
        int l = rel / GameScreen.laneStep;
        return l < count ? l : -1;
    }

    /** A random lane running with the player (in forwardLaneMask, or without traffic), other than `not`. */
    static final int freeLane(int not) {
        int count = GameScreen.laneCount;
        if (count <= 0) {
            return -1;
        }
        // A random start spreads cars over equal lanes. The first lane tried, other than `not`, is
        // kept as a fallback.
        int start = GameScreen.randomRange(0, count);
        int any = -1;
        for (int i = 0; i < count; i++) {
            int l = (start + i) % count;
            if (l == not) {
                continue;
            }
            if (any < 0) {
                any = l;
            }
            if ((GameScreen.forwardLaneMask >> l & 1) != 0 || (GameScreen.laneMask >> l & 1) == 0) {
                return l;
            }
        }
        // `not` is returned only when it is the sole lane; with laneCount 1 and not 0 the result
        // is 0.
        return any >= 0 ? any : not;
    }

    /** Moves the actor along the track by d units. */
    final void shift(int d) {
        // Running travel for 2560 ms at speed d moves exactly d units. Speed and carry are put
        // back afterwards, and distance takes the move.
        int s = speed;
        int c = carry;
        speed = d;
        carry = 0;
        travel(2560);
        speed = s;
        carry = c;
    }

    static final int width(Actor a) {
        if (a.kind == 4) {
            int object = a.frameSlot - 5;
            int w = frameWidth(a.frameSlot, 0);
            // An object's width is its frame width at its object scale (/512), or 150 without
            // frame data.
            if (w > 0 && GameScreen.objectScales != null && object < GameScreen.objectScales.length) {
                return w * GameScreen.objectScales[object] >> 9;
            }
            return 150;
        }
        return stat(a, 5, 180);
    }

    static final int length(Actor a) {
        return a.kind == 4 ? 100 : stat(a, 6, 400);
    }

    static final int stat(Actor a, int i, int def) {
        // A zero, negative or missing stat gives the default.
        return a.stats != null && a.stats[i] > 0 ? a.stats[i] : def;
    }

    static final int clamp(int v, int limit) {
        // Keeps v in -limit..limit.
        return v > limit ? limit : v < -limit ? -limit : v;
    }

    static final int abs(int v) {
        return v < 0 ? -v : v;
    }
}
