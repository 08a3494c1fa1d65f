/*
 * Builds the car data pack. record() lays out one byte record per CARS entry, deriving
 * acceleration rates, gear speeds and stats from the car's values. It takes its 32 part rows from
 * rows(), which prices options through price(). main builds all eleven records, then check() tests
 * them against the game's rules, with textEntry0Count() giving TEXT.pak's name count or -1. Any
 * failed rule throws IllegalStateException before PakWriter.write runs, so failing data never
 * reaches the output. Multi-byte fields all go through the little-endian u16().
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Build tool: writes /CAR.pak, the car data read by GameScreen.loadCars (garage, parts, unlocks)
 * and GameScreen.loadCar (race), into the directory given as the first argument (e.g.
 * src/main/resources). Needs PakWriter.java beside it:
 *
 * <pre>
 *   javac -d /tmp/carpak tools/PakWriter.java tools/CarPak.java
 *   java -cp /tmp/carpak CarPak src/main/resources
 * </pre>
 *
 * 11 entries: cars 0..9 (garage and race) and entry 10, the chase car (read only by loadCar,
 * without upgrades). One record, all values little-endian, C = paint count:
 *
 * <pre>
 *   off  size     field
 *   0    u8       SPRITE.pak block of the race body (sliced with the paint index; >= C chunks)
 *   1    u8       sprite set of the race car (5 + car)
 *   2    5 x s8   accelRates: acceleration values, largest first; [1] is the one the engine and
 *                 weight upgrades scale (loadCar keeps them as value << 8)
 *   7    u8       speedLimits[0] = first-gear speed, km/h / 2
 *   8    u16      speedLimits[1] = top speed, km/h (same as the garage value at 23)
 *   10   3 x u8   speedLimits[2..4] = second to fourth gear speeds, km/h / 2
 *   13   10 x u8  stats: [0],[1] x10 handling (tyres lower them), [2],[3] x100, [4] mass
 *                 (kg / 10), [5],[6] x10 width and length, [7..9] small tuning values
 *   23   u16      garage top speed, km/h
 *   25   u16      class number << 12 | class letter (0..2 = V, I, L) << 10 | power in HP
 *   27   u8       0-100 km/h time in tenths of a second
 *   28   u16      weight in kg
 *   30   32 x 3 u16  part rows, row = category * 4 + option: {TEXT entry-0 name index,
 *                 price in thousands, upgrade code kind << 13 | percent}; absent = {65535,
 *                 65535, 0}. Categories: 0 paint, 1 body, 2 spoiler, 3 rims (visual, code 0),
 *                 4 engine (kind 0), 5 turbo (kind 1), 6 tyres (kind 4), 7 weight (kind 3).
 *   222  u8       C
 *   223  C x RGB  paint swatches
 * </pre>
 *
 * The generator checks the constraints the game code imposes before it writes anything (see
 * check()), and if TEXT.pak is already in the output directory, that every name index exists.
 */
public final class CarPak {
    private CarPak() {
    }

    /**
     * TEXT.pak entry 0 holds one name per part row from index 153 on: name = 153 + category * 4 +
     * option (153-156 paints FACTORY/RACING/NIGHT/CHROME, 157-160 bodies, 161-164 spoilers,
     * 165-168 rims, 169-172 engines, 173-176 turbos, 177-180 tyres, 181-184 weight); category
     * names are at 111-118. 160 (a fourth body) stays unused: body option 3 would take the race
     * part slot of the rims and the garage frame of the spoiler.
     */
    static final int FIRST_NAME = 153;

    /** Option counts (besides option 0 = stock) per visual category 1..3. */
    static final int[] VISUAL_OPTIONS = {0, 2, 3, 3};

    /** Price steps in thousands for options 1..3, categories 1..7 (scaled per car). */
    static final int[][] PRICE_STEPS = {
        null,
        {10, 40},         // body
        {15, 35, 70},     // spoiler
        {5, 25, 60},      // rims
        {20, 60, 120},    // engine
        {30, 80, 150},    // turbo
        {10, 30, 60},     // tyres
        {25, 70, 130},    // weight
    };

    /** Upgrade kind (loadCar/applyUpgrade) of categories 4..7. */
    static final int[] KIND = {
        0,                // engine: acceleration +p (garage: power +p, 0-100 -p/2)
        1,                // turbo: top and gear speeds +p (garage: speed +p, power +p)
        4,                // tyres: stats[0], [1] -p (handling; not shown in the garage)
        3,                // weight: mass -p, acceleration +p (garage: weight -p, 0-100 -p/2)
    };

    /** Upgrade percent for options 1..3 of categories 4..7. */
    static final int[][] PERCENT = {
        {5, 10, 15},
        {4, 8, 12},
        {5, 10, 15},
        {4, 8, 12},
    };

    /** Garage car prices (GameScreen.carUnlockScores), base of the part prices. */
    static final int[] CAR_PRICE = {0, 0, 0, 50000, 100000, 150000, 225000, 300000, 400000, 600000};

    /** Blocks per car in GameScreen.garageBlocks (category 2 needs [3], category 3 needs [2]). */
    static final int[] GARAGE_BLOCKS = {4, 4, 2, 4, 4, 4, 3, 2, 2, 2};

    /**
     * One car's source values; record() derives every field from these plus the car's index.
     * paints holds 2 to 4 colours. visual[0] stays unused, since paint rows come from
     * paints.length.
     */
    static final class Car {
        final int body, set;
        final int top, classNo, classLetter, hp, time, kg;
        final int[] paints; // RGB per paint option: factory, racing, night, chrome
        final boolean[] visual = new boolean[4]; // categories 1..3 offered

        Car(int body, int set, int top, int classNo, int classLetter, int hp, int time, int kg,
                int[] paints, boolean bodies, boolean spoilers, boolean rims) {
            this.body = body;
            this.set = set;
            this.top = top;
            this.classNo = classNo;
            this.classLetter = classLetter;
            this.hp = hp;
            this.time = time;
            this.kg = kg;
            this.paints = paints;
            visual[1] = bodies;
            visual[2] = spoilers;
            visual[3] = rims;
        }
    }

    /**
     * Race body blocks: 89..97 are literals no code uses; car 9 takes 23, the spoiler part slot of
     * car 2 (12 + 4 * 2 + 3), which car 2 never uses because it has no spoilers. Car names are
     * TEXT entry 0 94..103 (HATCH GT ... HYPER R); the values follow them.
     */
    static final Car[] CARS = {
        //      body set top cls L  hp  0-100 kg   paints (factory, racing, night, chrome)        body   spoil  rims
        new Car(89, 5, 190, 1, 0, 130, 92, 1080, new int[] {0xC81E1E, 0xF0C814, 0x1E2850, 0xB4BAC0}, true, true, true),
        new Car(90, 6, 205, 2, 0, 160, 84, 1220, new int[] {0x2346C8, 0xF0F0F0, 0x202020}, true, true, true),
        new Car(91, 7, 210, 3, 0, 170, 76, 1050, new int[] {0x1E8C3C, 0xC81E1E, 0x282828}, true, false, false),
        new Car(92, 8, 235, 1, 1, 300, 64, 1650, new int[] {0xF07814, 0xF0C814, 0x202020, 0xB4BAC0}, true, true, true),
        new Car(93, 9, 225, 2, 1, 280, 56, 1380, new int[] {0xF0F0F0, 0x2346C8, 0x202020}, true, true, true),
        new Car(94, 10, 250, 3, 1, 320, 60, 1600, new int[] {0xA0A8B0, 0xC81E1E, 0x143C28}, true, true, true),
        new Car(95, 11, 265, 1, 2, 380, 48, 1400, new int[] {0xC81E1E, 0xF0C814, 0x202020, 0xB4BAC0}, true, false, true),
        new Car(96, 12, 290, 2, 2, 480, 42, 1450, new int[] {0xF0C814, 0xF07814}, false, false, false),
        new Car(97, 13, 310, 3, 2, 560, 36, 1250, new int[] {0xF0F0F0, 0xC81E1E, 0x202020}, false, false, false),
        new Car(23, 14, 330, 4, 2, 680, 31, 1350, new int[] {0xA0A8B0, 0x1E8C3C}, false, false, false),
        // entry 10, the chase car: its block/set bytes are not used by the code (the chase car
        // always uses block 98 and sprite set 27); they are written as 98/27 for the record.
        new Car(98, 27, 270, 2, 2, 400, 52, 1700, new int[] {0x202020, 0xF0F0F0}, false, false, false),
    };

    /**
     * Marks an absent part row. 65535 is the largest u16, and absent rows carry price 65535 and
     * code 0, as check() requires.
     */
    static final int ABSENT = 65535;

    /** The 32 part rows of car c: [row][name, price, code]. Entry 10 has none. */
    static int[][] rows(int c) {
        // All 32 rows start absent, so skipped categories and option slots past a category's count
        // are written as absent rows.
        int[][] rows = new int[32][];
        for (int i = 0; i < 32; i++) {
            rows[i] = new int[] {ABSENT, ABSENT, 0};
        }
        // Returns before CARS[c] is consulted, so any index from 10 on gets 32 absent rows.
        if (c >= 10) {
            return rows;
        }
        Car car = CARS[c];
        // Paint p gets name 153 + p and price 0. With three paints, row 3 stays absent.
        for (int p = 0; p < car.paints.length; p++) {
            rows[p] = new int[] {FIRST_NAME + p, 0, 0};
        }
        for (int cat = 1; cat < 8; cat++) {
            // Visual categories 1..3 are skipped unless the car offers them. Performance
            // categories 4..7 are offered on every car.
            if (cat < 4 && !car.visual[cat]) {
                continue;
            }
            // Body has 2 options, spoiler and rims 3 each (VISUAL_OPTIONS), and each performance
            // category 3. Option 0, the stock part, comes on top of these.
            int options = cat < 4 ? VISUAL_OPTIONS[cat] : 3;
            for (int o = 0; o <= options; o++) {
                // Kind sits at bit 13 and up, the percent below. Turbo option 1 gives 1 << 13 | 4
                // = 8196; tyres option 3 gives 4 << 13 | 15 = 32783, still below ABSENT.
                int code = cat < 4 || o == 0 ? 0 : KIND[cat - 4] << 13 | PERCENT[cat - 4][o - 1];
                // Car 3's engine option 2 becomes {171, 155, 10}. The name is 153 + 4 * 4 + 2, and
                // the price comes from price(3, 4, 2).
                rows[cat * 4 + o] = new int[] {FIRST_NAME + cat * 4 + o, o == 0 ? 0 : price(c, cat, o), code};
            }
        }
        return rows;
    }

    /** Car price plus a step that grows with the car, rounded to 5 (thousands). */
    static int price(int c, int cat, int option) {
        // For that engine option, step = 60 * (4 + 3) / 4 = 105, so later cars pay more per step.
        int step = PRICE_STEPS[cat][option - 1] * (4 + c) / 4;
        // Adding 2 before dividing rounds to the nearest 5: 105 stays 105, and car 1's first
        // spoiler step, 18, becomes 20. CAR_PRICE is in units, so car 3 adds 50 and totals 155
        // (thousands).
        return CAR_PRICE[c] / 1000 + (step + 2) / 5 * 5;
    }

    /**
     * Fields are written in the layout table's offset order. out.write keeps only the low 8 bits,
     * so an oversized value would wrap silently; check() bounds the fields that could.
     */
    static byte[] record(int c) {
        Car car = CARS[c];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(car.body);
        out.write(car.set);
        // accelRates: power-to-weight based accelerations, falling with each gear
        int a = car.hp * 1000 / car.kg;
        // a is power per tonne: car 0 gives 130000 / 1080 = 120, so its five rates are 24, 19, 14,
        // 10 and 8.
        int[] gearShare = {20, 16, 12, 9, 7};
        for (int g = 0; g < 5; g++) {
            out.write(a * gearShare[g] / 100);
        }
        // speedLimits: gear 1 (km/h / 2), top speed (u16 km/h), gears 2..4 (km/h / 2)
        out.write(car.top * 30 / 200);
        // Car 0 (top 190) writes 28, 190, 45, 62 and 78. The four gear bytes are 30, 48, 66 and 83
        // percent of top, halved.
        u16(out, car.top);
        out.write(car.top * 48 / 200);
        out.write(car.top * 66 / 200);
        out.write(car.top * 83 / 200);
        // stats
        out.write(10 + c / 2);          // [0] x10
        // Stats [0]..[3] grow with index c. The chase car (c 10) gets 15, 13, 30 and 25 and a
        // larger width and length.
        out.write(8 + c / 2);           // [1] x10
        out.write(20 + c);              // [2] x100
        out.write(15 + c);              // [3] x100
        // One byte of kg / 10 holds up to 2559 kg; the heaviest car here, 1700 kg, writes 170.
        out.write(car.kg / 10);         // [4] mass
        out.write(c == 10 ? 20 : 18);   // [5] x10 width
        out.write(c == 10 ? 32 : 30);   // [6] x10 length
        out.write(3);                   // [7]
        out.write(2);                   // [8]
        out.write(1);                   // [9]
        // garage values
        u16(out, car.top);
        // Car 0 packs to 1 << 12 | 0 << 10 | 130 = 4226. check() keeps hp below 1024 and classNo
        // below 16, so the fields cannot spill into each other.
        u16(out, car.classNo << 12 | car.classLetter << 10 | car.hp);
        out.write(car.time);
        u16(out, car.kg);
        // 32 rows of three u16 take 192 bytes, ending at offset 222, where the paint count goes.
        for (int[] row : rows(c)) {
            for (int v : row) {
                u16(out, v);
            }
        }
        out.write(car.paints.length);
        for (int rgb : car.paints) {
            out.write(rgb >> 16 & 0xff);
            out.write(rgb >> 8 & 0xff);
            out.write(rgb & 0xff);
        }
        return out.toByteArray();
    }

    static void u16(ByteArrayOutputStream out, int v) {
        // Low byte first: 330 writes 0x4A, then 0x01.
        out.write(v & 0xff);
        out.write(v >> 8 & 0xff);
    }

    static void require(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException("CAR.pak: " + what);
        }
    }

    /** The constraints GameScreen puts on this data (garage 11-16, race stages 11-16, unlocks). */
    static void check(byte[][] entries, int textCount) {
        require(entries.length == 11, "11 entries");
        for (int c = 0; c < 11; c++) {
            Car car = CARS[c];
            int colours = car.paints.length;
            // 223 fixed bytes, the paint count byte included, plus three per paint. A mismatch
            // means record() and the layout disagree.
            require(entries[c].length == 223 + 3 * colours, "record " + c + " size");
            // stage 15 picks a rival paint != the player's: endless with one paint; the
            // constructor owns paint options 0..3 only
            require(colours >= 2 && colours <= 4, "car " + c + ": 2..4 paints");
            require(car.classLetter >= 0 && car.classLetter <= 2, "car " + c + ": class letter");
            require(car.classNo < 16 && car.hp < 1024 && car.time < 256, "car " + c + ": field range");
            require(car.body >= 0 && car.body < 113 && car.set >= 0 && car.set < 42, "car " + c + ": ids");
            // Repeats record()'s formulas for gear 4 and the first rate. The gear byte must not
            // pass 255, and the rate must stay below 128 to read back positive as s8. Car 9, the
            // extreme, gives 330 * 83 / 200 = 136 and 680000 / 1350 * 20 / 100 = 100.
            require(car.top * 83 / 200 < 256 && car.hp * 1000 / car.kg * 20 / 100 < 128, "car " + c + ": byte range");
            // For the chase car only the field ranges apply, since rows() gives it no parts.
            if (c >= 10) {
                continue;
            }
            int[][] rows = rows(c);
            // Paint rows must be present exactly below the paint count, so a three-paint car must
            // have row 3 absent.
            for (int p = 0; p < 4; p++) {
                require((rows[p][0] != ABSENT) == (p < colours), "car " + c + ": paint rows = C");
            }
            for (int cat = 0; cat < 8; cat++) {
                // lastPrice restarts at -1 per category, so option 0's price of 0 passes and each
                // later option must cost more than the one before.
                int lastPrice = -1;
                for (int o = 0; o < 4; o++) {
                    int[] row = rows[cat * 4 + o];
                    boolean present = row[0] != ABSENT;
                    // state 16 lists options until the first absent one, and steps down only onto
                    // the next option: options must be contiguous and their prices must rise so
                    // that they are owned in order
                    if (o > 0 && present) {
                        require(rows[cat * 4 + o - 1][0] != ABSENT, "car " + c + ": contiguous options");
                        require(cat == 0 || row[1] > lastPrice, "car " + c + ": rising prices");
                    }
                    if (present) {
                        lastPrice = row[1];
                        // The name must be 153 plus the row index that rows() assigns; for
                        // example, row 4 * 4 + 2 must name 171.
                        require(row[0] == FIRST_NAME + cat * 4 + o, "name index");
                        // A textCount of -1 (no TEXT.pak yet) skips this rule; otherwise a name at
                        // or past entry 0's string count fails.
                        require(textCount < 0 || row[0] < textCount, "name " + row[0] + " not in TEXT.pak entry 0");
                        // paints and option 0 are owned from the start (unlockedParts 0x1111111F in
                        // the constructor); later options are granted when money passes the price
                        require(cat == 0 || o == 0 ? row[1] == 0 : row[1] > 0 && row[1] < ABSENT, "price");
                        require(cat >= 4 || row[2] == 0, "visual parts have code 0");
                    } else {
                        // Absent rows must be exactly {65535, 65535, 0}.
                        require(row[1] == ABSENT && row[2] == 0, "absent row");
                    }
                }
            }
            // state 15 opens on category 0 and draws its option list
            require(rows[0][0] != ABSENT, "car " + c + ": paint option 0");
            // body option o uses race slot 12 + 4 * car + o - 1 and garage frame 2 + o: option 3
            // would hit the rims' slot (+2) and the spoiler's frame (5)
            require(rows[4 + 3][0] == ABSENT, "car " + c + ": body option 3");
            // Car 6 has three blocks and cars 2, 7, 8 and 9 have two, so car 6 must lack spoilers
            // and the others both spoilers and rims.
            if (GARAGE_BLOCKS[c] < 4) {
                require(rows[2 * 4][0] == ABSENT, "car " + c + ": spoilers need garageBlocks[c][3]");
            }
            if (GARAGE_BLOCKS[c] < 3) {
                require(rows[3 * 4][0] == ABSENT, "car " + c + ": rims need garageBlocks[c][2]");
            }
            if (c >= 7) {
                // race part slots 12 + 4 * car + k are 40..51 for cars 7..9: menu blocks
                for (int cat = 1; cat < 4; cat++) {
                    // Only option 1 is tested: the contiguity rule above already forces the whole
                    // category absent when option 1 is missing.
                    require(rows[cat * 4 + 1][0] == ABSENT, "car " + c + ": no race part slots");
                }
            }
        }
    }

    /** String count of TEXT.pak entry 0 in dir, or -1 if there is no TEXT.pak yet. */
    static int textEntry0Count(File dir) throws IOException {
        // Returning -1 when TEXT.pak is missing lets the pack be built before the text pack
        // exists; check() then skips the name rule.
        File text = new File(dir, "TEXT.pak");
        if (!text.isFile()) {
            return -1;
        }
        try (RandomAccessFile in = new RandomAccessFile(text, "r")) {
            // The header is a u16 entry count followed by u32 little-endian offsets, and only
            // entry 0's offset is read.
            int entries = in.read() | in.read() << 8;
            int offset = in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
            // The seek counts offsets from the end of the offset table, 2 + 4 bytes per entry; 4L
            // makes the sum a long. Entry 0 begins with its u16 string count.
            in.seek(2 + 4L * entries + offset);
            return in.read() | in.read() << 8;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java CarPak <output directory>");
            System.exit(2);
        }
        byte[][] entries = new byte[CARS.length][];
        for (int c = 0; c < CARS.length; c++) {
            entries[c] = record(c);
        }
        File dir = new File(args[0]);
        // Checked before writing, so a failed rule throws and no CAR.pak is written or
        // overwritten.
        check(entries, textEntry0Count(dir));
        PakWriter.write(new File(dir, "CAR.pak"), entries);
    }
}
