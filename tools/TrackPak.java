/*
 * Builds both pak files from the eight track descriptions in tracks(). record expands each track's
 * sections into per-segment geometry and serialises every field in the order the game reads it.
 * Through roadEntry it also adds the track's even and odd road strips to a ROAD list shared by all
 * tracks, where each distinct strip is stored once and referred to by index. main then re-reads
 * every strip with checkRoad and every record with check, using the In reader that imitates the
 * game's reads. It writes the files with PakWriter only after every check passes. A failed rule
 * throws from require, so a bad build writes nothing.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Build tool: writes /TRACK.pak (eight tracks, read by GameScreen.loadTrack(int) in race loading
 * stage 3) and /ROAD.pak (the road cross-section strips, read by readPakBytes in stages 5 and 6)
 * into the directory given as the first argument (e.g. src/main/resources). Needs PakWriter.java
 * beside it:
 *
 * <pre>
 *   javac -d /tmp/trackpak tools/PakWriter.java tools/TrackPak.java
 *   java -cp /tmp/trackpak TrackPak src/main/resources
 * </pre>
 *
 * TRACK.pak entry t (t = playerData[1] = 0..7), little-endian, N segments, F blocks, R rivals:
 *
 * <pre>
 *   off    size  field (loadTrack name)
 *   0      u8    pickupIds[0]: SPRITE.pak block of the background strip (104 + t; frame 0 is
 *                drawn between parallaxY and parallaxY + its height)
 *   1      RGB   bgColorDark   top HUD panel, dark speed lines
 *   4      RGB   bgColorLight  light speed lines
 *   7      RGB   groundHorizonColor  ground at the horizon (first bands of the ground gradient)
 *   10     RGB   groundColor   ground
 *   13     u16   fogStart      depth where fog starts (< 8000; 8000 is the full-fog depth)
 *   15     u8    pickupIds[1]  ROAD.pak entry for even segments
 *   16     u8    pickupIds[2]  ROAD.pak entry for odd segments
 *   17     u16   pickupIds[3]  strip row divisor (heightStep) = 1, must not be 0
 *   19     u16   pickupIds[4]  far tint end width = 0 (no far tint; must not be 4)
 *   21     u16   pickupIds[5]  near tint start width = 600 (> 512: no near tint; not 512)
 *   23     9xu8  unused, 0
 *   32     u16   road half width; roadHalfWidth = v * 80 / 100
 *   34     u16   focal length; v * 80 / 100 = 128, the value the race camera uses
 *   36     u16   unused, 0
 *   38     RGB   fogColor
 *   41     RGB   skyColor      sky above the background strip
 *   44     u8    lane count L (2..4), bit 7 (reversed) clear
 *   45     u8    (forwardLaneMask << 4) | laneMask, all L lanes in both nibbles
 *   46     RGB   bottomPanelColor   bottom HUD bar
 *   49     u16   N
 *   51     N x   {s8 curve, s8 slope, u8 flags}: curve = heading change in degrees per segment
 *                (stored x4 into 1440 units per turn), slope = pitch in degrees, flags 0
 *   +      5xRGB edge colours: tunnel wall / ceiling on even segments, wall / ceiling on odd
 *                segments (type 4097), overpass (type 4096)
 *   +      u16   edgeOuterHeight 800 (overpass deck top), u16 edgeMargin 100 (pillar width, per mille of
 *                the road width), u16 edgeHeight 500 (tunnel ceiling and deck underside height)
 *   +      4xu16 blockGap (block distance from the road edge), blockFrontShade 220 (front face keep weight),
 *                blockRightShade 150 (right-hand side face keep weight), blockLeftShade 200 (left-hand side
 *                face keep weight, blended with white)
 *   +      u16 F, F x {RGB colour, s16 width, s16 height}  roadside blocks
 *   +      u16 O = 0 (no sprite objects)
 *   +      s16 P = 1, package 0 = {s8 0 parts, u16 0}: edge segments with an odd index draw
 *                package 0, so it must exist; it is empty
 *   +      u16 K = 0
 *   +      N x u16 segment type: 0 plain, 0x2000 | block (| 0x800 = left side), 4096 overpass,
 *                4097 tunnel. Segment 0 (start line) is plain.
 *   +      u8 R, R x {u8 speed %, u16 0, u8 start, u8 health, u16 strength %}
 *   size = 92 + 5N + 7F + 7R
 * </pre>
 *
 * One segment is 1000 world units = 10 m (the mode-1 distance text shows 10 m per segment), so
 * N = 10 x the lap length in metres shown on the track-select screen (TEXT entry 0, 135..150).
 *
 * ROAD.pak: uncompressed colour-mapped TGA (type 1), 64 x 1, top-down, one entry per road style
 * and segment parity. The row is the LEFT half of the road (x 0 = road edge, x 63 = centre);
 * expandTiles mirrors it, and the strip images are exactly as wide as the road on screen. Kerb
 * at x 0..4, asphalt, solid edge line where the 16% shoulder ends, lane lines at the lane
 * boundaries the loader computes (even segments only, so they come out dashed); odd segments
 * have the other kerb colour.
 */
public final class TrackPak {
    private TrackPak() {
    }

    /**
     * Width in pixels of each strip row. pixelFor scales distances into 0..ROAD_W-1, and the TGA
     * header stores it as the image width, which checkRoad holds to at most 127.
     */
    static final int ROAD_W = 64;

    /** Scenery codes per section. */
    static final char NONE = '-', LEFT = 'L', RIGHT = 'R', BOTH = 'B', SPARSE = 'S', WALL_R = 'W',
            WALL_L = 'w', TUNNEL = 'T', OVERPASS = 'O';

    /** Road look: asphalt, kerb on even segments, kerb on odd segments, lines. */
    static final class RoadStyle {
        /**
         * Each colour is 0xRRGGBB and becomes one entry of the three-colour strip palette built in
         * roadTga.
         */
        final int asphalt, kerbEven, kerbOdd, line;

        RoadStyle(int asphalt, int kerbEven, int kerbOdd, int line) {
            this.asphalt = asphalt;
            this.kerbEven = kerbEven;
            this.kerbOdd = kerbOdd;
            this.line = line;
        }
    }

    /**
     * Filled in by tracks() and read in full by record. edges must hold exactly five colours
     * because check reads five, and blocks needs at least two entries because wall sections use
     * block 1.
     */
    static final class Track {
        String label;
        int lanes, halfWidthRaw, fogStart, blockGap, rivals;
        int bgDark, bgLight, groundFar, ground, fog, sky, hudBar;
        int[] edges; // 5 colours
        int[][] blocks; // {rgb, width, height}
        RoadStyle road;
        int[][] sections; // {length, curve deg/segment, hill amplitude deg, scenery char}
        int[] rivalSpeed; // per row, percent
        int health, strength;
    }

    /**
     * Shorthand for one section row; the scenery char is kept as its int code and cast back in
     * geometry.
     */
    static int[] s(int len, int curve, int hill, char scenery) {
        return new int[] {len, curve, hill, scenery};
    }

    /**
     * Sets only the scalar layout fields; tracks() assigns colours, blocks, road style, sections
     * and rival data afterwards.
     */
    static Track track(String label, int lanes, int halfWidthRaw, int fogStart, int blockGap) {
        Track t = new Track();
        t.label = label;
        t.lanes = lanes;
        t.halfWidthRaw = halfWidthRaw;
        t.fogStart = fogStart;
        t.blockGap = blockGap;
        return t;
    }

    /**
     * The curved sections of each track must add up to exactly one turn. For harbour that is 90 +
     * 90 + 90 + 90 - 30 + 30 = 360 degrees, which check sees as 1440 after the x4 scaling. The
     * shortened section lengths must also sum to that index's LAP_SEGMENTS value.
     */
    static Track[] tracks() {
        Track[] tr = new Track[8];
        Track t;

        // 0 HARBOUR, DAY: 2.4 km, three lanes, warehouses, one bridge over the road.
        t = tr[0] = track("harbour", 3, 500, 5000, 200);
        // Colours are 0xRRGGBB and rgb writes them red first.
        t.bgDark = 0x101830; t.bgLight = 0xF0F0F0; t.groundFar = 0xA8B4B8; t.ground = 0x8A8A80;
        t.fog = 0xB4D2EB; t.sky = 0x78B4E6; t.hudBar = 0x202838;
        t.edges = new int[] {0x6E6E6E, 0x505050, 0x787878, 0x5A5A5A, 0x707070};
        t.blocks = new int[][] {{0xB45A3C, 1500, 900}, {0x5A7896, 1200, 1100}, {0xC8B478, 1800, 800},
            {0x6E7D87, 900, 1400}};
        t.road = new RoadStyle(0x505458, 0xC82828, 0xE6E6E6, 0xF0F0F0);
        // geometry shortens the straights: 30 becomes 8, 25 becomes 7, 20 becomes 5, 40 becomes 10
        // and 45 becomes 12. That gives 8 + 15 + 7 + 15 + 5 + 10 + 10 + 15 + 10 + 15 + 12 = 122
        // segments, the harbour value in LAP_SEGMENTS.
        t.sections = new int[][] {s(30, 0, 0, RIGHT), s(15, 6, 0, RIGHT), s(25, 0, 0, BOTH),
            s(15, 6, 0, NONE), s(20, 0, 2, NONE), s(10, -3, 0, NONE), s(10, 3, 0, LEFT),
            s(15, 6, 0, RIGHT), s(40, 0, 0, OVERPASS), s(15, 6, 0, NONE), s(45, 0, 0, RIGHT)};
        // One entry per rival; the array length becomes R in the record, and check accepts only
        // 2..7.
        t.rivalSpeed = new int[] {88, 86, 84};
        // health is written as one byte per rival, so it must stay within 1..255, and check
        // rejects 0.
        t.health = 100; t.strength = 100;

        // 1 OLD TOWN, DUSK: 2.8 km, two narrow lanes, houses, a town gate and an arch passage.
        t = tr[1] = track("old town", 2, 420, 4500, 100);
        t.bgDark = 0x281414; t.bgLight = 0xFFD2A0; t.groundFar = 0xB4785A; t.ground = 0x6E5A4B;
        t.fog = 0xC88C6E; t.sky = 0xE6966E; t.hudBar = 0x3C1E1E;
        t.edges = new int[] {0x6E6458, 0x504840, 0x786E62, 0x5A5046, 0x8C7D6E};
        t.blocks = new int[][] {{0xC8A078, 800, 1000}, {0xA0503C, 700, 1200}, {0xD2C8B4, 900, 900},
            {0x8C7864, 600, 1400}};
        t.road = new RoadStyle(0x5A5550, 0xB4A08C, 0x8C7864, 0xE6DCC8);
        // A one-segment OVERPASS stays one segment long after shortening ((1 + 3) / 4 = 1), and
        // len / 2 is 0, so that only segment carries the overpass.
        t.sections = new int[][] {s(25, 0, 0, BOTH), s(15, 6, 0, BOTH), s(20, 0, 0, BOTH),
            s(10, -8, 0, BOTH), s(10, 8, 0, BOTH), s(15, 0, 2, NONE), s(1, 0, 0, OVERPASS),
            s(14, 0, 0, BOTH), s(30, 6, 0, NONE), s(20, 0, 0, BOTH), s(12, -5, 0, BOTH),
            s(12, 5, 0, BOTH), s(8, 0, 0, TUNNEL), s(22, 0, 0, BOTH), s(15, 6, 0, BOTH),
            s(51, 0, 0, BOTH)};
        t.rivalSpeed = new int[] {89, 87, 85};
        t.health = 104; t.strength = 105;

        // 2 DESERT RUN, NOON: 3.1 km, two wide lanes, long straights, dunes, rocks and cacti.
        t = tr[2] = track("desert run", 2, 460, 6000, 600);
        t.bgDark = 0x3C2814; t.bgLight = 0xFFF0C8; t.groundFar = 0xE6C896; t.ground = 0xD2AA6E;
        t.fog = 0xF0DCB4; t.sky = 0x8CC8FA; t.hudBar = 0x503C1E;
        t.edges = new int[] {0xA0643C, 0x82502F, 0xAA6E46, 0x8C5A37, 0x967864};
        t.blocks = new int[][] {{0xB46E3C, 1400, 700}, {0x965A32, 2200, 1200}, {0xC8825A, 3000, 1800},
            {0x3C7832, 80, 300}};
        t.road = new RoadStyle(0x64605A, 0xC83C28, 0xF0E6D2, 0xF0D23C);
        t.sections = new int[][] {s(40, 0, 0, NONE), s(30, 3, 3, SPARSE), s(50, 0, 4, SPARSE),
            s(30, -3, 0, SPARSE), s(30, 0, 3, SPARSE), s(45, 4, 0, SPARSE), s(25, 0, 0, NONE),
            s(30, 3, 0, SPARSE), s(30, 3, 3, SPARSE)};
        t.rivalSpeed = new int[] {90, 88, 86};
        t.health = 108; t.strength = 110;

        // 3 RIVERSIDE, RAIN: 3.3 km, three lanes on wet asphalt, trees, a bridge and an underpass.
        t = tr[3] = track("riverside", 3, 500, 3500, 250);
        t.bgDark = 0x141E28; t.bgLight = 0xB4C8D2; t.groundFar = 0x8C969B; t.ground = 0x4B6441;
        t.fog = 0x96A0A5; t.sky = 0x7D8791; t.hudBar = 0x1E2832;
        t.edges = new int[] {0x5A5F64, 0x3C4146, 0x646970, 0x464B50, 0x646E78};
        t.blocks = new int[][] {{0x2D5A2D, 300, 700}, {0x3C6E37, 400, 900}, {0x8C8278, 1000, 800},
            {0x5F6973, 1200, 600}};
        t.road = new RoadStyle(0x3A3D42, 0xB43232, 0xC8C8C8, 0xDCDCDC);
        t.sections = new int[][] {s(30, 0, 0, LEFT), s(20, -3, 0, LEFT), s(25, 0, 2, NONE),
            s(1, 0, 0, OVERPASS), s(24, 0, 0, RIGHT), s(20, 6, 0, RIGHT), s(30, 0, 0, LEFT),
            s(12, 0, 0, TUNNEL), s(18, 5, 0, NONE), s(30, 0, 3, SPARSE), s(15, -4, 0, SPARSE),
            s(25, 0, 0, LEFT), s(25, 6, 0, RIGHT), s(20, 0, 0, NONE), s(20, 6, 0, LEFT),
            s(15, 0, 0, LEFT)};
        t.rivalSpeed = new int[] {91, 89, 87, 85};
        t.health = 112; t.strength = 115;

        // 4 MOUNTAIN, FOG: 3.6 km, two lanes, steep hills, hairpins, rock walls, two tunnels.
        t = tr[4] = track("mountain", 2, 420, 2500, 100);
        t.bgDark = 0x1E2328; t.bgLight = 0xE6EBF0; t.groundFar = 0xC8D0D2; t.ground = 0x5A6E50;
        t.fog = 0xC3CBCD; t.sky = 0xB4BEC3; t.hudBar = 0x282D32;
        t.edges = new int[] {0x5A5550, 0x46413C, 0x645F5A, 0x504B46, 0x787068};
        t.blocks = new int[][] {{0x6E6964, 2000, 1500}, {0x827D73, 1600, 2200}, {0x284632, 400, 1200},
            {0xE6EBF0, 1200, 500}};
        t.road = new RoadStyle(0x48484A, 0xC81E1E, 0xF0F0F0, 0xF0F0F0);
        t.sections = new int[][] {s(20, 0, 4, NONE), s(30, 0, 5, WALL_R), s(24, 7, 0, WALL_R),
            s(20, 0, 5, NONE), s(15, -6, 0, WALL_L), s(16, 0, 0, TUNNEL), s(20, 4, 4, SPARSE),
            s(24, -7, 0, WALL_L), s(30, 0, 6, SPARSE), s(20, 7, 0, WALL_R), s(20, 0, 0, TUNNEL),
            s(25, 5, 0, SPARSE), s(30, 0, 5, WALL_R), s(15, -5, 0, SPARSE), s(30, 6, 0, WALL_R),
            s(21, 0, 0, NONE)};
        t.rivalSpeed = new int[] {92, 90, 88, 86};
        t.health = 116; t.strength = 120;

        // 5 DOWNTOWN, NIGHT: 3.9 km, four lanes, towers, two overpasses and an underpass.
        t = tr[5] = track("downtown", 4, 600, 4000, 150);
        t.bgDark = 0x0A0A14; t.bgLight = 0xFFE678; t.groundFar = 0x1E1E3C; t.ground = 0x1E1E28;
        t.fog = 0x14142D; t.sky = 0x0A0F23; t.hudBar = 0x14141E;
        t.edges = new int[] {0x32323C, 0x1E1E28, 0x3C3C46, 0x28283A, 0x2D2D37};
        t.blocks = new int[][] {{0x283250, 1200, 4000}, {0x3C2D50, 1500, 3000}, {0x5A5A78, 1000, 2500},
            {0xB43C8C, 800, 1500}};
        t.road = new RoadStyle(0x2A2A30, 0xB4B41E, 0x1E1E1E, 0xE6E6B4);
        t.sections = new int[][] {s(35, 0, 0, BOTH), s(15, 6, 0, BOTH), s(40, 0, 0, BOTH),
            s(1, 0, 0, OVERPASS), s(29, 0, 0, BOTH), s(15, 6, 0, BOTH), s(20, 0, 0, TUNNEL),
            s(25, 0, 2, BOTH), s(15, -6, 0, BOTH), s(30, 0, 0, BOTH), s(15, 6, 0, BOTH),
            s(35, 0, 0, BOTH), s(15, 6, 0, BOTH), s(1, 0, 0, OVERPASS), s(34, 0, 0, BOTH),
            s(15, 6, 0, BOTH), s(50, 0, 0, BOTH)};
        t.rivalSpeed = new int[] {93, 91, 89, 87};
        t.health = 120; t.strength = 125;

        // 6 COAST ROAD, SUNSET: 4.2 km, three lanes, cliffs on the left, two headland tunnels.
        t = tr[6] = track("coast road", 3, 500, 5000, 150);
        t.bgDark = 0x2D140A; t.bgLight = 0xFFDCA0; t.groundFar = 0xE6A06E; t.ground = 0x7D8C4B;
        t.fog = 0xF0B48C; t.sky = 0xF08C50; t.hudBar = 0x3C1E14;
        t.edges = new int[] {0x785041, 0x5A3C32, 0x825A4B, 0x644637, 0x8C7364};
        t.blocks = new int[][] {{0xA0644B, 2000, 1800}, {0x8C5A46, 1600, 2400}, {0x3C5A32, 400, 1000},
            {0xF0DCC8, 1000, 700}};
        t.road = new RoadStyle(0x4B4646, 0xC83232, 0xF0F0F0, 0xF0F0F0);
        t.sections = new int[][] {s(30, 0, 0, SPARSE), s(25, 4, 3, WALL_L), s(30, 0, 0, SPARSE),
            s(20, -4, 0, WALL_L), s(30, 0, 4, SPARSE), s(18, 0, 0, TUNNEL), s(25, 5, 0, WALL_L),
            s(35, 0, 3, SPARSE), s(25, -3, 0, SPARSE), s(30, 3, 0, WALL_L), s(40, 0, 5, SPARSE),
            s(15, 0, 0, TUNNEL), s(25, 6, 0, WALL_L), s(26, 5, 0, SPARSE), s(20, -4, 0, SPARSE),
            s(26, 0, 0, NONE)};
        t.rivalSpeed = new int[] {95, 93, 91, 89, 87};
        t.health = 124; t.strength = 130;

        // 7 AIRFIELD, DAWN: 4.6 km, four lanes, runway straight, hangars, terminal underpass.
        t = tr[7] = track("airfield", 4, 600, 5500, 400);
        t.bgDark = 0x1E1932; t.bgLight = 0xFFF0DC; t.groundFar = 0xF0C8B4; t.ground = 0x6E8C5A;
        t.fog = 0xDCC8D2; t.sky = 0xC8AADC; t.hudBar = 0x28233C;
        t.edges = new int[] {0x8C8C91, 0x6E6E73, 0x96969B, 0x78787D, 0x969BA0};
        t.blocks = new int[][] {{0x8C96A0, 3000, 1200}, {0x6E7882, 2500, 1000}, {0xDCDCD2, 600, 2500},
            {0xC8C8BE, 1200, 800}};
        t.road = new RoadStyle(0x55555A, 0xF0C81E, 0x282828, 0xF0F0F0);
        t.sections = new int[][] {s(60, 0, 0, RIGHT), s(18, 5, 0, NONE), s(40, 0, 0, LEFT),
            s(1, 0, 0, OVERPASS), s(39, 0, 0, LEFT), s(18, 5, 0, NONE), s(70, 0, 0, NONE),
            s(12, -5, 0, NONE), s(12, 5, 0, NONE), s(18, 5, 0, RIGHT), s(45, 0, 2, RIGHT),
            s(16, 0, 0, TUNNEL), s(30, 0, 0, BOTH), s(18, 5, 0, NONE), s(63, 0, 0, RIGHT)};
        t.rivalSpeed = new int[] {96, 94, 92, 90, 88};
        t.health = 128; t.strength = 135;
        return tr;
    }

    /** Straight sections (curve 0) are shortened by this factor, rounded up (see geometry). */
    static final int STRAIGHT_DIVISOR = 4;

    /**
     * Lap lengths in segments (10 m each) after the straights are shortened, matching TEXT entry 0
     * strings 135..142 (the km figures in the track comments above are the unshortened lengths).
     */
    static final int[] LAP_SEGMENTS = {122, 151, 203, 175, 222, 170, 255, 190};

    // ---------------------------------------------------------------- road strips (ROAD.pak)

    /** Lane geometry exactly as loadTrack computes it; returns the lane boundary offsets. */
    static int[] laneBoundaries(int halfWidthRaw, int lanes) {
        // Worked for harbour (500, 3 lanes): roadHalfWidth 400, border 64, step (400 - 64) * 2 / 3
        // = 224, start -224 - 112 + 112 = -224, so the boundaries are -112 and 112.
        int roadHalfWidth = halfWidthRaw * 80 / 100;
        int border = roadHalfWidth * 16 / 100;
        int step = (roadHalfWidth - border) * 2 / lanes;
        // Starts at the leftmost lane centre; any lane count other than 2 or 3 takes the four-lane
        // branch.
        int offset = lanes == 2 ? -step : lanes == 3 ? -step - step / 2 : -2 * step;
        offset += step / 2;
        int[] b = new int[lanes - 1];
        for (int k = 0; k < lanes - 1; k++) {
            // Each boundary lies half a step past a lane centre. For two lanes at raw width 420,
            // step is 283 and the single boundary is -1, on the centre line.
            b[k] = offset + k * step + step / 2;
        }
        return b;
    }

    /** Pixel of the left half-row for a distance d (world units) from the road centre. */
    static int pixelFor(int d, int roadHalfWidth) {
        // Linear in distance from the centre: d = ±roadHalfWidth maps to pixel 0 (the road edge)
        // and d = 0 to 64, which the clamp pulls back to 63. With division truncating, d = -112 at
        // half width 400 gives 288 * 64 / 400 = 46.
        int x = (roadHalfWidth - Math.abs(d)) * ROAD_W / roadHalfWidth;
        return Math.max(0, Math.min(ROAD_W - 1, x));
    }

    static byte[] roadTga(RoadStyle style, int halfWidthRaw, int lanes, boolean even) {
        // Uses the same 80% scaling as laneBoundaries, so painted lines land where the loader puts
        // the lanes.
        int roadHalfWidth = halfWidthRaw * 80 / 100;
        // palette: 0 asphalt, 1 kerb, 2 line
        int[] palette = {style.asphalt, even ? style.kerbEven : style.kerbOdd, style.line};
        byte[] row = new byte[ROAD_W];
        // Pixels 0..4 are kerb; every other pixel keeps its default index 0, asphalt.
        for (int x = 0; x < 5; x++) {
            row[x] = 1;
        }
        // For half width 400 the shoulder ends 336 from the centre, at pixel 64 * 64 / 400 = 10,
        // so pixels 9 and 10 get the line colour.
        int edge = pixelFor(roadHalfWidth - roadHalfWidth * 16 / 100, roadHalfWidth);
        row[edge - 1] = 2;
        row[edge] = 2;
        // Lane lines go only on even strips; alternating even and odd segments is what makes them
        // dashed.
        if (even) {
            for (int b : laneBoundaries(halfWidthRaw, lanes)) {
                int x = pixelFor(b, roadHalfWidth);
                // Two-lane tracks land here: raw width 420 puts the boundary at -1, pixel 335 * 64
                // / 336 = 63. Four-lane tracks also have a boundary at 0, clamped to 63.
                if (x >= ROAD_W - 1) {
                    row[ROAD_W - 1] = 2; // centre line: mirrored into two pixels
                } else {
                    row[x - 1] = 2;
                    row[x] = 2;
                }
            }
        }
        // Emits an 18-byte TGA header, then the palette, then the 64 index bytes; checkRoad
        // re-reads exactly this layout.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0); // id length
        o.write(1); // colour map present
        o.write(1); // uncompressed colour-mapped
        u16(o, 0); // first colour
        u16(o, palette.length); // colour count
        o.write(24); // colour map entry bits
        u16(o, 0); // x origin
        u16(o, 0); // y origin
        u16(o, ROAD_W);
        u16(o, 1); // height
        o.write(8); // bits per pixel
        o.write(0x20); // top-down
        // TGA colour maps hold blue, green, red, so each 0xRRGGBB colour is written low byte
        // first.
        for (int c : palette) {
            o.write(c & 0xFF);
            o.write(c >> 8 & 0xFF);
            o.write(c >> 16 & 0xFF);
        }
        o.write(row, 0, row.length);
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- track records (TRACK.pak)

    static final int SLOPE_DENOM = 500, FINISH_LINE = 800, PIT_LANE = 100;

    /**
     * Little-endian; only the low 16 bits of v survive, so a negative value comes out as its
     * two's-complement pattern.
     */
    static void u16(ByteArrayOutputStream o, int v) {
        o.write(v & 0xFF);
        o.write(v >> 8 & 0xFF);
    }

    /**
     * Red, green, blue order, the reverse of the TGA palette bytes; In.rgb reads it back in this
     * order.
     */
    static void rgb(ByteArrayOutputStream o, int c) {
        o.write(c >> 16 & 0xFF);
        o.write(c >> 8 & 0xFF);
        o.write(c & 0xFF);
    }

    /** Expands the sections into per-segment curve, slope and type. */
    static int[][] geometry(Track t, int trackIndex) {
        List<int[]> segs = new ArrayList<>();
        // Seeding from the track index gives each track different block picks but the same picks
        // on every build, so the output files are reproducible.
        long seed = 0x5DEECE66DL * (trackIndex + 7);
        for (int[] sec : t.sections) {
            int len = sec[0], curve = sec[1], hill = sec[2];
            if (curve == 0) {
                // Straights are a quarter of their listed length, so that a 3-lap race held at
                // top speed takes about a minute; the curves keep their length (one full turn).
                len = (len + STRAIGHT_DIVISOR - 1) / STRAIGHT_DIVISOR;
            }
            char scenery = (char) sec[3];
            for (int i = 0; i < len; i++) {
                // A hill follows one full sine period over the section, so the pitch rises, falls
                // and sums to about zero. Hill 2 over the five segments of a shortened 20-length
                // straight gives 1, 2, 0, -2, -1.
                int slope = hill == 0 ? 0
                        : (int) Math.round(hill * Math.sin(2 * Math.PI * (i + 0.5) / len));
                // One 48-bit linear congruential step with the constants java.util.Random uses.
                // The seed advances once per segment whatever the scenery, so changing a section's
                // scenery does not shift later picks.
                seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
                // The top 31 of the 48 bits make rnd non-negative, so the modulo is a valid block
                // index.
                int rnd = (int) (seed >>> 17);
                int block = rnd % t.blocks.length;
                int type = 0;
                // A block type is 0x2000 plus a block index in the low 11 bits, with 0x800 marking
                // the left side. check masks with 0x7FF and compares the result against the block
                // count.
                switch (scenery) {
                    case LEFT:
                        // LEFT and RIGHT place a block on even segments only, so a block every 20
                        // m on that side.
                        type = i % 2 == 0 ? 0x2000 | 0x800 | block : 0;
                        break;
                    case RIGHT:
                        type = i % 2 == 0 ? 0x2000 | block : 0;
                        break;
                    case BOTH:
                        // BOTH alternates: even segments get a block on the right, odd segments on
                        // the left.
                        type = 0x2000 | (i % 2 == 0 ? 0 : 0x800) | block;
                        break;
                    case SPARSE:
                        // SPARSE puts one block every four segments, on the side chosen by bit 8
                        // of the same random value.
                        type = i % 4 == 1 ? 0x2000 | ((rnd >> 8 & 1) != 0 ? 0x800 : 0) | block : 0;
                        break;
                    case WALL_R:
                        // Walls skip the random pick: block 0 on most segments and block 1 on
                        // every third, so these tracks need at least two blocks.
                        type = 0x2000 | (i % 3 == 2 ? 1 : 0);
                        break;
                    case WALL_L:
                        type = 0x2000 | 0x800 | (i % 3 == 2 ? 1 : 0);
                        break;
                    case TUNNEL:
                        type = 4097;
                        break;
                    case OVERPASS:
                        // Only the middle segment of an OVERPASS section carries the bridge; for a
                        // one-segment section len / 2 is 0, so that segment does.
                        type = i == len / 2 ? 4096 : 0;
                        break;
                    default:
                        type = 0;
                }
                segs.add(new int[] {curve, slope, type});
            }
        }
        // Runs after all sections, overriding whatever the first section's scenery chose; check
        // rejects any other value on segment 0.
        segs.get(0)[2] = 0; // the start line segment stays plain
        return segs.toArray(new int[0][]);
    }

    /**
     * Linear search for a byte-identical strip already in the list. Either that index or the index
     * of the newly appended strip is written into the record as one byte, which is why main caps
     * the list at 255.
     */
    static int roadEntry(List<byte[]> road, byte[] tga) {
        for (int i = 0; i < road.size(); i++) {
            if (java.util.Arrays.equals(road.get(i), tga)) {
                return i;
            }
        }
        road.add(tga);
        return road.size() - 1;
    }

    static byte[] record(Track t, int index, List<byte[]> road) {
        // The same geometry array feeds both the curve/slope triplets and the later segment-type
        // list, so both hold the same N entries.
        int[][] geo = geometry(t, index);
        int n = geo.length;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // SPRITE block 104 + index, giving 104..111 for the eight tracks, the range check accepts.
        o.write(104 + index); // background block
        rgb(o, t.bgDark);
        rgb(o, t.bgLight);
        rgb(o, t.groundFar);
        rgb(o, t.ground);
        u16(o, t.fogStart);
        // Strips differ by style, width, lane count and parity, so two tracks sharing all of these
        // would reuse the same two ROAD entries.
        o.write(roadEntry(road, roadTga(t.road, t.halfWidthRaw, t.lanes, true)));
        o.write(roadEntry(road, roadTga(t.road, t.halfWidthRaw, t.lanes, false)));
        u16(o, 1); // heightStep
        u16(o, 0); // far tint end (none)
        u16(o, 600); // near tint start (none)
        for (int i = 0; i < 9; i++) {
            o.write(0);
        }
        u16(o, t.halfWidthRaw);
        // The game takes 80% of this value: 160 * 80 / 100 = 128, which check requires exactly.
        u16(o, 160); // focal length 128
        u16(o, 0);
        rgb(o, t.fog);
        rgb(o, t.sky);
        // Lane counts stay at most 4, so bit 7 is clear; check strips that bit with 0x7F before
        // its 2..4 test.
        o.write(t.lanes);
        // Enables every lane in both nibbles: three lanes give mask 7 and the byte 0x77.
        int mask = (1 << t.lanes) - 1;
        o.write(mask << 4 | mask);
        rgb(o, t.hudBar);
        u16(o, n);
        // Curve and slope go out as signed degree bytes that the game multiplies by four, which is
        // why check holds them to -32..31.
        for (int[] g : geo) {
            o.write(g[0] & 0xFF);
            o.write(g[1] & 0xFF);
            o.write(0);
        }
        for (int c : t.edges) {
            rgb(o, c);
        }
        // Constant values for the three slots the class header calls edgeOuterHeight, edgeMargin
        // and edgeHeight. check needs the third to be non-zero and below the first, and the second
        // to lie within 1..499.
        u16(o, FINISH_LINE);
        u16(o, PIT_LANE);
        u16(o, SLOPE_DENOM);
        // blockGap is unbounded; the three weights after it must stay at or below 255.
        u16(o, t.blockGap);
        u16(o, 220);
        u16(o, 150);
        u16(o, 200);
        u16(o, t.blocks.length);
        for (int[] b : t.blocks) {
            rgb(o, b[0]);
            u16(o, b[1]);
            u16(o, b[2]);
        }
        // The single package is an s8 part count of 0 followed by a u16 0; odd edge segments refer
        // to package 0, so it must exist.
        u16(o, 0); // objects
        u16(o, 1); // packages
        o.write(0); // package 0: no parts
        u16(o, 0);
        u16(o, 0); // packed entries
        // Segment types follow the packages, in the same order as the curve/slope triplets.
        for (int[] g : geo) {
            u16(o, g[2]);
        }
        // Rows are written leader first, and the leader gets 10 extra strength. Harbour rows get
        // strengths 110, 100, 100 and start values 6, 4, 2.
        int r = t.rivalSpeed.length;
        o.write(r);
        for (int i = 0; i < r; i++) {
            o.write(t.rivalSpeed[i]); // speed percent -> [0] = p * 256 / 100
            u16(o, 0); // [1]
            o.write(2 * (r - i)); // [2] = v * 1000: the leader row gets the largest value
            o.write(t.health); // [5] and [4]
            u16(o, t.strength + (i == 0 ? 10 : 0)); // [3]
        }
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- checks

    static void require(boolean ok, String what) {
        // Every check ends here; the exception stops main before either file is written.
        if (!ok) {
            throw new IllegalStateException("TrackPak: " + what);
        }
    }

    /** Byte reader with GameScreen's semantics (reads past the end give 255 / 65535). */
    static final class In {
        final byte[] b;
        /**
         * Read position; it keeps counting past the end, so check can compare it with the record
         * length and catch a reader that overran.
         */
        int p;

        In(byte[] b) {
            this.b = b;
        }

        /**
         * Past the end each call still advances p and returns 255, so a truncated record reads as
         * 0xFF bytes instead of failing here.
         */
        int u8() {
            if (p < b.length) {
                return b[p++] & 0xFF;
            }
            p++;
            return 255;
        }

        int s8() {
            // The cast through byte sign-extends, so 0xFF reads as -1.
            return (byte) u8();
        }

        int u16() {
            // Java evaluates the two calls left to right, so the first byte read is the low byte,
            // matching TrackPak.u16.
            return u8() | u8() << 8;
        }

        int s16() {
            return (short) u16();
        }

        int rgb() {
            // Red first, the order TrackPak.rgb writes.
            return u8() << 16 | u8() << 8 | u8();
        }
    }

    /**
     * Block numbers the background must not use; none of them falls in 104..111.
     */
    static final int[] RACE_SLOTS = {86, 87, 98, 99, 100, 102, 103, 112};

    /** Re-reads a record the way loadTrack does and checks what the race code relies on. */
    static void check(byte[] rec, int index, List<byte[]> road) {
        String w = "track " + index + ": ";
        In in = new In(rec);
        int bg = in.u8();
        // Holds for all eight tracks while record writes 104 + index; the next two checks still
        // catch a background chosen another way.
        require(bg >= 104 && bg <= 111, w + "background block");
        for (int s : RACE_SLOTS) {
            require(bg != s, w + "background block is a race slot");
        }
        require(bg < 12 || bg > 51, w + "background block is a car part slot");
        for (int i = 0; i < 4; i++) {
            in.rgb();
        }
        int fogStart = in.u16();
        require(fogStart < 8000, w + "fogStart must stay below 8000");
        int evenRoad = in.u8(), oddRoad = in.u8();
        // These are indices into the shared list, which is complete by the time main calls check.
        require(evenRoad < road.size() && oddRoad < road.size(), w + "ROAD entries");
        int heightStep = in.u16(), farEnd = in.u16(), nearStart = in.u16();
        require(heightStep != 0, w + "heightStep");
        // Only the exact values 4 and 512 are refused; record writes 0 and 600, which mean no
        // tint.
        require(farEnd != 4 && nearStart != 512, w + "tint limits");
        for (int i = 0; i < 9; i++) {
            in.u8();
        }
        int roadHalfWidth = in.u16() * 80 / 100;
        require(roadHalfWidth >= 2, w + "roadHalfWidth");
        int focal = in.u16() * 80 / 100;
        require(focal == 128, w + "focal length");
        in.u16();
        in.rgb();
        in.rgb();
        int laneInfo = in.u8();
        // Bit 7 is the reversed flag and is ignored for the lane count.
        int lanes = laneInfo & 0x7F;
        require(lanes >= 2 && lanes <= 4, w + "lane count 2..4 (others leave laneOffset stale)");
        in.u8();
        in.rgb();
        int n = in.u16();
        // Adding or resizing a section changes N, so LAP_SEGMENTS has to change with it.
        require(n == LAP_SEGMENTS[index], w + "length " + n + " != " + LAP_SEGMENTS[index]);
        require(n >= 71, w + "mode 1 needs segmentCount > 70");
        int[] curve = new int[n];
        int[] slope = new int[n];
        int heading = 0;
        for (int i = 0; i < n; i++) {
            int c = in.s8(), s = in.s8();
            require(c >= -32 && c <= 31 && s >= -32 && s <= 31, w + "curve/slope byte range");
            // Shifting by two converts degrees into 1440-per-turn units, and the -32..31 range
            // keeps the result inside a byte: 8 becomes 32 and -8 becomes -32.
            curve[i] = (byte) (c << 2);
            slope[i] = (byte) (s << 2);
            heading += curve[i];
            require(Math.abs(c) <= 8 && Math.abs(s) <= 8, w + "curve/slope within 8 degrees");
            require(in.u8() == 0, w + "flags");
        }
        // The signed sum over the lap must be exactly one turn in either direction. For harbour it
        // is 4 sections x 15 segments x 24 units = 1440, with the -3 and +3 sections cancelling.
        require(Math.abs(heading) == 1440, w + "lap must turn exactly once, turns " + heading);
        // projectRoad walks 8 segments from the camera: the accumulated heading must stay below a
        // quarter turn so that every step keeps moving away from the camera (dz > 0).
        for (int i = 0; i < n; i++) {
            int h = 0;
            // Each window is nine segments from segment i, wrapping round the lap with % n. With
            // every curve at most 8 degrees, a window reaches at most 9 x 32 = 288 units, under
            // the 300 limit.
            for (int k = 0; k < 9; k++) {
                h += curve[(i + k) % n];
                require(Math.abs(h) < 300, w + "curves too tight at " + i);
            }
        }
        // Skips the five edge colours.
        for (int i = 0; i < 5; i++) {
            in.rgb();
        }
        int finish = in.u16(), pit = in.u16(), denom = in.u16();
        // With the constants record writes, finish 800 is above denom 500, and pit 100 lies within
        // 1..499.
        require(denom != 0 && finish > denom && pit > 0 && pit < 500, w + "edge parameters");
        for (int i = 0; i < 4; i++) {
            int g = in.u16();
            // The first value is blockGap, which may exceed 255; the three shade weights may not.
            require(i == 0 || g <= 255, w + "blend weights");
        }
        int blockCount = in.u16();
        // Block indices live in the low 11 bits of a segment type, so fewer than 2048 fit. Wall
        // sections use block 1, hence at least two.
        require(blockCount >= 2 && blockCount < 2048, w + "block count");
        for (int i = 0; i < blockCount; i++) {
            in.rgb();
            // Width and height must both be positive. When the first fails the second is not read,
            // but require throws either way.
            require(in.s16() > 0 && in.s16() > 0, w + "block size");
        }
        int objects = in.u16();
        require(objects == 0, w + "objects");
        int packages = in.s16();
        require(packages >= 1, w + "package 0 needed by odd edge segments");
        for (int i = 0; i < packages; i++) {
            int parts = in.s8();
            require(parts >= 0, w + "part count");
            in.u16();
            require(parts == 0, w + "parts");
        }
        int packed = (short) in.u16();
        require(packed == 0, w + "packed entries");
        // Segment 0 must be plain, and 4096 and 4097 are the overpass and tunnel. 0x2000 types
        // carry a block index with the 0x800 side flag masked off, and any other value is
        // rejected.
        for (int i = 0; i < n; i++) {
            int type = in.u16();
            int kind = type & 0xF000;
            if (i == 0) {
                require(type == 0, w + "segment 0 must stay plain (start line)");
            } else if (type == 4096 || type == 4097) {
                require(packages >= 1, w + "edge needs package 0");
            } else if (kind == 0x2000) {
                require((type & 0x7FF) < blockCount, w + "block index at " + i);
            } else {
                require(type == 0, w + "unsupported segment type at " + i);
            }
        }
        int rivals = in.u8();
        require(rivals >= 2 && rivals <= 7, w + "rivals 2..7 (HUD icons 18+R and 29+R)");
        for (int i = 0; i < rivals; i++) {
            int speed = in.u8();
            require(speed > 0 && speed <= 100, w + "rival speed");
            in.u16();
            in.u8();
            // This is the health byte; the start byte read just before it is not checked.
            require(in.u8() > 0, w + "rival health must be > 0 to race");
            in.u16();
        }
        // p also counts reads past the end, so a short record fails here as well as one with
        // trailing bytes.
        require(in.p == rec.length, w + "record length " + rec.length + " but reader used " + in.p);
        // 92 fixed bytes, 5 per segment (three in the triplet and two in the type list), 7 per
        // block and 7 per rival. Harbour, with 122 segments, 4 blocks and 3 rivals, gives 92 + 610
        // + 28 + 21 = 751 bytes.
        require(rec.length == 92 + 5 * n + 7 * blockCount + 7 * rivals, w + "size formula");
    }

    /** Re-reads a ROAD entry the way readPakBytes and expandTiles do. */
    static void checkRoad(byte[] e, int index) {
        String w = "road " + index + ": ";
        In in = new In(e);
        // Walks the 18-byte TGA header field by field; the id field it names is skipped before the
        // palette, and roadTga writes its length as 0.
        int idLen = in.u8();
        in.u8();
        in.u8();
        int first = in.u16(), count = in.u16();
        require(in.u8() == 24, w + "24-bit palette");
        in.u16();
        in.u16();
        int width = in.u16(), height = in.u16();
        require(in.u8() == 8, w + "8 bpp");
        in.u8();
        in.p += idLen;
        // The palette must fit the 256 indices of an 8-bit image; roadTga uses three colours from
        // index 0.
        require(first + count <= 256, w + "palette range");
        // roadTga's 64 x 1 strips fall inside these limits.
        require(width >= 1 && width <= 127 && height >= 1 && height <= 255, w + "size");
        in.p += 3 * count;
        for (int i = 0; i < width * height; i++) {
            // Every pixel must name a palette entry; for these strips that means 0, 1 or 2.
            require(in.u8() < first + count, w + "pixel outside the palette");
        }
        require(in.p == e.length, w + "length");
    }

    public static void main(String[] args) throws IOException {
        // Wrong argument count exits with status 2 before anything is built.
        if (args.length != 1) {
            System.err.println("usage: java TrackPak <output directory>");
            System.exit(2);
        }
        Track[] tracks = tracks();
        List<byte[]> road = new ArrayList<>();
        byte[][] entries = new byte[tracks.length][];
        // Building the records also fills road, so the strip list is complete only after this
        // loop.
        for (int i = 0; i < tracks.length; i++) {
            entries[i] = record(tracks[i], i, road);
        }
        // All checks run before any write, so a failure leaves previously written pak files as
        // they were.
        for (int i = 0; i < road.size(); i++) {
            checkRoad(road.get(i), i);
        }
        // Each record stores its ROAD entry numbers in one byte.
        require(road.size() <= 255, "too many road entries");
        for (int i = 0; i < entries.length; i++) {
            check(entries[i], i, road);
        }
        File dir = new File(args[0]);
        PakWriter.write(new File(dir, "TRACK.pak"), entries);
        PakWriter.write(new File(dir, "ROAD.pak"), road.toArray(new byte[0][]));
        // km is N / 100 because a segment is 10 m, so harbour prints 1.22 km.
        for (int i = 0; i < entries.length; i++) {
            System.out.println("track " + i + " (" + tracks[i].label + "): " + entries[i].length
                    + " bytes, N=" + LAP_SEGMENTS[i] + " (" + LAP_SEGMENTS[i] / 100.0 + " km), "
                    + tracks[i].lanes + " lanes, " + tracks[i].rivalSpeed.length + " rivals");
        }
        System.out.println("ROAD.pak: " + road.size() + " entries");
    }
}
