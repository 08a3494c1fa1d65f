import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static int[] frameOrder = { 0, 2, 1, 3, 5, 4, 7, 6 };
    
    /**
     * Each drawing helper here skips its final draw call while this is 0; clipping work still
     * runs.
     */
    public static int drawEnabled = 1;
    
    public static Graphics graphics;
    
    public static InputStream resourceStream;
    
    public static int frameCounter;
    
    public static long elapsedTime;
    
    public static long lastFrameTime;
    
    public static int timeStep;
    
    public static int cameraX3;
    
    public static boolean blinkFlag;
    
    public static boolean hudVisible;
    
    public static int frameDelay;
    
    public static boolean hardMode;
    
    public static int countdown;
    
    public static int animStep2;
    
    public static int cursorIndex;
    
    public static int bonusPoints;
    
    public static int carIndex;
    
    public static boolean gameOver;
    
    public static boolean fadeIn;
    
    public static int[] playerData;
    
    public static int[] dropTable;
    
    public static int[] animFrame;
    
    public static int[][][] carStats;
    
    public static String[] infoTexts;
    
    public static Image[] images;
    
    public static int chosenIndex;
    
    public static boolean bonusShown;
    
    public static int[] bonusValues;
    
    public static boolean flagB;
    
    public static boolean flagC;
    
    public static boolean flagD;
    
    public static boolean flagE;
    
    public static int cursorX;
    
    public static int bestScore;
    
    public static int levelCount;
    
    public static int unlockedLevels;
    
    public static int phase;
    
    public static int[] levelFlags;
    
    public static int coins;
    
    public static int distance;
    
    public static int bonusMask;
    
    public static int[] collectedMask;
    
    public static int[] achievementBits;
    
    public static int bonusMeter;
    
    public static int clearCount;
    
    public static int baseBonus;
    
    public static int bonusPoints2;
    
    public static int ammoCount;
    
    public static int coinCount;
    
    public static int currentLevel;
    
    public static int actionCounter;
    
    public static int gearTimer;
    
    public static int cooldown;
    
    public static int depthScale;
    
    public static int brakeTimer;
    
    public static int animStep;
    
    public static int currentScreen;
    
    public static int carStyle;
    
    public static byte carClass;
    
    public static long timerStart;
    
    public static int delayTimer;
    
    public static int bonusTimer;
    
    public static boolean timerRunning;
    
    public static short messageId;
    
    public static Image overlayImage;
    
    public static boolean overlayVisible;
    
    public static int fadeLevel;
    
    public static int cameraX;
    
    public static int cameraY;
    
    public static boolean menuActive;
    
    public static int bossHealth;
    
    public static byte[] saveData;
    
    public static int saveSlot;
    
    public static String statusText;
    
    public static int resourceCount;
    
    public static int[] textOffsets;
    
    public static int highScore;
    
    public static int[] lineWidths;
    
    public static SpriteSheet[] spriteSets;
    
    public static Image[][] spriteImages;
    
    public static byte[][] spriteData;
    
    public static int[] spriteFlags;
    
    public static int[][] frameOffsets;
    
    public static int[][] entityData;
    
    public static int[][] frameFlags;
    
    public static int[][] frameOffsetsY;
    
    public static int[][] frameHeights;
    
    public static int[][][] frameKeys;
    
    public static Image[][][] imageSets;
    
    public static short[] spriteIndices;
    
    public static SpritePlayer hudSprite;
    
    public static SpritePlayer drawSprite;
    
    public static SpritePlayer carSprite;
    
    public static SpritePlayer smokeSprite;
    
    public static SpritePlayer effectPlayer;
    
    public static SpritePlayer menuSprite;
    
    public static SpritePlayer iconSprite;
    
    public static SpritePlayer titleSprite;
    
    public static SpritePlayer fontSprite;
    
    public static byte menuState;
    
    public static byte subState;
    
    public static int rowCount;
    
    public static int colCount;
    
    public static int barTarget;
    
    public static int lastPhase;
    
    public static int barValue;
    
    public static int barMax;
    
    public static int barTimer;
    
    public static int barStart;
    
    public static boolean flipped;
    
    public static int barEnd;
    
    public static int barStep;
    
    public static short[][] fontIndexTables;
    
    public static short[][] fontHeaders;
    
    public static byte[][] stringTable;
    
    public static int focalLength;
    
    public static int mapHeight;
    
    public static int cameraHeight;
    
    public static int tileCount;
    
    public static int speedBase;
    
    public static int headingAngle;
    
    public static int spawnX;
    
    public static int segmentIndex;
    
    public static int exitX;
    
    public static int cameraX2;
    
    public static int prevSegmentIndex;
    
    public static int prevSegmentFrac;
    
    public static int endX;
    
    public static int clipLeft;
    
    public static int clipBottom;
    
    public static int horizonCenter;
    
    public static int[] pickupIds;
    
    public static int hazardCount;
    
    public static Image backgroundImage;
    
    public static int mapOffsetX;
    
    public static int parallaxY;
    
    public static int layerCount;
    
    public static int halfWidth;
    
    public static int textX;
    
    public static int bgColorDark;
    
    public static int bgColorLight;
    
    public static int cropY;
    
    public static int fogColor;
    
    public static int fogStart;
    
    public static Image[][] cachedImages;
    
    public static int clipMaxX;
    
    public static int clipMinX;
    
    public static int colorHighlight;
    
    public static int roadHalfWidth;
    
    public static int colorBorder;
    
    public static int colorText;
    
    public static int colorAccent;
    
    public static int accentColor;
    
    public static byte roadStyle;
    
    public static int roadEdge;
    
    public static int laneStep;
    
    public static int laneOffset;
    
    public static int lanesOn;
    
    public static int lanesOff;
    
    public static int lightMask;
    
    public static int actionCode;
    
    public static byte[] objectTimers;
    
    public static int mapWidth;
    
    public static byte[] curveTable;
    
    public static byte[] effectData;
    
    public static byte[] phaseTable;
    
    public static boolean reversed;
    
    public static byte[][] rawImages;
    
    public static short packageCount;
    
    public static byte[] objectPartCounts;
    
    public static short[][][] objectParts;
    
    public static int[] partOffsets;
    
    public static byte[][] carSlots;
    
    public static byte[][] carSlotDetails;
    
    public static int[] heightOffsets;
    
    public static int[] nodeY;
    
    public static int[] nodeZ;
    
    public static byte[] codeBytes;
    
    public static byte[] keyBytes;
    
    public static short shortKey;
    
    public static byte[] packedBytes;
    
    public static short[] shortTable;
    
    public static short[] segmentTypes;
    
    public static int lastSegment;
    
    public static int drawnSegments;
    
    public static int[] segStartIndex;
    
    public static int[] segX;
    
    public static int[] segY;
    
    public static int[] heights;
    
    public static int[] angles;
    
    public static int[] segDY;
    
    public static int[] colors;
    
    public static int[] lifetimes;
    
    public static short[] columnCounts;
    
    public static short[][] columnEntries;
    
    public static int[][] columnDepths;
    
    public static int fillColor;
    
    public static int[] pointX;
    
    public static int[] pointY;
    
    public static int[] pointZ;
    
    public static int[] pointU;
    
    public static int[] pointV;
    
    public static int[] pointW;
    
    public static int gridX;
    
    public static int gridY;
    
    public static int gridZ;
    
    public static int gridAngle;
    
    public static int objectCount;
    
    public static int[] baseColors;
    
    public static short[] dxTable;
    
    public static short[] dyTable;
    
    public static int faceCount;
    
    public static int paletteB;
    
    public static int paletteC;
    
    public static int paletteD;
    
    public static int paletteE;
    
    public static int pitLane;
    
    public static int finishLine;
    
    public static int slopeDenom;
    
    public static int[] edgeFlags;
    
    public static int[] edgeX1;
    
    public static int[] edgeX2;
    
    public static int[] edgeY1;
    
    public static int[] edgeY2;
    
    public static int[] presetScale;
    
    public static int[] powerCurve;
    
    public static int[] brakeCurve;
    
    public static int projScale;
    
    public static int frameSkip;
    
    public static int frameRate;
    
    public static int fpsCounter;
    
    public static int fpsTimer;
    
    public static Actor player;
    
    public static Actor[] enemies;
    
    public static boolean bonusReady;
    
    public static Actor enemy;
    
    public static int enemyTimer;
    
    public static Actor boss;
    
    public static Actor[] billboards;
    
    public static Actor bonusObject;
    
    public static Actor[] crowds;
    
    public static int pickupTimer;
    
    public static int coinTimer;
    
    public static int bonusTimer2;
    
    public static byte bonusCount;
    
    public static byte animFrame2;
    
    public static int remainingLives;
    
    public static int extraLifeCount;
    
    public static int continueCount;
    
    public static int creditCount;
    
    public static boolean skipAllowed;
    
    public static boolean isLoading;
    
    public static boolean deathShown;
    
    public static byte endingType;
    
    public static int stateTimer;
    
    public static long startNanos;
    
    public static long endNanos;
    
    public static boolean pauseRequested;
    
    public static boolean finished;
    
    public static int bonusTally;
    
    public static int bonusThreshold;
    
    public static byte[] trackLengths = { 13, 14, 21, 19, 8, 14, 9, 24 };
    
    public static byte[] difficultyTable = { 0, 0, 0, 1, 1, 1, 2, 2 };
    
    public static int[] unlockScores = { 0, 0, 5000, 60000, 120000, 200000, 300000, 500000 };
    
    public static int[] rankScores = { 0, 0, 0, 50000, 100000, 150000, 225000, 300000, 400000, 600000 };
    
    public static int[] bonusScores = { 0, 0, 20000, 90000 };
    
    public static String[] rankLetters = { "V", "I", "L" };
    
    public static int[] placeBonus = { 5000, 2500, 1000 };
    
    public static int[] lapBonus = { 10000, 20000, 50000 };
    
    public static byte[][] spriteGroups =
    {
        { 55, 56, 57, 58 }, { 59, 60, 61, 62 }, { 63, 64 }, { 65, 66, 67, 68 }, { 69, 70, 71, 72 },
        { 73, 74, 75, 76 }, { 77, 78, 79 }, { 81, 80 }, { 83, 82 }, { 84, 85 }
    };
    
    public static int keysPressedMask;
    
    public static int keysReleasedMask;
    
    public static int inputMask;
    
    public static int keyHeldMask;
    
    public static int inputMaskPrev;
    
    public static int keyRepeatCount;
    
    public static boolean[] settingFlags = null;
    public static boolean[] flagValues = null;
    public static byte[] settingValues = null;
    public static boolean[] settingLocks = null;
    public static SpritePlayer[][] slotLists = (SpritePlayer[][]) null;
    
    public static byte[] controlTable =
    { 0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8 };
    
    // Full circle in fixed point (2 * pi * 32768)
    public static int twoPi = 205887;
    
    /**
     * Half of twoPi, rounded down: 102943.
     */
    public static int pi = twoPi / 2;
    
    public static int minHeight;
    
    public static int mirrorY;
    
    public static int rotateFlag;
    public static byte[] alphaLevels = { 0, 33, 66, 100 };
    public static int lastKey =  - 1;
    
    public static int lastAction =  - 1;
    
    public static Player[] soundPlayers;
    
    public static ByteArrayInputStream[] soundStreams = null;
    public static boolean[] enabledFlags =
    {
        true, true, true, false, true, true, true, true, false
        , false, false, false, false, false, false, true, false, false, false, false,
        true
    };
    public static final byte[] numberBuffer = new byte[10];
    
    public static int pendingRow = 0;
    
    public static int menuOffsetX;
    public static Image backBuffer = null;
    public static Graphics backGraphics = null;
    public static byte[] offsetTable =
    {
        0, 1, 4, 6, 6, 6, 6, 8
    };
    public static byte shakeX;
    public static byte shakeY;
    public static byte shakeLevel;
    public static short shakeDuration;
    public static short shakeElapsed;
    public static short shakeBaseX;
    public static short shakeBaseY;
    
    public static byte shakeOffsetX = 0;
    public static byte shakeOffsetY = 0;
    private static boolean debugFlag;
    public static int screenState;
    public static int previousScreen;
    public static boolean pendingResume;
    public static Random random;
    public static int randomSeed;
    public static long frameStart;
    public static int idleTimer;
    public static boolean blinkOn;
    public static int[][] gridCells = new int[12][2];
    public static int gridIndex = 0;
    public static boolean forceRedraw = false;
    
    static
    {
        long[] durations = { 36695L, 11333L, 3000L, 650L, 5200L, 9450L, 5000L, 1090L, 1911L, 1911L, 1390L, 200L,
            1500L, 600L, 450L, 3000L, 234L, 169L, 4400L };
    }
    
    /**
     * Ignored while a transition is already in progress, so the first request's type is kept.
     * Otherwise the timers and the death flag are reset for the new transition.
     */
    public static final void startTransition(byte type)
    {
        if (!isLoading)
        {
            endingType = type;
            isLoading = true;
            stateTimer = 0;
            idleTimer = 0;
            deathShown = false;
        }
    }
    
    /**
     * Pre-renders the given frames of sprite spriteIndex into ARGB pixel arrays under slot. For
     * each frame it stores the pixels in frameKeys, the width in frameOffsets, the height in
     * entityData, and the negated bounds origin in frameFlags and frameOffsetsY.
     * frameHeights[slot] holds spriteIndex at 0 and the frame ids from 1 on; with no frames it is
     * a single 0. A sheet already in spriteSets is reused; otherwise one is loaded just for this
     * call.
     */
    public static final void loadSpriteFrames(int slot, int spriteIndex, int group,
        int[] frames, int flag)
    {
        int pad = 0;
        SpriteSheet sprite;
        
        if(spriteSets[spriteIndex] == null)
            sprite = new SpriteSheet(spriteIndex);
        else
            sprite = spriteSets[spriteIndex];
        
        Graphics savedGraphics = graphics;
        int[] bounds = new int[4];
        frameKeys[slot] = new int[frames.length][];
        frameOffsets[slot] = new int[frames.length];
        entityData[slot] = new int[frames.length];
        frameFlags[slot] = new int[frames.length];
        frameOffsetsY[slot] = new int[frames.length];
        frameHeights[slot] = new int[frames.length + 1];
        drawSprite.sprite = sprite;
        
        for(int frameIndex = 0; frameIndex < frames.length; frameIndex++)
        {
            drawSprite.selectFrame(frames[frameIndex]);
            drawSprite.setMode(0);
            drawSprite.readBounds(bounds);
            
            int frameWidth = drawSprite.width;
            int frameHeight = drawSprite.height;
            Image image = Image.createImage(frameWidth, frameHeight);
            int[] pixels = new int[frameWidth * frameHeight];
            
            // Fill with a key colour, render the frame, then make key-coloured pixels transparent
            graphics = image.getGraphics();
            // 16711935 is 0xFF00FF, used as the key colour.
            graphics.setColor(16711935);
            fillRect(0, 0, frameWidth, frameHeight);
            
            // Negating the bounds origin moves the frame's top-left to (0, 0) in the image.
            int offsetX = -bounds[0];
            int offsetY = -bounds[1];
            drawSprite.place(offsetX, offsetY);
            image.getRGB(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
            
            // The key is compared as read back from the top-left pixel, not as the constant, so it
            // matches whatever the image actually stored. This assumes the frame leaves that pixel
            // uncovered.
            int background = pixels[0];
            for(int x = 0; x < frameWidth; x++)
            {
                for(int y = 0; y < frameHeight; y++)
                {
                    // Zero is fully transparent in ARGB, so an alpha draw skips these pixels.
                    if(pixels[y * frameWidth + x] == background)
                        pixels[y * frameWidth + x] = 0;
                }
            }
            
            frameKeys[slot][frameIndex] = pixels;
            frameOffsets[slot][frameIndex] = frameWidth;
            entityData[slot][frameIndex] = frameHeight;
            frameFlags[slot][frameIndex] = offsetX;
            frameOffsetsY[slot][frameIndex] = offsetY;
            frameHeights[slot][frameIndex + 1] = frames[frameIndex];
            
            if(frameIndex == 0)
                frameHeights[slot][0] = spriteIndex;
        }
        
        drawSprite.rawData = null;
        
        // A sheet loaded only for this call is released; one held in spriteSets is kept.
        if(spriteSets[spriteIndex] == null)
            sprite.release();
        
        drawSprite.sprite = null;
        graphics = savedGraphics;
        // Requests a collection; the per-frame Images are no longer referenced once their pixels
        // have been copied.
        System.gc();
    }
    
    public static final void drawImage(Graphics target, Image image, int x, int y, int anchor)
    {
        drawImageRegionClipped(target, image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
    }
    
    /**
     * Draws through the shared graphics with no transform.
     */
    public static final void drawImage(Image image, int x, int y, int anchor)
    {
        drawImage(graphics, image, x, y, anchor);
    }
    
    public static final void drawImageRegion(Image image, int srcX, int srcY, int width,
        int height, int transform, int x, int y, int anchor)
    {
        drawImageRegionClipped(graphics, image, srcX, srcY, width, height, transform, x, y, anchor);
    }
    
    /**
     * Draws a source region of image into target. Top-left anchored draws (20 is TOP | LEFT) with
     * no transform (0) or a horizontal mirror (2) are trimmed to the clip by hand first.
     * Everything else goes straight to drawRegion. A region wholly outside the clip, or not inside
     * the image, is skipped without error.
     */
    public static final void drawImageRegionClipped(Graphics target, Image image, int srcX,
        int srcY, int width, int height, int transform, int x, int y, int anchor)
    {
        // Clip the source region by hand for top-left anchored, unrotated or mirrored draws
        if(anchor == 20 && (transform == 0 || transform == 2))
        {
            int clipX;
            int rightEdge = (clipX = target.getClipX()) + graphics.getClipWidth();
            int clipY;
            int bottomEdge = (clipY = target.getClipY()) + graphics.getClipHeight();
            
            if(x >= rightEdge)
                return;
            
            if(x + width <= clipX)
                return;
            
            if(y >= bottomEdge)
                return;
            
            if(y + height <= clipY)
                return;
            
            // When mirrored, the leftmost screen columns come from the right end of the source. A
            // left cut therefore only narrows the region, while a right cut advances srcX.
            // Vertical cuts work as in the unmirrored case.
            if(transform == 2)
            {
                if(x < clipX)
                {
                    int cut = clipX - x;
                    x = clipX;
                    width -= cut;
                }
                else
                {
                    int end;
                    
                    if((end = x + width) > rightEdge)
                    {
                        width -= end - rightEdge;
                        srcX += end - rightEdge;
                    }
                }
                
                if(y < clipY)
                {
                    int cut = clipY - y;
                    height -= cut;
                    srcY += cut;
                    y = clipY;
                }
                else
                {
                    int end;
                    
                    if((end = y + height) > bottomEdge)
                    {
                        height -= end - bottomEdge;
                    }
                }
            }
            else if(transform == 0)
            {
                if(x < clipX)
                {
                    int cut = clipX - x;
                    width -= cut;
                    srcX += cut;
                    x = clipX;
                }
                else
                {
                    int end;
                    
                    if((end = x + width) > rightEdge)
                    {
                        width -= end - rightEdge;
                    }
                }
                
                if(y < clipY)
                {
                    int cut = clipY - y;
                    height -= cut;
                    srcY += cut;
                    y = clipY;
                }
                else
                {
                    int end;
                    
                    if((end = y + height) > bottomEdge)
                    {
                        height -= end - bottomEdge;
                    }
                }
            }
        }
        
        int rightEdge = srcX + width;
        int bottomEdge = srcY + height;
        
        // drawRegion throws IllegalArgumentException for a region outside the image, so such a
        // region is dropped here instead.
        if(rightEdge > image.getWidth() || rightEdge <= 0 || bottomEdge <= 0 || bottomEdge > image.getHeight())
            return;
        
        if(drawEnabled == 0)
            return;
        
        target.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
        return;
    }
    
    /**
     * Scales a width-by-height block from src, a srcWidth-by-srcHeight ARGB array, with
     * nearest-neighbour sampling. It optionally mirrors the block and draws it with alpha, placing
     * the pivot at (x, y). Output is clipped to x 0..131 and to y from 33 up to clipBottom. dest
     * must hold at least width * height ints. width and height must be non-zero, or the step
     * division throws.
     */
    public static final void drawTransformedRows(int[] dest, int[] src, int width, int height,
        int srcWidth, int srcHeight, int x, int y, int pivotX, int pivotY,
        int mirror, int clipBottom)
    {
        // The pivot is reflected too, so the block flips about its own pivot rather than its left
        // edge.
        if(mirror != 0)
            pivotX = width - pivotX;
        
        int left = x - pivotX;
        int top = y - pivotY;
        // 8.8 fixed-point steps through the source pixels
        int stepX = (srcWidth << 8) / width;
        int stepY = (srcHeight << 8) / height;
        int srcColPos = 0;
        int srcRowPos = 0;
        
        if(mirror != 0)
        {
            srcColPos = (width - 1) * stepX;
            stepX *= -1;
        }
        
        // Drops blocks wholly outside the area. Past this check the clipped width and height both
        // stay above zero, so the countdown loops below terminate.
        if(top >= clipBottom || top + height <= 33 || left >= 132 || left + width <= 0)
            return;
        
        // Trimming the top advances the source row by the same scaled amount, so the visible part
        // keeps its sampling.
        if(top < 33)
        {
            int shift = 33 - top;
            height -= shift;
            srcRowPos = stepY * shift;
            top = 33;
        }
        
        if(top + height > clipBottom)
            height = clipBottom - top;
        
        // With a negative stepX, cutting the left edge moves backwards through a mirrored source.
        if(left < 0)
        {
            int shift = 0 - left;
            width -= shift;
            srcColPos += stepX * shift;
            left = 0;
        }
        
        if(left + width > 132)
            width = 132 - left;
        
        int destIndex = 0;
        
        for(int rowsLeft = height; rowsLeft != 0; rowsLeft--)
        {
            // Row start in 8.8 units is the whole source row times srcWidth, shifted back up, plus
            // the column position. Example: srcRowPos 640 (row 2.5) with srcWidth 16 gives (2 *
            // 16) << 8 = 8192, plus srcColPos.
            int srcPos = ((srcRowPos >> 8) * srcWidth << 8) + srcColPos;
            
            for(int colsLeft = width; colsLeft != 0; colsLeft--)
            {
                dest[destIndex++] = src[srcPos >> 8];
                srcPos += stepX;
            }
            
            srcRowPos += stepY;
        }
        
        // dest is packed with width as its row length, which matches the scanlength passed to
        // drawRGB. Exceptions from the draw are swallowed, so a failing block draws nothing and
        // the frame continues.
        if(drawEnabled != 0)
        {
            try
            {
                graphics.drawRGB(dest, 0, width, left, top, width, height, true);
                return;
            }
            catch(Exception ex)
            {
                return;
            }
        }
    }
    
    public static final void fillRect(int x, int y, int width, int height)
    {
        fillClippedRect(graphics, x, y, width, height);
    }
    
    /**
     * Trims the rectangle to target's clip before filling; a rectangle wholly outside the clip is
     * not drawn.
     */
    public static final void fillClippedRect(Graphics target, int x, int y, int width, int height)
    {
        int clipX;
        int clipRight = (clipX = target.getClipX()) + graphics.getClipWidth();
        int clipY;
        int clipEndY = (clipY = target.getClipY()) + graphics.getClipHeight();
        
        if(x < clipRight && x + width >= clipX && y < clipEndY && y + height >= clipY)
        {
            if(x < clipX)
            {
                int shift = clipX - x;
                x += shift;
                width -= shift;
            }
            
            if(x + width >= clipRight)
            {
                width -= x + width - clipRight;
            }
            
            if(y < clipY)
            {
                int shift = clipY - y;
                y += shift;
                height -= shift;
            }
            
            if(y + height >= clipEndY)
            {
                height -= y + height - clipEndY;
            }
            
            if(drawEnabled != 0)
            {
                target.fillRect(x, y, width, height);
                return;
            }
            
            return;
        }
    }
    
    /**
     * Not clipped by hand; only drawEnabled gates it.
     */
    public static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        if(drawEnabled != 0)
        {
            graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
            return;
        }
    }
    
    /**
     * Draws the HUD and overlays for one frame on a 132-pixel-wide screen. The sections are the
     * top bar (y 0..32), the play area (y 33..151) and the bottom bar (y 152..175). Each section
     * sets its own clip first, so nothing spills into a neighbouring section.
     */
    public static final void drawFrame()
    {
        setOffset(0, 0);
        
        if(hudVisible)
        {
            graphics.setColor(bgColorDark);
            setClipRect(0, 0, 132, 33);
            fillRect(0, 0, 132, 33);
            graphics.setColor(accentColor);
            setClipRect(0, 152, 132, 24);
            fillRect(0, 152, 132, 24);
            setClipRect(0, 0, 132, 33);
            graphics.setColor(16777215);
            
            if(drawEnabled != 0)
                graphics.drawLine(0, 22, 132, 22);
            
            graphics.setColor(2128330);
            
            if(drawEnabled != 0)
                graphics.drawLine(0, 21, 132, 21);
        }
        
        setClipRect(0, 33, 132, 119);
        
        if(bonusTimer <= 0 && carClass <= bonusThreshold)
        {
            if(playerData[2] != 3 || !hasMoreStages())
            {
                int phaseBits;
                
                // The effect restarts only when the low two phase bits change. While they stay the
                // same, it keeps animating from where it is.
                if((phaseBits = phaseTable[player.phaseIndex] & 3) != 0)
                {
                    if((lastPhase & 3) != phaseBits)
                    {
                        effectPlayer.selectFrame(phaseBits - 1);
                        effectPlayer.setMode(0);
                    }
                    
                    effectPlayer.place(66, 52);
                }
                
                // Stored every frame, even when the bits are 0, so returning to the same non-zero
                // phase restarts the effect.
                lastPhase = phaseTable[player.phaseIndex];
            }
        }
        
        drawStatusPanel();
        
        if(hudVisible || player.flashTimer != 0 || player.healthState == 0)
        {
            graphics.setColor(accentColor);
            setClipRect(0, 152, 132, 24);
            // Clears the number's background before the number is drawn over it.
            fillRect(102, 164, 17, 8);
            drawNumber(scaleForScreen(player.healthState), 0, 116, 172, 40);
        }
        
        setClipRect(0, 0, 132, 33);
        
        if(playerData[2] != 3 && playerData[2] != 1 && bonusMeter == 500)
        {
            // Swaps between the two frames every 8 frames.
            if((frameCounter >> 3 & 1) == 0)
                drawSprite.selectFrame(15);
            else
                drawSprite.selectFrame(17);
            
            drawSprite.place(31, 74);
        }
        
        setClipRect(0, 33, 132, 119);
        
        if(delayTimer > 0 && !isLoading && carClass <= bonusThreshold && screenState != 45 && skipAllowed)
        {
            drawSprite.sprite = spriteSets[31];
            drawSprite.selectFrame(29 + carClass - 1);
            // delayTimer 3000 gives y 90 and 2000 gives 142. From 1000 to 2000 y holds at 142, and
            // below 1000 it runs from 142 down to 90 at 0. Example: 2500 gives 142 - 26 = 116.
            int yPos;
            
            // Slide in, hold, then slide out
            if(delayTimer > 2000)
                yPos = 142 - 52 * (delayTimer - 2000) / 1000;
            else if(delayTimer < 1000)
                yPos = 90 + 52 * delayTimer / 1000;
            else
                yPos = 142;
            
            drawSprite.place(113, yPos);
            drawSprite.selectFrame(28);
            drawSprite.place(112, yPos);
            
            if(playerData[2] == 1)
                drawSprite.selectFrame(26);
            else
                drawSprite.selectFrame(27);
            
            drawSprite.place(112, yPos);
        }
    }
    
    /**
     * Only latches the bit; it takes effect in inputMask at the next updateKeys call. OR-ing keeps
     * several events that arrive within one frame.
     */
    public final void keyPressed(int key)
    {
        keysPressedMask |= keyToMask(key);
    }
    
    public final void keyReleased(int key)
    {
        keysReleasedMask |= keyToMask(key);
    }
    
    /**
     * Maps a device key code to one bit of the input masks. Codes not listed return 0 and so are
     * ignored. Digits, '*' and '#' arrive as their character codes, as MIDP defines them. The
     * negative codes are not defined by MIDP and depend on the device. No key maps to bit 20
     * (1048576).
     */
    private static int keyToMask(int key)
    {
        switch(key)
        {
        case - 61:
            return 4;
            
        case - 26:
            return 16;
            
        case 49:
            return 256;
            
        case 50:
            return 512;
            
        case 51:
            return 1024;
            
        case 52:
            return 2048;
            
        case 53:
            return 4096;
            
        case 54:
            return 8192;
            
        case 55:
            return 16384;
            
        case 56:
            return 32768;
            
        case 57:
            return 65536;
            
        case 48:
            return 131072;
            
        case 42:
            return 262144;
            
        case 35:
            return 524288;
            
        case - 4:
            return 2097152;
            
        case - 1:
            return 4194304;
            
        case - 59:
            return 1;
            
        case - 60:
            return 2;
            
        case - 62:
            return 8;
            
        default:
            return 0;
        }
    }
    
    /**
     * Turns the key events latched since the last call into this frame's state in inputMask. Call
     * it exactly once per frame, because each call consumes the latches.
     */
    public static final void updateKeys()
    {
        inputMaskPrev = inputMask;
        // Keys released since the last call go up. So do keys that were tapped during the previous
        // frame; keyHeldMask kept those down for that one frame only.
        inputMask &= ~keysReleasedMask;
        // This must use the previous frame's keyHeldMask, so it has to stay ahead of the line that
        // recomputes keyHeldMask.
        inputMask &= ~keyHeldMask;
        // Keys pressed and released within one frame stay down for this frame only
        keyHeldMask = keysPressedMask & keysReleasedMask;
        // Presses are applied after releases. A key both pressed and released since the last call
        // therefore stays down for this frame, so a quick tap is never lost.
        inputMask |= keysPressedMask;
        
        // 0x1211 covers the bits for key codes -59, -26, '2' and '5'. keyRepeatCount counts
        // consecutive frames in which one of them went from down to up, and resets on any frame
        // where none did.
        if((~inputMask & inputMaskPrev & 0x1211) != 0)
            keyRepeatCount++;
        else
            keyRepeatCount = 0;
        
        // Clearing the latches here means each event reaches inputMask exactly once.
        keysPressedMask = 0;
        keysReleasedMask = 0;
    }
    
    /**
     * Drops both the current state and any latched events not yet applied. A key held down across
     * this call must be pressed again to register.
     */
    public static final void clearKeys()
    {
        inputMask = 0;
        keyHeldMask = 0;
        inputMaskPrev = 0;
        keysPressedMask = 0;
        keysReleasedMask = 0;
    }
    
}
