/**
 * The definition of one sprite: modules (rectangles cut from image blocks), frames (modules
 * placed relative to the draw point) and animations (frame sequences). The pixels are not held
 * here; they stay in GameScreen.frameImages[block][palette].
 *
 * The definition of sprite id is SPRITE.pak entry 113 + id (entries 0..112 are image blocks).
 * All values are little-endian and read with GameScreen's readers:
 *   u16 M; M x { u8 block, u16 x, u16 y, u16 w, u16 h }                 modules
 *   u16 F; F x { u16 P; P x { u16 module, s16 dx, s16 dy, u8 transform } } frames (0 or 2 = mirror)
 *   u16 A; A x { u8 flags (bit 0 = loop), u16 S; S x { u16 frame, u8 ticks } } animations
 * The pack is left open, so a batch of constructors reads it in one pass; the callers close it.
 */
public final class Sprite {

    // First SPRITE.pak entry holding a sprite definition
    private static final int FIRST_ENTRY = 113;

    // Modules
    byte[] moduleBlocks;
    /**
     * moduleX, moduleY, moduleWidths and moduleHeights give each module's rectangle inside the
     * image of its block in moduleBlocks; all are indexed by module number.
     */
    short[] moduleX;
    short[] moduleY;
    short[] moduleWidths;
    short[] moduleHeights;

    // Frames: parts, and per frame its bounds {left, top, right, bottom} relative to the draw point
    short[][] frameModules;
    /**
     * Per frame and per part, in file order: the module index, its offset from the draw point, and
     * its transform byte.
     */
    short[][] frameX;
    short[][] frameY;
    byte[][] frameTransforms;
    /**
     * The bounds are worked out while reading as the union of the parts' rectangles; the pack does
     * not hold them.
     */
    short[][] frameBounds;

    // Animations: steps of {frame, ticks}; a one-shot animation stops on its last step
    boolean[] animLoops;
    /**
     * animFrames holds frame indices; animTicks holds how many draws each step lasts, read by
     * SpriteDrawer as unsigned 0..255.
     */
    short[][] animFrames;
    byte[][] animTicks;

    /**
     * Reads the whole definition in format order from the entry's position; a failed read is
     * caught below and keeps what was read up to that point.
     */
    public Sprite(int id) {
        // The literal is the same instance the block loaders use, so an open pack is reused.
        GameScreen.openResource("/SPRITE.pak");
        // Entry numbers are offset by FIRST_ENTRY, so sprite id 0 is entry 113.
        GameScreen.seekResource(FIRST_ENTRY + id);
        try {
            // Counts are unsigned 16-bit values, 0..65535; a count of zero gives empty arrays.
            int count = GameScreen.readUnsignedShort();
            moduleBlocks = new byte[count];
            moduleX = new short[count];
            moduleY = new short[count];
            moduleWidths = new short[count];
            moduleHeights = new short[count];
            for (int i = 0; i < count; i++) {
                moduleBlocks[i] = (byte) GameScreen.readUnsignedByte();
                moduleX[i] = (short) GameScreen.readUnsignedShort();
                moduleY[i] = (short) GameScreen.readUnsignedShort();
                moduleWidths[i] = (short) GameScreen.readUnsignedShort();
                moduleHeights[i] = (short) GameScreen.readUnsignedShort();
            }

            count = GameScreen.readUnsignedShort();
            frameModules = new short[count][];
            frameX = new short[count][];
            frameY = new short[count][];
            frameTransforms = new byte[count][];
            // The bounds rows get their four slots up front, while the other frame arrays are
            // sized per frame below.
            frameBounds = new short[count][4];
            for (int i = 0; i < count; i++) {
                int parts = GameScreen.readUnsignedShort();
                frameModules[i] = new short[parts];
                frameX[i] = new short[parts];
                frameY[i] = new short[parts];
                frameTransforms[i] = new byte[parts];
                // The bounds are seeded from the first part (j == 0), so a frame with no parts
                // keeps 0, 0, 0, 0.
                int left = 0;
                int top = 0;
                int right = 0;
                int bottom = 0;
                for (int j = 0; j < parts; j++) {
                    int module = GameScreen.readUnsignedShort();
                    int dx = GameScreen.readShort();
                    int dy = GameScreen.readShort();
                    frameModules[i][j] = (short) module;
                    frameX[i][j] = (short) dx;
                    frameY[i][j] = (short) dy;
                    frameTransforms[i][j] = (byte) GameScreen.readUnsignedByte();
                    // A module index past the module table counts as zero size, so that part adds
                    // only its offset point to the bounds.
                    int w = module < moduleWidths.length ? moduleWidths[module] : 0;
                    int h = module < moduleHeights.length ? moduleHeights[module] : 0;
                    // Example: parts at (-10,-20) sized 20x40 and at (5,0) sized 10x10 give left
                    // -10, top -20, right max(10,15) = 15 and bottom max(20,10) = 20.
                    if (j == 0 || dx < left) {
                        left = dx;
                    }
                    if (j == 0 || dy < top) {
                        top = dy;
                    }
                    if (j == 0 || dx + w > right) {
                        right = dx + w;
                    }
                    if (j == 0 || dy + h > bottom) {
                        bottom = dy + h;
                    }
                }
                frameBounds[i][0] = (short) left;
                frameBounds[i][1] = (short) top;
                frameBounds[i][2] = (short) right;
                frameBounds[i][3] = (short) bottom;
            }

            count = GameScreen.readUnsignedShort();
            animLoops = new boolean[count];
            animFrames = new short[count][];
            animTicks = new byte[count][];
            for (int i = 0; i < count; i++) {
                // Only bit 0 of the flags byte is used; the other bits are read and dropped.
                animLoops[i] = (GameScreen.readUnsignedByte() & 1) != 0;
                int steps = GameScreen.readUnsignedShort();
                animFrames[i] = new short[steps];
                animTicks[i] = new byte[steps];
                for (int j = 0; j < steps; j++) {
                    animFrames[i][j] = (short) GameScreen.readUnsignedShort();
                    // Stored as a signed byte; SpriteDrawer masks it with 0xFF, so values up to
                    // 255 keep their meaning.
                    animTicks[i][j] = (byte) GameScreen.readUnsignedByte();
                }
            }
        } catch (Exception e) {
            // A broken definition leaves the sprite empty or partial; drawers treat missing
            // animations and frames as empty.
            if (animFrames == null) {
                // This runs only when the failure came before the animation arrays were made; it
                // makes them empty rather than null, while the module and frame arrays may still
                // be null or partly filled.
                animLoops = new boolean[0];
                animFrames = new short[0][];
                animTicks = new byte[0][];
            }
        }
    }

    /**
     * Drops the definition. The images in GameScreen.frameImages are left to the callers.
     */
    public void release() {
        // After this, SpriteDrawer's currentFrame sees a null animFrames, so every drawer sharing
        // this sprite draws nothing and reports zero size.
        moduleBlocks = null;
        moduleX = null;
        moduleY = null;
        moduleWidths = null;
        moduleHeights = null;
        frameModules = null;
        frameX = null;
        frameY = null;
        frameTransforms = null;
        frameBounds = null;
        animLoops = null;
        animFrames = null;
        animTicks = null;
    }
}
