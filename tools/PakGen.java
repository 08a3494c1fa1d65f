/*
 * Builds the three game data packs from tables kept in code and writes them to one directory.
 * First the glyph pixel art is drawn into a single font sheet, which records a box for each glyph.
 * Those boxes feed the definitions of sprites 0..2, and the definitions of all 42 sprites then
 * decide how large each of the 113 image blocks must be. Each block is encoded as a split indexed
 * PNG whose palette chunk changes per colour variant. Fonts get fixed metrics, and the Texts
 * tables become length-prefixed string lists once every character is checked against the glyph
 * set; main must run these steps in this order.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the placeholder data packs SPRITE.pak, FONT.pak and TEXT.pak.
 *
 * Run from the repository root:  javac -d target/tools tools/*.java && java -cp target/tools PakGen [outputDir]
 * The output directory defaults to src/main/resources. The output is deterministic.
 *
 * Pack container: u16 count, count x u32 offset (relative to the end of this header), data.
 * All numbers little-endian.
 *
 * SPRITE.pak
 *   0..112   image blocks: u16 headSize, u16 tailSize, u16 chunkSize, u16 chunkCount, head, tail,
 *            chunks. Image for variant v = head + chunk[v] + tail, a PNG: head = signature + IHDR,
 *            chunk = one PLTE (2 colours), tail = tRNS + IDAT + IEND. Colour variants therefore
 *            only swap the palette. Art is a flat one-colour rectangle with transparent corners
 *            (the corner keeps GameScreen.loadSpriteFrames' key-pixel test working); blocks 40,
 *            41, 42 hold the glyphs of fonts 0, 1, 2.
 *   113+id   definition of sprite id 0..41, read by Sprite:
 *            u16 M; M x {u8 block, u16 x, u16 y, u16 w, u16 h}
 *            u16 F; F x {u16 P; P x {u16 module, s16 dx, s16 dy, u8 transform}}
 *            u16 A; A x {u8 flags (bit 0 loop), u16 S; S x {u16 frame, u8 ticks}}
 * FONT.pak   entry 0: 3 x {u16 glyphCount, u16 maxCode, s16 spacing, s16 lineHeight,
 *            s16 spaceWidth, glyphCount x u16 code}; glyph g = animation g of sprite 0/1/2.
 * TEXT.pak   entries 0 (menus), 1 (about), 2 (race): u16 count, count x {u16 length, bytes}.
 */
public class PakGen {

    /**
     * Number of image block entries at the front of SPRITE.pak; sprite definitions start right
     * after them, so sprite id sits at entry 113 + id and every block index used below must stay
     * under this.
     */
    static final int BLOCKS = 113;
    /**
     * Number of sprite definitions written; ids 0..2 are fonts, 3..41 use the generic ANIMATIONS
     * layout.
     */
    static final int SPRITES = 42;
    // Animations defined for every sprite that is not a font: ids come from code and data bytes
    static final int ANIMATIONS = 64;
    // Palette variants of the art blocks (car paints use up to C+1 of them)
    static final int VARIANTS = 8;
    // Glyph cell in the font sheets
    static final int CELL_W = 6;
    static final int CELL_H = 8;
    /**
     * Printable ASCII from '!' to '~'; space is left out because fonts carry a separate space
     * width and textEntry lets spaces through without a glyph.
     */
    static final int FIRST_CODE = 33;
    static final int LAST_CODE = 126;

    /**
     * Maps a character to seven space-separated rows of five cells, where '#' is an inked pixel;
     * fontSheet rasterises it and textEntry uses its keys to accept characters.
     */
    static final Map<Character, String> GLYPHS = new HashMap<>();

    /**
     * Registers one glyph; calling it again for the same character replaces the earlier rows.
     */
    static void g(char c, String rows) {
        GLYPHS.put(c, rows);
    }

    static {
        // Upper case letters only: lower case is served by buildSprites pointing codes 'a'..'z' at
        // the upper case frames, and textEntry upper-cases before its lookup. The map ends up with
        // 68 glyphs (94 codes minus 26 lower case letters).
        g('!', "..#.. ..#.. ..#.. ..#.. ..#.. ..... ..#..");
        g('"', ".#.#. .#.#. ..... ..... ..... ..... .....");
        g('#', ".#.#. ##### .#.#. .#.#. .#.#. ##### .#.#.");
        g('$', "..#.. .#### #.#.. .###. ..#.# ####. ..#..");
        g('%', "##..# ##.#. ...#. ..#.. .#... .#.## #..##");
        g('&', ".##.. #..#. #.#.. .#... #.#.# #..#. .##.#");
        g('\'', "..#.. ..#.. ..... ..... ..... ..... .....");
        g('(', "...#. ..#.. .#... .#... .#... ..#.. ...#.");
        g(')', ".#... ..#.. ...#. ...#. ...#. ..#.. .#...");
        g('*', "..... ..#.. #.#.# .###. #.#.# ..#.. .....");
        g('+', "..... ..#.. ..#.. ##### ..#.. ..#.. .....");
        g(',', "..... ..... ..... ..... .##.. ..#.. .#...");
        g('-', "..... ..... ..... ##### ..... ..... .....");
        g('.', "..... ..... ..... ..... ..... .##.. .##..");
        g('/', "....# ...#. ...#. ..#.. .#... .#... #....");
        g('0', ".###. #...# #..## #.#.# ##..# #...# .###.");
        g('1', "..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.");
        g('2', ".###. #...# ....# ...#. ..#.. .#... #####");
        g('3', "####. ....# ....# .###. ....# ....# ####.");
        g('4', "...#. ..##. .#.#. #..#. ##### ...#. ...#.");
        g('5', "##### #.... ####. ....# ....# #...# .###.");
        g('6', ".###. #.... #.... ####. #...# #...# .###.");
        g('7', "##### ....# ...#. ..#.. .#... .#... .#...");
        g('8', ".###. #...# #...# .###. #...# #...# .###.");
        g('9', ".###. #...# #...# .#### ....# ....# .###.");
        g(':', "..... .##.. .##.. ..... .##.. .##.. .....");
        g(';', "..... .##.. .##.. ..... .##.. ..#.. .#...");
        g('<', "...#. ..#.. .#... #.... .#... ..#.. ...#.");
        g('=', "..... ..... ##### ..... ##### ..... .....");
        g('>', ".#... ..#.. ...#. ....# ...#. ..#.. .#...");
        g('?', ".###. #...# ....# ...#. ..#.. ..... ..#..");
        g('@', ".###. #...# #.### #.#.# #.### #.... .###.");
        g('A', ".###. #...# #...# ##### #...# #...# #...#");
        g('B', "####. #...# #...# ####. #...# #...# ####.");
        g('C', ".###. #...# #.... #.... #.... #...# .###.");
        g('D', "####. #...# #...# #...# #...# #...# ####.");
        g('E', "##### #.... #.... ####. #.... #.... #####");
        g('F', "##### #.... #.... ####. #.... #.... #....");
        g('G', ".###. #...# #.... #.### #...# #...# .####");
        g('H', "#...# #...# #...# ##### #...# #...# #...#");
        g('I', ".###. ..#.. ..#.. ..#.. ..#.. ..#.. .###.");
        g('J', "..### ...#. ...#. ...#. ...#. #..#. .##..");
        g('K', "#...# #..#. #.#.. ##... #.#.. #..#. #...#");
        g('L', "#.... #.... #.... #.... #.... #.... #####");
        g('M', "#...# ##.## #.#.# #.#.# #...# #...# #...#");
        g('N', "#...# ##..# #.#.# #..## #...# #...# #...#");
        g('O', ".###. #...# #...# #...# #...# #...# .###.");
        g('P', "####. #...# #...# ####. #.... #.... #....");
        g('Q', ".###. #...# #...# #...# #.#.# #..#. .##.#");
        g('R', "####. #...# #...# ####. #.#.. #..#. #...#");
        g('S', ".#### #.... #.... .###. ....# ....# ####.");
        g('T', "##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..");
        g('U', "#...# #...# #...# #...# #...# #...# .###.");
        g('V', "#...# #...# #...# #...# #...# .#.#. ..#..");
        g('W', "#...# #...# #...# #.#.# #.#.# #.#.# .#.#.");
        g('X', "#...# #...# .#.#. ..#.. .#.#. #...# #...#");
        g('Y', "#...# #...# .#.#. ..#.. ..#.. ..#.. ..#..");
        g('Z', "##### ....# ...#. ..#.. .#... #.... #####");
        g('[', ".###. .#... .#... .#... .#... .#... .###.");
        g('\\', "#.... .#... .#... ..#.. ...#. ...#. ....#");
        g(']', ".###. ...#. ...#. ...#. ...#. ...#. .###.");
        g('^', "..#.. .#.#. #...# ..... ..... ..... .....");
        g('_', "..... ..... ..... ..... ..... ..... #####");
        g('`', ".#... ..#.. ..... ..... ..... ..... .....");
        g('{', "...#. ..#.. ..#.. .#... ..#.. ..#.. ...#.");
        g('|', "..#.. ..#.. ..#.. ..#.. ..#.. ..#.. ..#..");
        g('}', ".#... ..#.. ..#.. ...#. ..#.. ..#.. .#...");
        g('~', "..... ..... .#... #.#.# ...#. ..... .....");
    }

    // ---------------------------------------------------------------- sprite definitions

    static final class Def {
        final List<int[]> modules = new ArrayList<>();   // block, x, y, w, h
        final List<int[][]> frames = new ArrayList<>();  // parts: module, dx, dy, transform
        final List<int[]> anims = new ArrayList<>();     // loop flag, then frame/ticks pairs

        /**
         * Returns the index of an identical rectangle if one exists, else appends it, so the 64
         * animations of a plain sprite end up sharing one module instead of writing 64 copies.
         */
        int module(int block, int x, int y, int w, int h) {
            for (int i = 0; i < modules.size(); i++) {
                int[] m = modules.get(i);
                if (m[0] == block && m[1] == x && m[2] == y && m[3] == w && m[4] == h) {
                    return i;
                }
            }
            modules.add(new int[] {block, x, y, w, h});
            return modules.size() - 1;
        }

        /**
         * Deduplicates by content through deepEquals, so two animations built from equal part
         * arrays point at the same frame index; the stored array is the one passed in.
         */
        int frame(int[][] parts) {
            for (int i = 0; i < frames.size(); i++) {
                if (java.util.Arrays.deepEquals(frames.get(i), parts)) {
                    return i;
                }
            }
            frames.add(parts);
            return frames.size() - 1;
        }
    }

    // Garage blocks of cars 0..9 (GameScreen.garageBlocks)
    static final int[][] GARAGE_BLOCKS = {
        {55, 56, 57, 58}, {59, 60, 61, 62}, {63, 64}, {65, 66, 67, 68}, {69, 70, 71, 72},
        {73, 74, 75, 76}, {77, 78, 79}, {81, 80}, {83, 82}, {84, 85}};

    // Race body blocks of cars 0..9 (CAR.pak record byte 0, see tools/CarPak.java)
    static final int[] RACE_BLOCKS = {89, 90, 91, 92, 93, 94, 95, 96, 97, 23};

    // Image block that sprite id draws from (animation matters for sprite 4 only)
    static int spriteBlock(int id, int anim) {
        // Fonts 0, 1, 2 take the glyph sheets in blocks 40, 41, 42.
        if (id <= 2) {
            return 40 + id;
        }
        if (id == 3) {
            return 51;
        }
        if (id == 4) {
            // Cycles through three blocks: animation 0 uses 52, 1 uses 53, 2 uses 54, 3 uses 52
            // again.
            return 52 + anim % 3;
        }
        if (id <= 14) {
            // Garage: frames 0..4 show the body, 5 the part of garage block [3], 6 that of [2]
            int[] blocks = GARAGE_BLOCKS[id - 5];
            // Cars with fewer blocks fall back to block [0]; for id 7, {63, 64}, animations 5 and
            // 6 both give 63, while for id 5 they give 58 and 57.
            if (anim == 5 && blocks.length > 3) {
                return blocks[3];
            }
            if (anim == 6 && blocks.length > 2) {
                return blocks[2];
            }
            return blocks[0];
        }
        // Ids 15..41 map one-to-one onto blocks 86..112, the last of which is BLOCKS - 1.
        return id + 71;
    }

    // Placeholder frame size {w, h} of animation anim of sprite id
    static int[] spriteSize(int id, int anim) {
        switch (id) {
            case 3:
                // Animations 4..11 of sprite 3 are 16x16; its other animations are 8x10, apart
                // from 2 and 3, which buildSprites later overrides to 5x5.
                return anim >= 4 && anim <= 11 ? new int[] {16, 16} : new int[] {8, 10};
            case 4:
                return new int[] {48, 32};
            case 15:
            case 16:
                return new int[] {24, 16};
            case 17:
            case 30:
                return new int[] {40, 30};
            case 29:
            case 41:
                return new int[] {16, 16};
            case 31:
                return anim <= 1 ? new int[] {18, 7} : new int[] {12, 10};
            case 32:
                return new int[] {40, 16};
            default:
                // Garage cars 5..14 (animation 1 is the car's badge, drawn at x 0 left of its
                // name at x 14 or 16, so it ends before x 14), race cars and other actors
                if (id <= 14) {
                    return anim == 1 ? new int[] {24, 12} : new int[] {56, 28};
                }
                return new int[] {32, 20};
        }
    }

    /**
     * Produces one Def per sprite id: fonts get one animation per character code, every other
     * sprite gets ANIMATIONS looping one-frame animations. Needs the glyph boxes from fontSheet,
     * and its modules later decide the block sizes in main.
     */
    static Def[] buildSprites(int[][] glyphBoxes) {
        Def[] defs = new Def[SPRITES];
        for (int id = 0; id < SPRITES; id++) {
            Def d = new Def();
            if (id <= 2) {
                // One animation per character code FIRST_CODE..LAST_CODE; lower case reuses the
                // upper case frames.
                int[] frameOfCode = new int[LAST_CODE + 1];
                for (int code = FIRST_CODE; code <= LAST_CODE; code++) {
                    int[] box = glyphBoxes[code];
                    if (box == null) {
                        continue;
                    }
                    // Each glyph becomes a module cut from its sheet at the glyph box, placed at
                    // offset 0,0 without transform.
                    int m = d.module(spriteBlock(id, 0), box[0], box[1], box[2], box[3]);
                    frameOfCode[code] = d.frame(new int[][] {{m, 0, 0, 0}});
                }
                for (int code = FIRST_CODE; code <= LAST_CODE; code++) {
                    // For example 'a' (97) takes the frame of 'A' (65); animation index g is
                    // therefore code - 33, matching the code list written by fontEntry.
                    int source = code >= 'a' && code <= 'z' ? code - 32 : code;
                    // Layout {loop flag, frame, ticks}: looping, one step of one tick.
                    d.anims.add(new int[] {1, frameOfCode[source], 1});
                }
            } else {
                for (int a = 0; a < ANIMATIONS; a++) {
                    int[] size = spriteSize(id, a);
                    // Module cut from the top-left corner of the block; main later enlarges the
                    // block so the rectangle fits.
                    int m = d.module(spriteBlock(id, a), 0, 0, size[0], size[1]);
                    // Sprite 4 is drawn at x 152 on the 132-pixel screen, so it hangs left of its
                    // point; every other sprite is centred on its point.
                    int dx = id == 4 ? -size[0] : -size[0] / 2;
                    // Centres the part vertically; for a 32x20 frame this gives dx -16, dy -10, so
                    // the stored offsets are negative.
                    int dy = -size[1] / 2;
                    if (id == 3 && (a == 2 || a == 3)) {
                        // Soft-key marks, drawn at the bottom corners (0,176) and (132,176): they
                        // sit inside the screen, in the 5-pixel corner left by the key labels.
                        size = new int[] {5, 5};
                        // The 8x10 module made just above remains in the list, since the same
                        // rectangle was already used by animation 0.
                        m = d.module(spriteBlock(id, a), 0, 0, size[0], size[1]);
                        // The left mark starts at its point and the right one ends there, and dy
                        // -5 puts both ends on the point's row, so a 5x5 mark placed at (132,176)
                        // covers x 127..131 and y 171..175.
                        dx = a == 2 ? 0 : -size[0];
                        dy = -size[1];
                    }
                    int f;
                    if (id >= 5 && id <= 14) {
                        // Car sprites serve the garage and the race: a second part from the race
                        // body block. Only one of the two blocks is loaded at a time; a part whose
                        // image is not loaded is skipped.
                        int race = d.module(RACE_BLOCKS[id - 5], 0, 0, size[0], size[1]);
                        f = d.frame(new int[][] {{m, dx, dy, 0}, {race, dx, dy, 0}});
                    } else {
                        f = d.frame(new int[][] {{m, dx, dy, 0}});
                    }
                    if (id == 31 && a == 3) {
                        // The HUD hint is a one-shot: shown for 40 draws, then finished
                        d.anims.add(new int[] {0, f, 40});
                    } else {
                        d.anims.add(new int[] {1, f, 1});
                    }
                }
            }
            defs[id] = d;
        }
        return defs;
    }

    /**
     * Serialises a Def in the SPRITE.pak definition layout: modules, then frames with their parts,
     * then animations, each list preceded by its u16 count.
     */
    static byte[] spriteEntry(Def d) {
        Out o = new Out();
        o.u16(d.modules.size());
        for (int[] m : d.modules) {
            o.u8(m[0]);
            o.u16(m[1]);
            o.u16(m[2]);
            o.u16(m[3]);
            o.u16(m[4]);
        }
        o.u16(d.frames.size());
        for (int[][] parts : d.frames) {
            o.u16(parts.length);
            for (int[] p : parts) {
                o.u16(p[0]);
                // Offsets are signed: masking keeps the two's complement low half, so -16 is
                // written as 0xFFF0 and reads back as s16 -16.
                o.u16(p[1] & 0xFFFF);
                o.u16(p[2] & 0xFFFF);
                o.u8(p[3]);
            }
        }
        o.u16(d.anims.size());
        for (int[] a : d.anims) {
            o.u8(a[0]);
            // Steps are the frame/ticks pairs that follow the loop flag: {1, f, 1} has length 3
            // and gives one step.
            o.u16((a.length - 1) / 2);
            for (int i = 1; i < a.length; i += 2) {
                o.u16(a[i]);
                o.u8(a[i + 1]);
            }
        }
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- images

    // Sizes of blocks drawn as whole images; sprite modules can only enlarge them
    static int[] defaultBlockSize(int block) {
        // Blocks with a fixed size here keep it unless a sprite module reaches past it, in which
        // case main enlarges them.
        if (block == 0) {
            return new int[] {100, 50};   // loading splash
        }
        if (block == 1) {
            // Menu backdrop: drawn at y 0, 11, 13 or -9 and covers everything above the bottom
            // panel (the screens only fill the rows it leaves), also cut at rows 69..99
            return new int[] {132, 176};
        }
        if (block == 2) {
            return new int[] {132, 13};   // panel
        }
        if (block == 3) {
            return new int[] {132, 1};    // selection bar line
        }
        if (block >= 4 && block <= 11) {
            return new int[] {132, 48};   // level icons, a 20-row window is cut out
        }
        if (block >= 43 && block <= 54) {
            return new int[] {132, 60};   // track and loading pictures
        }
        if (block >= 104 && block <= 111) {
            return new int[] {132, 40};   // race backgrounds
        }
        // Sized by the sprite modules cut from it, else 32x20
        return null;
    }

    /**
     * Integer HSV to packed 0xRRGGBB. For hue 47, sat 150, val 210: region 0, rem 199, p 86, t
     * 183, giving r 210, g 183, b 86. No channel exceeds val.
     */
    static int hsv(int hue, int sat, int val) {
        // hue 0..359, sat and val 0..255
        int region = hue / 60;
        // rem scales the position inside the 60-degree region to 0..255; the integer divisions
        // truncate at each step.
        int rem = (hue % 60) * 255 / 60;
        int p = val * (255 - sat) / 255;
        int q = val * (255 - sat * rem / 255) / 255;
        int t = val * (255 - sat * (255 - rem) / 255) / 255;
        int r, g, b;
        switch (region) {
            case 0: r = val; g = t; b = p; break;
            case 1: r = q; g = val; b = p; break;
            case 2: r = p; g = val; b = t; break;
            case 3: r = p; g = q; b = val; break;
            case 4: r = t; g = p; b = val; break;
            default: r = val; g = p; b = q; break;
        }
        return r << 16 | g << 8 | b;
    }

    /** Colours of the variants of a block. */
    static int[] blockColours(int block) {
        // The fixed font colours give the four text states; only four variants are made for the
        // font blocks.
        if (block == 40 || block == 41) {
            // normal, greyed (locked entries, captions), highlighted (the row under the cursor),
            // race
            return new int[] {0xFFFFFF, 0x808080, 0xFFD820, 0xFFFFFF};
        }
        if (block == 42) {
            return new int[] {0xFFD820, 0xFFFFFF, 0x808080, 0xFFD820};
        }
        // Block 0 has one variant; every other art block gets VARIANTS colours.
        int[] colours = new int[block == 0 ? 1 : VARIANTS];
        for (int v = 0; v < colours.length; v++) {
            // Hues step by 45 degrees per variant and by 47 per block, mod 360, so blocks next to
            // each other start from different hues.
            colours[v] = hsv((block * 47 + v * 45) % 360, 150, 210);
        }
        return colours;
    }

    /**
     * Builds one PNG chunk: big-endian length of the data only, type, data, then the CRC-32 taken
     * over type and data together, as PNG requires.
     */
    static byte[] chunk(String type, byte[] data) {
        Out o = new Out();
        o.be32(data.length);
        byte[] t = type.getBytes();
        o.bytes(t);
        o.bytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.be32((int) crc.getValue());
        return o.toByteArray();
    }

    /** An image block entry: indices (0 transparent, 1 colour), one PLTE chunk per colour. */
    static byte[] blockEntry(int w, int h, byte[] pixels, int[] colours) {
        // IHDR data: width and height big-endian, then bit depth 8, colour type 3 (indexed), and
        // compression, filter and interlace all 0.
        Out ihdr = new Out();
        ihdr.be32(w);
        ihdr.be32(h);
        ihdr.bytes(new byte[] {8, 3, 0, 0, 0});  // 8-bit palette indices
        Out head = new Out();
        head.bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        head.bytes(chunk("IHDR", ihdr.toByteArray()));

        // Each scanline is prefixed with a filter-type byte, so a 32x20 image needs 21 * 20 = 660
        // raw bytes.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            raw[y * (w + 1)] = 0;  // filter: none
            System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
        }
        // Level 9 with fixed input makes the compressed bytes the same on every run, which keeps
        // the output deterministic.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // deflate returns how many bytes it put in buf, and the loop runs until all input is
        // consumed and flushed.
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        // Frees the deflater's native state; it is not used again.
        deflater.end();
        Out tail = new Out();
        // The one-entry tRNS makes palette index 0 fully transparent; index 1 has no entry there
        // and so stays opaque.
        tail.bytes(chunk("tRNS", new byte[] {0}));
        tail.bytes(chunk("IDAT", z.toByteArray()));
        tail.bytes(chunk("IEND", new byte[0]));

        byte[][] chunks = new byte[colours.length][];
        for (int v = 0; v < colours.length; v++) {
            int c = colours[v];
            // Every variant palette has the same two entries, index 0 black and index 1 the
            // colour, so all PLTE chunks share one length.
            chunks[v] = chunk("PLTE", new byte[] {0, 0, 0, (byte) (c >> 16), (byte) (c >> 8), (byte) c});
        }
        byte[] headBytes = head.toByteArray();
        byte[] tailBytes = tail.toByteArray();
        Out o = new Out();
        o.u16(headBytes.length);
        o.u16(tailBytes.length);
        // Only the first chunk's length is written as chunkSize; a reader can step through the
        // variants at fixed strides because every PLTE chunk is 18 bytes long.
        o.u16(chunks[0].length);
        o.u16(chunks.length);
        // Head, tail and then the chunks, which is not the image order: a reader rebuilds variant
        // v as head + chunk[v] + tail, putting PLTE after IHDR and before tRNS and IDAT.
        o.bytes(headBytes);
        o.bytes(tailBytes);
        for (byte[] c : chunks) {
            o.bytes(c);
        }
        return o.toByteArray();
    }

    /** A flat rectangle with its four corner pixels transparent. */
    static byte[] rectPixels(int w, int h) {
        // Index 1 everywhere gives the flat colour; only the corners are switched to transparent
        // index 0.
        byte[] p = new byte[w * h];
        java.util.Arrays.fill(p, (byte) 1);
        // Images of two pixels or less in width or height keep no transparent corner.
        if (w > 2 && h > 2) {
            p[0] = 0;
            p[w - 1] = 0;
            p[(h - 1) * w] = 0;
            p[h * w - 1] = 0;
        }
        return p;
    }

    /**
     * Glyphs per sheet row; with 6-pixel cells the sheet is 96 pixels wide.
     */
    static final int SHEET_COLUMNS = 16;

    /** Glyph sheet pixels for the font blocks; fills boxes[code] = {x, y, w, h}. */
    static byte[] fontSheet(int[][] boxes, int w, int h) {
        // Cells are numbered only for characters that have glyphs, so the layout packs the 68
        // glyphs without gaps.
        byte[] p = new byte[w * h];
        int cell = 0;
        for (int code = FIRST_CODE; code <= LAST_CODE; code++) {
            String rows = GLYPHS.get((char) code);
            if (rows == null) {
                continue;
            }
            String[] r = rows.split(" ");
            // Each glyph must be exactly seven rows of five cells; anything else stops the run
            // instead of writing a broken sheet.
            if (r.length != 7) {
                throw new IllegalStateException("glyph " + (char) code);
            }
            int cx = (cell % SHEET_COLUMNS) * CELL_W;
            int cy = (cell / SHEET_COLUMNS) * CELL_H;
            cell++;
            // left and right start out of range so the first inked column sets both; a blank glyph
            // would leave a width of -5.
            int left = 5;
            int right = -1;
            for (int y = 0; y < 7; y++) {
                if (r[y].length() != 5) {
                    throw new IllegalStateException("glyph " + (char) code);
                }
                for (int x = 0; x < 5; x++) {
                    if (r[y].charAt(x) == '#') {
                        p[(cy + y) * w + cx + x] = 1;
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
                }
            }
            // The box is trimmed to the inked columns but always covers all seven rows: '!' inks
            // only column 2, so its box is {cx + 2, cy, 1, 7}.
            boxes[code] = new int[] {cx + left, cy, right - left + 1, 7};
        }
        return p;
    }

    // ---------------------------------------------------------------- fonts and text

    // {spacing, line height, space width} of fonts 0, 1, 2
    static final int[][] FONT_METRICS = {{1, 10, 3}, {1, 9, 3}, {1, 10, 3}};

    /**
     * Writes the three font records back to back; they differ only in their metrics, because all
     * three sheets share one glyph layout.
     */
    static byte[] fontEntry() {
        Out o = new Out();
        for (int f = 0; f < 3; f++) {
            // 94 glyphs; glyph g is animation g of the font sprite, so the code list below must
            // follow the same order as buildSprites.
            o.u16(LAST_CODE - FIRST_CODE + 1);
            o.u16(255);
            for (int m : FONT_METRICS[f]) {
                o.u16(m);
            }
            for (int code = FIRST_CODE; code <= LAST_CODE; code++) {
                o.u16(code);
            }
        }
        return o.toByteArray();
    }

    /**
     * minimum is the number of strings that must be present in the entry; a shorter table stops
     * the run.
     */
    static byte[] textEntry(String[] strings, int minimum) {
        if (strings.length < minimum) {
            throw new IllegalStateException("text entry has " + strings.length + " strings, needs " + minimum);
        }
        Out o = new Out();
        o.u16(strings.length);
        for (int i = 0; i < strings.length; i++) {
            String s = strings[i];
            if (s.isEmpty()) {
                throw new IllegalStateException("empty string " + i);
            }
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                // Newline and space pass without a glyph; other characters are looked up
                // upper-cased, so lower case text is accepted through the upper case glyphs.
                if (c != '\n' && c != ' ' && !GLYPHS.containsKey(Character.toUpperCase(c))) {
                    throw new IllegalStateException("no glyph for '" + c + "' in string " + i + ": " + s);
                }
            }
            // Length is the byte count, which matches the character count once every character has
            // passed the glyph check.
            byte[] b = s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            o.u16(b.length);
            o.bytes(b);
        }
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- output

    static final class Out extends ByteArrayOutputStream {
        /**
         * Little-endian writers for the pack formats; only be32, used for PNG fields, is
         * big-endian.
         */
        void u8(int v) {
            write(v & 0xFF);
        }

        /**
         * Keeps the low 16 bits, low byte first.
         */
        void u16(int v) {
            write(v & 0xFF);
            write(v >> 8 & 0xFF);
        }

        void be32(int v) {
            // The unsigned shift leaves just the top byte, so this byte needs no mask.
            write(v >>> 24);
            write(v >> 16 & 0xFF);
            write(v >> 8 & 0xFF);
            write(v & 0xFF);
        }

        void bytes(byte[] b) {
            write(b, 0, b.length);
        }
    }

    public static void main(String[] args) throws IOException {
        // Creates the output directory and any missing parents.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();

        // Font sheet layout (the same for the three font blocks)
        int rowsNeeded = (GLYPHS.size() + SHEET_COLUMNS - 1) / SHEET_COLUMNS;
        int sheetW = SHEET_COLUMNS * CELL_W;
        int sheetH = rowsNeeded * CELL_H;
        int[][] glyphBoxes = new int[LAST_CODE + 1][];
        // Fills glyphBoxes as a side effect; buildSprites needs those boxes, so this call must
        // come first.
        byte[] sheet = fontSheet(glyphBoxes, sheetW, sheetH);

        Def[] defs = buildSprites(glyphBoxes);

        // Block sizes: defaults, enlarged to hold every module cut from them
        int[][] sizes = new int[BLOCKS][];
        // Fixed sizes first; null marks blocks whose size comes only from the modules cut from
        // them.
        for (int b = 0; b < BLOCKS; b++) {
            sizes[b] = defaultBlockSize(b);
        }
        for (Def d : defs) {
            for (int[] m : d.modules) {
                int b = m[0];
                // Starting at 1x1 lets the first module set the size: a 56x28 module at 0,0 gives
                // {56, 28}.
                if (sizes[b] == null) {
                    sizes[b] = new int[] {1, 1};
                }
                // Sizes only grow to the furthest right and bottom edge of any module, never
                // shrink below a default.
                sizes[b] = new int[] {Math.max(sizes[b][0], m[1] + m[3]), Math.max(sizes[b][1], m[2] + m[4])};
            }
        }
        for (int b = 0; b < BLOCKS; b++) {
            if (sizes[b] == null) {
                // Blocks that no module uses and that have no default size get the plain 32x20.
                sizes[b] = new int[] {32, 20};
            }
        }

        List<byte[]> sprite = new ArrayList<>();
        for (int b = 0; b < BLOCKS; b++) {
            // The font blocks all use the shared glyph sheet, so the sizes computed for them are
            // not used.
            if (b >= 40 && b <= 42) {
                sprite.add(blockEntry(sheetW, sheetH, sheet, blockColours(b)));
            } else {
                sprite.add(blockEntry(sizes[b][0], sizes[b][1], rectPixels(sizes[b][0], sizes[b][1]), blockColours(b)));
            }
        }
        // Definitions follow the 113 blocks, which puts sprite id at entry 113 + id.
        for (Def d : defs) {
            sprite.add(spriteEntry(d));
        }
        PakWriter.write(new File(dir, "SPRITE.pak"), sprite.toArray(new byte[0][]));

        List<byte[]> font = new ArrayList<>();
        font.add(fontEntry());
        PakWriter.write(new File(dir, "FONT.pak"), font.toArray(new byte[0][]));

        List<byte[]> text = new ArrayList<>();
        // The minimums are the string counts the game reads: 153 menu strings plus 32 option
        // names, 98 about lines, 87 race strings.
        text.add(textEntry(Texts.MENU, 153 + 32));
        text.add(textEntry(Texts.ABOUT, 98));
        text.add(textEntry(Texts.RACE, 87));
        PakWriter.write(new File(dir, "TEXT.pak"), text.toArray(new byte[0][]));
    }
}

/**
 * The game's strings, plain ASCII of our own. Screen: 132 x 176 pixels; font glyphs are 1..5
 * pixels wide plus 1 pixel spacing, so about 22 characters fit a line.
 */
final class Texts {

    /**
     * Spliced into both MENU and RACE by concat, at indices 94..103 and 61..70; adding or removing
     * a name shifts every later index in both tables.
     */
    static final String[] CAR_NAMES = {
        "HATCH GT", "COUPE S", "ROADSTER", "MUSCLE V8", "RALLY 4WD",
        "TOURER", "SPIDER", "SUPER GT", "PROTO X", "HYPER R"};

    /** TEXT.pak entry 0: menus. 0..152 are read by the code, 153..184 are CAR.pak option names. */
    static final String[] MENU = concat(new String[] {
        /* 0 */ "LOADING...",
        /* 1 */ ">",
        /* 2-8 main menu */ "QUICK RACE", "CAREER", "GARAGE", "OPTIONS", "HELP", "ABOUT", "EXIT",
        /* 9 */ "SELECT MODE",
        /* 10-13 modes */ "CIRCUIT", "DUEL", "SCORE RUN", "TAKEDOWN",
        /* 14-16 */ "UNITS", "SOUND", "VIBRATION",
        /* 17/18 */ "OFF", "ON",
        /* 19-22 volume */ "OFF", "LOW", "MEDIUM", "HIGH",
        /* 23/24 */ "METRIC", "IMPERIAL",
        /* 25-33 help pages */
        "STEER WITH LEFT AND RIGHT. KEEP THE CAR ON THE ROAD TO HOLD YOUR SPEED.",
        "PRESS UP TO SPEED UP AND DOWN TO BRAKE. BRAKE BEFORE SHARP BENDS.",
        "FILL THE NITRO BAR BY DRIVING WELL, THEN USE IT FOR A BURST OF SPEED.",
        "STAY CLOSE BEHIND A CAR TO SLIPSTREAM, THEN PASS IT.",
        "CAREER HAS FOUR MODES. WIN RACES TO OPEN NEW MODES AND TRACKS.",
        "THE PANEL SHOWS YOUR SPEED, NITRO AND PLACE IN THE RACE.",
        "CRASHES COST MONEY FOR REPAIRS. AVOID WALLS AND TRAFFIC.",
        "EARN MONEY FOR PLACES, TRICKS AND CLEAN DRIVING.",
        "SPEND YOUR MONEY IN THE GARAGE ON NEW CARS AND PARTS.",
        /* 34 */ "PRIZES",
        /* 35-37 mode 0 tips */ "BRAKE EARLY, EXIT FAST.", "USE NITRO ON LONG STRAIGHTS.", "SLIPSTREAM TO CATCH UP.",
        /* 38-41 mode descriptions */
        "RACE 3 LAPS AND FINISH FIRST.",
        "BEAT ONE RIVAL AND WIN A PRIZE.",
        "SCORE POINTS WITH STUNTS AND HITS.",
        "RAM THE TARGET CAR UNTIL IT STOPS.",
        /* 42-44 picture captions */ "READY TO RACE", "TUNED AND FAST", "NIGHT DRIVE",
        /* 45 */ "RESULTS",
        /* 46 */ "YOU ARE",
        /* 47 */ "BANK",
        /* 48 */ "RACE TOTAL",
        /* 49/50 */ "DUEL TOTAL", "RIVAL BEATEN",
        /* 51 */ "TAKEDOWN",
        /* 52-59 score pairs */ "NEAR MISS", "RAMS", "CLOSE PASS", "HITS", "BUMPS", "CONTACT", "DRIFTS", "AIR TIME",
        /* 60-64 */ "TOP SPEED", "SLIPSTREAM", "BONUS", "NITRO", "PRIZE",
        /* 65 */ "REPAIRS",
        /* 66-68 mode 3 */ "TAKEDOWNS", "SCRAPES", "BOUNTY",
        /* 69-71 */ "1ST", "2ND", "3RD",
        /* 72-75 */ "NEW MODE", "NEW TRACK", "NEW CAR", "NEW PART",
        /* 76-79 */ "NEW MODES", "NEW TRACKS", "NEW CARS", "NEW PARTS",
        /* 80-82 */ "EASY", "MEDIUM", "HARD",
        /* 83 */ "BACK",
        /* 84 */ "NEXT",
        /* 85/86 */ "NO", "YES",
        /* 87 */ "OK",
        /* 88 */ "-",
        /* 89 */ "RACE",
        /* 90 */ "SOUND ON?",
        /* 91 */ "PRESS ANY KEY",
        /* 92 */ "QUIT GAME?",
        /* 93 */ "NEED",
    }, CAR_NAMES, new String[] {
        /* 104-106 */ "TOP SPEED", "POWER", "WEIGHT",
        /* 107/108 */ "0-100 KMH", "0-60 MPH",
        /* 109/110 */ "UPGRADE", "RACE",
        /* 111-118 categories */ "PAINT", "BODY", "SPOILER", "RIMS", "ENGINE", "TURBO", "TYRES", "WEIGHT",
        /* 119-126 tracks */ "HARBOUR", "OLD TOWN", "DESERT RUN", "RIVERSIDE", "MOUNTAIN", "DOWNTOWN", "COAST ROAD", "AIRFIELD",
        /* 127-134 captions */ "DAY", "DUSK", "NOON", "RAIN", "FOG", "NIGHT", "SUNSET", "DAWN",
        /* 135-142 metric */ "1.2 KM", "1.5 KM", "2.0 KM", "1.8 KM", "2.2 KM", "1.7 KM", "2.6 KM", "1.9 KM",
        /* 143-150 imperial */ "0.8 MI", "0.9 MI", "1.3 MI", "1.1 MI", "1.4 MI", "1.1 MI", "1.6 MI", "1.2 MI",
        /* 151 */ "LEVEL",
        /* 152 */ "LENGTH",
        /* 153-184 CAR.pak option names: 153 + category * 4 + option */
        "FACTORY PAINT", "RACING PAINT", "NIGHT PAINT", "CHROME PAINT",
        "STOCK BODY", "SPORT BODY", "WIDE BODY", "RACE BODY",
        "NO SPOILER", "LIP SPOILER", "WING", "BIG WING",
        "STOCK RIMS", "SPORT RIMS", "CHROME RIMS", "RACE RIMS",
        "STOCK ENGINE", "ENGINE TUNE", "BIG BORE", "RACE ENGINE",
        "NO TURBO", "SMALL TURBO", "TURBO", "TWIN TURBO",
        "STOCK TYRES", "SPORT TYRES", "SLICKS", "RACE SLICKS",
        "STOCK WEIGHT", "LIGHT PANELS", "CARBON PARTS", "STRIPPED",
    });

    /** TEXT.pak entry 1: about screen. 0..95 scroll (1 gets the MIDlet-Version), 97 soft key. */
    static final String[] ABOUT = about();

    /**
     * Pads the credit lines with "\n" entries up to index 95, then fixes the soft key strings at
     * 96 and 97, so there are always 98 entries whatever the number of credit lines.
     */
    static String[] about() {
        String[] lines = {
            "STREET RACER",
            "VERSION",
            "\n",
            "A RACING GAME FOR",
            "MIDP 2.0 PHONES",
            "\n",
            "PROGRAMMING",
            "THE DEVELOPERS",
            "\n",
            "GRAPHICS",
            "PLACEHOLDER ART",
            "\n",
            "TEXT AND DATA",
            "THE DEVELOPERS",
            "\n",
            "THANKS FOR PLAYING!",
        };
        String[] all = new String[98];
        for (int i = 0; i < all.length; i++) {
            // Newline-only strings pass the glyph check and fill the rest of the scroll.
            all[i] = i < lines.length ? lines[i] : "\n";
        }
        all[96] = "-";
        all[97] = "BACK";
        return all;
    }

    /** TEXT.pak entry 2: race. */
    static final String[] RACE = concat(new String[] {
        /* 0 */ "LOADING...",
        /* 1 */ "-",
        /* 2-6 pause menu */ "RESUME", "SOUND", "VIBRATION", "QUIT RACE", "EXIT GAME",
        /* 7-10 */ "OFF", "LOW", "MEDIUM", "HIGH",
        /* 11/12 */ "OFF", "ON",
        /* 13 */ "ARE YOU SURE?",
        /* 14/15 */ "NO", "YES",
        /* 16/17 */ "-", "-",
        /* 18 */ "SELECT",
        /* 19-44 event messages 1..26 */
        "DRIFT BONUS", "AIR BONUS", "OVERTAKE", "SLIPSTREAM", "CLEAN DRIVING", "TOP SPEED!",
        "SHORTCUT", "JUMP!", "CONTACT", "BUMP", "HIT!", "GOOD HIT", "BIG HIT", "SMASH!",
        "CRASH", "WRECKED", "POINTS!", "CLOSE PASS", "CLOSE PASS!", "NEAR MISS", "NEAR MISS!",
        "RAM!", "NEAR MISS!!", "CLOSE PASS!!", "BUMP!", "DISTANCE",
        /* 45 */ "CRASHED!",
        /* 46/47 */ "REPAIRS", "$",
        /* 48/49 */ "YOU WIN!", "YOU LOSE",
        /* 50 */ "PRIZE",
        /* 51 */ "RIVAL ESCAPED",
        /* 52 */ "DUEL AGAINST",
        /* 53 */ "POINTS",
        /* 54/55 */ "TARGET DOWN!", "TARGET ESCAPED",
        /* 56-60 race titles */ "CIRCUIT", "DUEL", "SCORE RUN", "TAKEDOWN", "QUICK RACE",
    }, CAR_NAMES, new String[] {
        /* 71 */ "-",
        /* 72 */ "PRESS ANY KEY",
        /* 73-77 mode 2 */ "SCORE POINTS", "HIT OTHER CARS", "JUMP AND DRIFT", "KEEP UP SPEED", "RACE 3 LAPS",
        /* 78-80 mode 3 */ "RAM THE TARGET", "UNTIL IT STOPS", "MIND THE TRAFFIC",
        /* 81-83 mode 1 */ "BEAT YOUR RIVAL", "STAY AHEAD", "WIN THE PRIZE",
        /* 84-86 mode 0 */ "RACE 3 LAPS", "FINISH FIRST", "AVOID CRASHES",
    });

    /**
     * Joins the arrays in order; each index in MENU and RACE depends on the lengths of every
     * earlier part.
     */
    static String[] concat(String[]... parts) {
        List<String> all = new ArrayList<>();
        for (String[] p : parts) {
            for (String s : p) {
                all.add(s);
            }
        }
        return all.toArray(new String[0]);
    }
}
