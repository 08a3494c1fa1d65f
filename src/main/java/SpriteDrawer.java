/*
 * Plays a Sprite definition's animations: setAnimation or setStep picks the position, updateSize
 * caches the frame's width and height from Sprite.frameBounds, and each draw paints every part of
 * the current frame and then advances one tick. The step moves only inside draw, so an animation
 * that is not drawn stands still. Every path goes through currentFrame, which returns -1 for any
 * out-of-range sprite, animation, step or frame; that means zero size, zero bounds and no drawing.
 * Images come from GameScreen.frameImages by the module's block and the palette slot, with palette
 * 0 as the fallback.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the animations of a Sprite: selects an animation, steps it once per draw, reports the
 * current frame's size and bounds, and draws it with the images of GameScreen.frameImages in the
 * chosen palette slot. Several drawers may share one Sprite.
 */
public final class SpriteDrawer {

    // The sprite being drawn; null draws nothing
    public Sprite sprite;
    // A second reference that callers only ever drop
    public Object data;
    // Palette slot 0..3: the column of GameScreen.frameImages[block] to draw with
    public int palette;
    // Set when a one-shot animation has shown its last step; callers skip drawing while it is set
    public boolean finished;
    // Extent of the current frame
    public int width;
    /**
     * Set only by updateSize, as right minus left and bottom minus top of the current frame's
     * bounds.
     */
    public int height;
    // Position kept for the owner
    public int x;
    /**
     * draw takes its own coordinates and never reads x or y.
     */
    public int y;

    // Selected animation, current step in it, and draws spent on that step
    public int animation;
    public int step;
    /**
     * tick counts the draws already spent on step; advance moves the step on when tick reaches
     * that step's ticks value.
     */
    public int tick;

    /**
     * Selects animation id of the sprite and rewinds it. An id the sprite does not have gives an
     * empty frame: zero size and nothing drawn.
     */
    public void setAnimation(int id) {
        // Resetting step, tick and finished lets a one-shot animation be replayed by selecting it
        // again.
        animation = id;
        step = 0;
        tick = 0;
        finished = false;
        updateSize();
    }

    /**
     * Moves to the given step of the current animation and refreshes the frame size.
     */
    public void setStep(int newStep) {
        // newStep is not checked here; an out-of-range step gives zero size, and draw then paints
        // nothing and does not advance.
        step = newStep;
        tick = 0;
        finished = false;
        updateSize();
    }

    /**
     * Stores the current frame's bounds relative to the draw point: left, top, right, bottom.
     */
    public void readBounds(int[] bounds) {
        // bounds needs at least four slots; the values are copied into it, so the caller's array
        // is not tied to the sprite's table.
        int frame = currentFrame();
        if (frame < 0) {
            bounds[0] = 0;
            bounds[1] = 0;
            bounds[2] = 0;
            bounds[3] = 0;
            return;
        }
        short[] frameBounds = sprite.frameBounds[frame];
        bounds[0] = frameBounds[0];
        bounds[1] = frameBounds[1];
        bounds[2] = frameBounds[2];
        bounds[3] = frameBounds[3];
    }

    public void setPosition(int newX, int newY) {
        x = newX;
        y = newY;
    }

    /**
     * Draws the current frame at (drawX, drawY) on GameScreen.graphics, then steps the animation.
     */
    public void draw(int drawX, int drawY) {
        // Drawing to the screen graphics sends each part through GameScreen's clipped helper.
        draw(GameScreen.graphics, drawX, drawY);
    }

    /**
     * Draws the current frame at (drawX, drawY) on g, then steps the animation.
     */
    public void draw(Graphics g, int drawX, int drawY) {
        // Returning here skips advance as well, so an invalid position never steps and never
        // reports finished.
        int frame = currentFrame();
        if (frame < 0) {
            return;
        }
        Sprite s = sprite;
        short[] modules = s.frameModules[frame];
        if (modules != null && g != null) {
            for (int i = 0; i < modules.length; i++) {
                int module = modules[i];
                // A missing module, block or image skips only that part; the rest of the frame
                // still draws.
                if (module >= s.moduleBlocks.length) {
                    continue;
                }
                int block = s.moduleBlocks[module] & 0xFF;
                if (block >= GameScreen.frameImages.length || GameScreen.frameImages[block] == null) {
                    continue;
                }
                Image image = null;
                // A palette outside the block's slots, or a slot with no image, falls back to
                // palette 0.
                if (palette >= 0 && palette < GameScreen.frameImages[block].length) {
                    image = GameScreen.frameImages[block][palette];
                }
                if (image == null) {
                    image = GameScreen.frameImages[block][0];
                }
                if (image == null) {
                    continue;
                }
                int srcX = s.moduleX[module];
                int srcY = s.moduleY[module];
                int w = s.moduleWidths[module];
                int h = s.moduleHeights[module];
                // 2 is MIDP's TRANS_MIRROR; every other transform byte is drawn with transform 0.
                int transform = s.frameTransforms[frame][i] == 2 ? 2 : 0;
                int partX = drawX + s.frameX[frame][i];
                int partY = drawY + s.frameY[frame][i];
                if (g == GameScreen.graphics) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (partX, partY) is the part's
                    // top-left corner.
                    GameScreen.drawImageRegionClipped(g, image, srcX, srcY, w, h, transform, partX, partY, 20);
                } else if (w > 0 && h > 0 && srcX + w <= image.getWidth() && srcY + h <= image.getHeight()) {
                    // An off-screen target keeps its own clip: the clipped helper reads the
                    // clip size of the screen graphics.
                    g.drawRegion(image, srcX, srcY, w, h, transform, partX, partY, 20);
                }
            }
        }
        // advance runs even when g is null or parts were skipped, so the timing does not depend on
        // what was painted.
        advance();
    }

    // Index of the frame shown now, or -1 when there is none
    private int currentFrame() {
        // Checks the sprite and its arrays, then the animation index, the step index and the frame
        // index; the first failure gives -1.
        Sprite s = sprite;
        if (s == null || s.animFrames == null || s.frameModules == null) {
            return -1;
        }
        if (animation < 0 || animation >= s.animFrames.length || s.animFrames[animation] == null) {
            return -1;
        }
        short[] frames = s.animFrames[animation];
        if (step < 0 || step >= frames.length) {
            return -1;
        }
        int frame = frames[step];
        if (frame >= s.frameModules.length || s.frameModules[frame] == null) {
            return -1;
        }
        return frame;
    }

    private void updateSize() {
        int frame = currentFrame();
        if (frame < 0) {
            width = 0;
            height = 0;
            return;
        }
        short[] bounds = sprite.frameBounds[frame];
        // Example: bounds -10, -20, 15, 20 give a width of 25 and a height of 40.
        width = bounds[2] - bounds[0];
        height = bounds[3] - bounds[1];
    }

    // One draw spent on the current step; past the last step a looping animation starts over and
    // a one-shot one stays on its last step and reports finished.
    private void advance() {
        // Reached only from draw after currentFrame found a valid frame, so the animation and step
        // indices are in range here.
        Sprite s = sprite;
        short[] frames = s.animFrames[animation];
        // Example: with ticks 3, tick goes to 1 and 2 and returns, then reaches 3 and moves on, so
        // the step shows for three draws. Ticks 0 or 1 move on every draw.
        if (++tick < (s.animTicks[animation][step] & 0xFF)) {
            return;
        }
        tick = 0;
        if (step + 1 < frames.length) {
            step++;
        } else if (s.animLoops[animation]) {
            step = 0;
        } else {
            // The step stays on the last frame, and tick was reset above, so a caller that keeps
            // drawing sees finished set again on each pass.
            finished = true;
            return;
        }
        // The size is refreshed only when the step changed; a finished one-shot keeps its size.
        updateSize();
    }
}
