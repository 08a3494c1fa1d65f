import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The game screen keeps all level and rendering state in static fields, so only one level is
 * loaded at a time and every stage reads what earlier stages left.
 */
public final class GameScreen extends GameCanvas implements Runnable {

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

    
    public static int menuSlideTimer;

    
    public static boolean blinkFlag;

    
    public static boolean fullRepaint;

    
    public static int cheatStep;

    
    public static boolean cheatUsed;

    
    public static int logoTimer;

    
    public static int progressStep;

    
    public static int cursorIndex;

    
    public static int optionIndex;

    
    public static int menuDepth;

    
    public static boolean scrollUp;

    
    public static boolean tuningRepaint;

    
    public static int[] playerData;

    
    public static int[] menuStateStack;

    
    public static int[] menuCursorStack;

    
    public static int[][][] carStats;

    
    public static String[] infoTexts;

    
    public static Image[] images;

    
    public static int chosenIndex;

    
    public static boolean raceWon;

    
    public static int[] bonusValues;

    
    public static boolean quickRace;

    
    public static boolean briefingSeen;

    
    public static boolean vibrationOn;

    
    public static boolean metricUnits;

    
    public static int soundVolume;

    
    public static int money;

    
    public static int unlockedCars;

    
    public static int unlockedLevels;

    
    public static int unlockedModes;

    
    public static int[] unlockedParts;

    
    public static int newCars;

    
    public static int newTracks;

    
    public static int newModes;

    
    public static int[] newParts;

    
    public static int[] partChoices;

    
    public static int heatMeter;

    
    public static int shownHeatMeter;

    
    public static int nitroProgress;

    
    public static int racePurse;

    
    public static int shownRacePurse;

    
    public static int doublePointsTimer;

    
    public static int nitroCharges;

    
    public static int shownNitroCharges;

    
    public static int oncomingScoreTimer;

    
    public static int offRoadScoreTimer;

    
    public static int nitroScoreTimer;

    
    public static int maxNitroScoreTimer;

    
    public static int infoTextTimer;

    
    public static int infoTextIndex;

    
    public static int shownInfoTextIndex;

    
    public static byte currentLap;

    
    public static long timerStart;

    
    public static int lapBannerTimer;

    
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

    
    public static int streamPosition;

    
    public static String statusText;

    
    public static int resourceCount;

    
    public static int[] textOffsets;

    
    public static int resourceHeaderSize;

    
    public static int[] lineWidths;

    
    public static Sprite[] spriteSets;

    
    public static Image[][] spriteImages;

    
    public static byte[][] spriteData;

    
    public static int[] spriteFlags;

    
    public static int[][] prerenderedWidths;

    
    public static int[][] prerenderedHeights;

    
    public static int[][] prerenderedPivotX;

    
    public static int[][] prerenderedPivotY;

    
    public static int[][] prerenderedFrameIds;

    
    public static int[][][] prerenderedPixels;

    
    public static Image[][][] imageSets;

    
    public static short[] spriteIndices;

    
    public static SpriteDrawer hudSprite;

    
    public static SpriteDrawer drawSprite;

    
    public static SpriteDrawer primaryDrawer;

    
    public static SpriteDrawer secondaryDrawer;

    
    public static SpriteDrawer effectPlayer;

    
    public static SpriteDrawer menuSprite;

    
    public static SpriteDrawer iconSprite;

    
    public static SpriteDrawer titleSprite;

    
    public static SpriteDrawer fontSprite;

    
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

    
    public static boolean nitroBonusActive;

    
    public static int barEnd;

    
    public static int barStep;

    
    public static short[][] fontIndexTables;

    
    public static short[][] fontHeaders;

    
    public static byte[][] stringTable;

    
    public static int focalLength;

    
    public static int focalLengthFixed;

    
    public static int cameraHeight;

    
    public static int cameraHeightFixed;

    
    public static int cameraDistance;

    
    public static int headingAngle;

    
    public static int cameraPitch;

    
    public static int segmentIndex;

    
    public static int cameraOffset;

    
    public static int cameraX2;

    
    public static int prevSegmentIndex;

    
    public static int prevSegmentFrac;

    
    public static int nearClipZ;

    
    public static int clipTop;

    
    public static int clipBottom;

    
    public static int horizonCenter;

    
    public static int[] pickupIds;

    
    public static int backgroundBlock;

    
    public static Image backgroundImage;

    
    public static int mapOffsetX;

    
    public static int parallaxY;

    
    public static int backgroundHeight;

    
    public static int horizonShift;

    
    public static int horizonShiftFixed;

    
    public static int bgColorDark;

    
    public static int bgColorLight;

    
    public static int groundHorizonColor;

    
    public static int fogColor;

    
    public static int fogStart;

    
    public static Image[][] cachedImages;

    
    public static int maxRoadWidth;

    
    public static int minRoadWidth;

    
    public static int colorHighlight;

    
    public static int roadHalfWidth;

    
    public static int colorBorder;

    
    public static int skyColor;

    
    public static int groundColor;

    
    public static int bottomPanelColor;

    
    public static byte roadStyle;

    
    public static int roadEdge;

    
    public static int laneStep;

    
    public static int laneOffset;

    
    public static int lanesOn;

    
    public static int oncomingLaneCount;

    
    public static int forwardLaneMask;

    
    public static int actionCode;

    
    public static byte[] laneTimers;

    
    public static int segmentCount;

    
    public static byte[] curveTable;

    
    public static byte[] pitchTable;

    
    public static byte[] phaseTable;

    
    public static boolean reversed;

    
    public static byte[][] rawImages;

    
    public static short partObjectCount;

    
    public static byte[] objectPartCounts;

    
    public static short[][][] objectParts;

    
    public static int[] partOffsets;

    
    public static byte[][] objectSlots;

    
    public static byte[][] objectSlotDetails;

    
    public static int[] heightOffsets;

    
    public static int[] objectScales;

    
    public static int[] nodeZ;

    
    public static byte[] objectFlags;

    
    public static byte[] keyBytes;

    
    public static short shortKey;

    
    public static byte[] itemObjects;

    
    public static short[] itemX;

    
    public static short[] segmentTypes;

    
    public static int viewStartSegment;

    
    public static int drawnSegments;

    
    public static int[] segStartIndex;

    
    public static int[] segX;

    
    public static int[] segZ;

    
    public static int[] heights;

    
    public static int[] segDX;

    
    public static int[] segDZ;

    
    public static int[] heightDeltas;

    
    public static int[] segClipBottom;

    
    public static short[] columnCounts;

    
    public static short[][] columnEntries;

    
    public static int[][] columnDepths;

    
    public static int roadTopRow;

    
    public static int[] proj0X;

    
    public static int[] proj0Y;

    
    public static int[] proj0Sw;

    
    public static int[] proj1X;

    
    public static int[] proj1Y;

    
    public static int[] proj1Sw;

    
    public static int blockGap;

    
    public static int blockFrontShade;

    
    public static int blockRightShade;

    
    public static int blockLeftShade;

    
    public static int blockKindCount;

    
    public static int[] baseColors;

    
    public static short[] blockWidths;

    
    public static short[] blockHeights;

    
    public static int edgeOuterColorEven;

    
    public static int edgeInnerColorEven;

    
    public static int edgeOuterColorOdd;

    
    public static int edgeInnerColorOdd;

    
    public static int edgeFrameColor;

    
    public static int edgeMargin;

    
    public static int edgeOuterHeight;

    
    public static int edgeHeight;

    
    public static int[] edgeFlags;

    
    public static int[] edgeX1;

    
    public static int[] edgeX2;

    
    public static int[] edgeY1;

    
    public static int[] edgeY2;

    
    public static int[] nitroCameraHeights;

    
    public static int[] focalLengthPresets;

    
    public static int[] horizonShiftPresets;

    
    public static int playerBodyBlock;

    
    public static int playerSpriteSet;

    
    public static int rivalBodyBlock;

    
    public static int rivalSpriteSet;

    
    public static int blockLoadCursor;

    
    public static Actor player;

    
    public static Actor[] trafficCars;

    
    public static boolean bonusReady;

    
    public static Actor chaseCar;

    
    public static int enemyTimer;

    
    public static Actor helicopter;

    
    public static Actor[] rivalCars;

    
    public static Actor roadblock;

    
    public static Actor[] roadsideObjects;

    
    public static int spawnCursor;

    
    public static int coinTimer;

    
    public static int timeSinceRivalContact;

    
    public static byte rivalCount;

    
    public static byte playerPlace;

    
    public static int remainingLives;

    
    public static int extraLifeCount;

    
    public static int continueCount;

    
    public static int raceStartTimer;

    
    public static boolean briefingDismissed;

    
    public static boolean crashSequenceActive;

    
    public static boolean crashScreenShown;

    
    public static byte crashType;

    
    public static int crashTimer;

    
    public static long startNanos;

    
    public static long endNanos;

    
    public static boolean pauseRequested;

    
    public static boolean finished;

    
    public static int rivalLead;

    
    public static int totalLaps;

    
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

    
    public static int tappedKeysMask;

    
    public static int inputMaskPrev;

    
    public static int keyRepeatCount;

    
    public static boolean[] blockNeeded = null;

    public static boolean[] blockSlicedLater = null;

    public static byte[] blockChunk = null;

    public static boolean[] spriteSetNeeded = null;

    public static SpriteDrawer[][] spriteSetDrawers = null;

    
    public static byte[] duelRivalCars =
    { 0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8 };

    
    // Full circle in fixed point (2 * pi * 32768)
    public static int twoPi = 205887;

    
    /**
     * Half of twoPi, rounded down: 102943.
     */
    public static int pi = twoPi / 2;

    
    public static int prevHeatMeter;

    
    public static int chaseSpawnTimer;

    
    public static int helicopterRoadblockTimer;

    public static byte[] volumeLevels = { 0, 33, 66, 100 };

    public static int musicScreenState =  - 1;

    
    public static int currentMusic =  - 1;

    
    public static Player[] players;

    
    public static ByteArrayInputStream[] soundStreams = null;

    public static boolean[] musicTrackEnabled =
    {
        true, true, true, false, true, true, true, true, false
        , false, false, false, false, false, false, true, false, false, false, false,
        true
    };

    public static final byte[] numberBuffer = new byte[10];

    
    public static int backgroundBottomRow = 0;

    
    public static int menuOffsetX;

    public static Image backBuffer = null;

    public static Graphics backGraphics = null;

    public static byte[] shakeProfiles =
    {
        0, 1, 4, 6, 6, 6, 6, 8
    };

    public static byte shakeOffsetX;

    public static byte shakeOffsetY;

    public static byte shakeDirections;

    public static short shakeDuration;

    public static short shakeElapsed;

    public static short shakeBaseX;

    public static short shakeBaseY;

    
    public static byte translateX = 0;

    public static byte translateY = 0;

    private static boolean constructing;

    public static int screenState;

    public static int previousScreen;

    public static boolean pendingResume;

    public static Random random;

    public static int randomValue;

    public static long frameStart;

    public static int nitroTimer;

    public static boolean blinkOn;

    public static int[][] speedLines = new int[12][2];

    public static int speedLineShiftX = 0;

    public static boolean forceRedraw = false;

   public static int timer;

   public static int tickCount;

   public static int cursorY;

   public static int scrollX;

   public static int scrollY;

   public static int[] settings;

   public static int state;

   public static byte stage;

   public static short counter;

   public static Image[][] frameImages;

   public static byte[][] blockData;

    public static int stateValue;

    public static long raceOverTime;

    public static boolean snapshotRequested;

    public static Image snapshotImage;

    public static int[] pixelBuffer;

    public static SpriteDrawer glyphRenderer;

    public static SpriteDrawer placeSprite;

    public static SpriteDrawer statusSprite;

    public static SpriteDrawer hintSprite;

    public static SpriteDrawer bannerFont;

    public static byte knockoutPoints;

    public static byte shownKnockoutPoints;

	public static int objectScaleDivisor = 8;

	public static byte laneCount;

	public static int borderWidth;

	public static int laneMask;

	public static short packedCount;

	public static int levelThresholds[] = {
		0, 0, 5000, 60000, 120000, 200000, 300000, 500000
	};
 // level min scores
	/**
	 * Sprite ids per button group. Loading (group 9) and release iterate exactly these lists.
	 */
	public static byte[][] garageBlocks = {
		{55, 56, 57, 58},
		{59, 60, 61, 62},
		{63, 64},
		{65, 66, 67, 68},
		{69, 70, 71, 72},
		{73, 74, 75, 76},
		{77, 78, 79},
		{81, 80},
		{83, 82},
		{84, 85},
	};

	/**
	 * Vertical offset into each level's source image when building its icon.
	 */
	public static byte[] levelIconOffsets = {13, 14, 21, 19, 8, 14, 9, 24};

    public static boolean running;

    public static boolean paused;

    public static short snapshotBonus;

    /**
     * 2048 entries per turn, sine scaled to 2048 per unit.
     */
    public static short[] sineTable;

    public static int nearTintColor;

    public static int farTintColor;

    public static int imageBaseHeight;

    public static int[] carUnlockScores = {0, 0, 0, 50000, 100000, 150000, 225000, 300000, 400000, 600000};

    public static int[] modeUnlockScores = {0, 0, 20000, 90000};

    public static String[] classLetters = {"V", "I", "L"};

    /** Pi in 16.16 fixed point. */
    public static int piFixed = 205887;

    /** Half of piFixed. */
    public static int halfPiFixed = piFixed / 2;

    public static int offsetX;

    public static short shortValue;

    public static byte[] skipBuffer;

    public static String resourcePath;

    public static int[] resourceOffsets;

    public static int[] resourceSizes;

    public static int[] duelPrizes = {10000, 20000, 50000};

    public static int nextGameState;

    public static int[][][] speedCapTable;

    public static int menuSelection;

    public static int keyStates;

    public static int keyPressed;

    /**
     * Row step of the road drawing. A value of 2 draws only every second line.
     */
    public static int scanlineHalving = 1;

    public static long savedTime;

    public static boolean flagA;

    public static boolean snapshotGrayPending;

    public static int raceTime;

    
    static
    {
        long[] durations = { 36695L, 11333L, 3000L, 650L, 5200L, 9450L, 5000L, 1090L, 1911L, 1911L, 1390L, 200L,
            1500L, 600L, 450L, 3000L, 234L, 169L, 4400L };
    }

    
    /**
     * Ignored while a crash sequence is already in progress, so the first request's type is kept.
     * Otherwise the timers and the crash screen flag are reset for the new sequence.
     */
    public static final void startCrashSequence(byte type)
    {
        if (!crashSequenceActive)
        {
            crashType = type;
            crashSequenceActive = true;
            crashTimer = 0;
            nitroTimer = 0;
            crashScreenShown = false;
        }
    }

    
    /**
     * Pre-renders the given frames of sprite spriteIndex into ARGB pixel arrays under slot. For
     * each frame it stores the pixels in prerenderedPixels, the width in prerenderedWidths, the height in
     * prerenderedHeights, and the negated bounds origin in prerenderedPivotX and prerenderedPivotY.
     * prerenderedFrameIds[slot] holds spriteIndex at 0 and the frame ids from 1 on; with no frames it is
     * a single 0. A sheet already in spriteSets is reused; otherwise one is loaded just for this
     * call.
     */
    public static final void loadSpriteFrames(int slot, int spriteIndex, int imageBlock,
        int[] frames, int imageChunk)
    {
        Sprite sprite;
        
        if(spriteSets[spriteIndex] == null)
            sprite = new Sprite(spriteIndex);
        else
            sprite = spriteSets[spriteIndex];
        
        Graphics savedGraphics = graphics;
        int[] bounds = new int[4];
        prerenderedPixels[slot] = new int[frames.length][];
        prerenderedWidths[slot] = new int[frames.length];
        prerenderedHeights[slot] = new int[frames.length];
        prerenderedPivotX[slot] = new int[frames.length];
        prerenderedPivotY[slot] = new int[frames.length];
        prerenderedFrameIds[slot] = new int[frames.length + 1];
        drawSprite.sprite = sprite;
        
        for(int frameIndex = 0; frameIndex < frames.length; frameIndex++)
        {
            drawSprite.setAnimation(frames[frameIndex]);
            drawSprite.setStep(0);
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
            drawSprite.draw(offsetX, offsetY);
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
            
            prerenderedPixels[slot][frameIndex] = pixels;
            prerenderedWidths[slot][frameIndex] = frameWidth;
            prerenderedHeights[slot][frameIndex] = frameHeight;
            prerenderedPivotX[slot][frameIndex] = offsetX;
            prerenderedPivotY[slot][frameIndex] = offsetY;
            prerenderedFrameIds[slot][frameIndex + 1] = frames[frameIndex];
            
            if(frameIndex == 0)
                prerenderedFrameIds[slot][0] = spriteIndex;
        }
        
        drawSprite.data = null;
        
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
    public static final void drawRaceOverlays()
    {
        setOffset(0, 0);
        
        if(fullRepaint)
        {
            graphics.setColor(bgColorDark);
            setClipRect(0, 0, 132, 33);
            fillRect(0, 0, 132, 33);
            graphics.setColor(bottomPanelColor);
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
        
        if(bonusTimer <= 0 && currentLap <= totalLaps)
        {
            if(playerData[2] != 3 || !isRaceOver())
            {
                int phaseBits;
                
                // The effect restarts only when the low two phase bits change. While they stay the
                // same, it keeps animating from where it is.
                if((phaseBits = phaseTable[player.segment] & 3) != 0)
                {
                    if((lastPhase & 3) != phaseBits)
                    {
                        effectPlayer.setAnimation(phaseBits - 1);
                        effectPlayer.setStep(0);
                    }
                    
                    effectPlayer.draw(66, 52);
                }
                
                // Stored every frame, even when the bits are 0, so returning to the same non-zero
                // phase restarts the effect.
                lastPhase = phaseTable[player.segment];
            }
        }
        
        drawStatusPanel();
        
        if(fullRepaint || player.speedChange != 0 || player.speed == 0)
        {
            graphics.setColor(bottomPanelColor);
            setClipRect(0, 152, 132, 24);
            // Clears the number's background before the number is drawn over it.
            fillRect(102, 164, 17, 8);
            drawNumber(toDisplaySpeed(player.speed), 0, 116, 172, 40);
        }
        
        setClipRect(0, 0, 132, 33);
        
        if(playerData[2] != 3 && playerData[2] != 1 && heatMeter == 500)
        {
            // Swaps between the two frames every 8 frames.
            if((frameCounter >> 3 & 1) == 0)
                drawSprite.setAnimation(15);
            else
                drawSprite.setAnimation(17);
            
            drawSprite.draw(31, 74);
        }
        
        setClipRect(0, 33, 132, 119);
        
        if(lapBannerTimer > 0 && !crashSequenceActive && currentLap <= totalLaps && screenState != 45 && briefingDismissed)
        {
            drawSprite.sprite = spriteSets[31];
            drawSprite.setAnimation(29 + currentLap - 1);
            // lapBannerTimer 3000 gives y 90 and 2000 gives 142. From 1000 to 2000 y holds at 142, and
            // below 1000 it runs from 142 down to 90 at 0. Example: 2500 gives 142 - 26 = 116.
            int yPos;
            
            // Slide in, hold, then slide out
            if(lapBannerTimer > 2000)
                yPos = 142 - 52 * (lapBannerTimer - 2000) / 1000;
            else if(lapBannerTimer < 1000)
                yPos = 90 + 52 * lapBannerTimer / 1000;
            else
                yPos = 142;
            
            drawSprite.draw(113, yPos);
            drawSprite.setAnimation(28);
            drawSprite.draw(112, yPos);
            
            if(playerData[2] == 1)
                drawSprite.setAnimation(26);
            else
                drawSprite.setAnimation(27);
            
            drawSprite.draw(112, yPos);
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
        // frame; tappedKeysMask kept those down for that one frame only.
        inputMask &= ~keysReleasedMask;
        // This must use the previous frame's tappedKeysMask, so it has to stay ahead of the line that
        // recomputes tappedKeysMask.
        inputMask &= ~tappedKeysMask;
        // Keys pressed and released within one frame stay down for this frame only
        tappedKeysMask = keysPressedMask & keysReleasedMask;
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
        tappedKeysMask = 0;
        inputMaskPrev = 0;
        keysPressedMask = 0;
        keysReleasedMask = 0;
    }


   /**
    * Reads one record of /CAR.pak. Both upgrade branches consume the same 192 bytes (96 skipped
    * plus 48 shorts), so car.paintCount is always read from the same position. Any exception ends the
    * read silently and leaves the car partly filled.
    */
   public static final void loadCar(int carIndex, Actor car, int[] header, boolean applyUpgrades) {
      openResource("/CAR.pak");
      seekResource(carIndex);
      car.setPosition(0, 0);

      try {
         header[0] = readUnsignedByte();
         header[1] = readUnsignedByte();

         int speedLimit;
         int index;
         int kind;
         int amount;
         for(index = 0; index <= 4; ++index) {
            int accelRate;
            // stored as a signed byte
            if ((accelRate = readUnsignedByte()) > 127) {
               accelRate = -(256 - accelRate);
            }

            // Acceleration rates keep 8 fraction bits, so a stored -3 becomes -768.
            car.accelRates[index] = accelRate << 8;
         }

         for(index = 0; index <= 4; ++index) {
            if (index == 1) {
               speedLimit = readUnsignedShort();
            } else {
               speedLimit = readUnsignedByte() * 2;
            }

            // Scales by 2560/36 and rounds to nearest, because 18 is half of 36. A speedLimit of 9
            // gives (23040 + 18) / 36 = 640.
            car.speedLimits[index] = (speedLimit * 2560 + 18) / 36;
         }

         car.stats = new short[10];
         car.stats[0] = (short)(readUnsignedByte() * 10);
         car.stats[1] = (short)(readUnsignedByte() * 10);
         car.stats[2] = (short)(readUnsignedByte() * 100);
         car.stats[3] = (short)(readUnsignedByte() * 100);
         car.stats[4] = (short)readUnsignedByte();
         car.stats[5] = (short)(readUnsignedByte() * 10);
         car.stats[6] = (short)(readUnsignedByte() * 10);
         car.stats[7] = (short)readUnsignedByte();
         car.stats[8] = (short)readUnsignedByte();
         car.stats[9] = (short)readUnsignedByte();
         skipBytes(7);
         if (!applyUpgrades) {
            skipBytes(192);
         } else {
            // Upgrade percentages are taken from these copies, so several upgrades add up instead
            // of compounding.
            short[] baseStats = new short[car.stats.length];
            System.arraycopy(car.stats, 0, baseStats, 0, baseStats.length);
            int[] baseAccelRates = new int[car.accelRates.length];
            System.arraycopy(car.accelRates, 0, baseAccelRates, 0, baseAccelRates.length);
            int[] baseSpeedLimits = new int[car.speedLimits.length];
            System.arraycopy(car.speedLimits, 0, baseSpeedLimits, 0, baseSpeedLimits.length);
            skipBytes(96);
            short[] upgradeTable = new short[48];

            // The table has four groups of 12 entries, one group for each of playerData[8..11].
            // Level L uses entry L*3+2 of its group, so a level above 3 reaches into the next
            // group. Level 2 in the second group reads entry 20.
            for(index = 0; index < 48; ++index) {
               upgradeTable[index] = readShort();
            }

            // top 3 bits of an entry pick the upgrade kind, the low 13 bits its amount
            kind = ((amount = upgradeTable[playerData[8] * 3 + 2]) & 0xe000) >> 13;
            amount = amount & 8191;
            // Level 0 still reads its entry but applies nothing.
            if (playerData[8] > 0) {
               applyUpgrade(car, kind, amount, baseStats, baseAccelRates, baseSpeedLimits);
            }

            kind = ((amount = upgradeTable[playerData[9] * 3 + 12 + 2]) & 0xe000) >> 13;
            amount = amount & 8191;
            if (playerData[9] > 0) {
               applyUpgrade(car, kind, amount, baseStats, baseAccelRates, baseSpeedLimits);
            }

            kind = ((amount = upgradeTable[playerData[10] * 3 + 24 + 2]) & 0xe000) >> 13;
            amount = amount & 8191;
            if (playerData[10] > 0) {
               applyUpgrade(car, kind, amount, baseStats, baseAccelRates, baseSpeedLimits);
            }

            kind = ((amount = upgradeTable[playerData[11] * 3 + 36 + 2]) & 0xe000) >> 13;
            amount = amount & 8191;
            if (playerData[11] > 0) {
               applyUpgrade(car, kind, amount, baseStats, baseAccelRates, baseSpeedLimits);
            }
         }

         car.paintCount = (byte)readUnsignedByte();
      } catch (Exception e) {
      }

      // When playerData[2] is 3, flagged keeps whatever value the car already had.
      if (playerData[2] != 3) {
         car.flagged = carIndex == 2 || carIndex == 7;
      }

   }


   /**
    * Integer division truncates toward zero. Base 250 at 10 percent adds 25, and at 3 percent adds
    * 7.
    */
   public static final void addPercent(int[] values, int[] base, int index, int percent) {
      values[index] += base[index] * percent / 100;
   }


   /**
    * The compound assignment narrows the sum back to short with no range check.
    */
   public static final void addPercent(short[] values, short[] base, int index, int percent) {
      values[index] += base[index] * percent / 100;
   }


   /**
    * Kinds 5 to 7 match no case and change nothing. Amounts are percentages of the base values,
    * except that kind 3 also adds amount*10 to stats[2] outright.
    */
   public static final void applyUpgrade(Actor car, int kind, int amount, short[] baseStats, int[] baseAccelRates, int[] baseSpeedLimits) {
      switch(kind) {
      case 0:
         addPercent(car.accelRates, baseAccelRates, 1, amount);
         break;
      case 1:
         addPercent(car.speedLimits, baseSpeedLimits, 1, amount);
         addPercent(car.speedLimits, baseSpeedLimits, 2, amount);
         addPercent(car.speedLimits, baseSpeedLimits, 3, amount);
         addPercent(car.speedLimits, baseSpeedLimits, 4, amount);
         break;
      case 2:
         addPercent(car.accelRates, baseAccelRates, 1, -amount);
         addPercent(car.stats, baseStats, 4, amount);
         break;
      case 3:
         addPercent(car.accelRates, baseAccelRates, 1, amount);
         addPercent(car.stats, baseStats, 4, -amount);
         car.stats[2] = (short)(car.stats[2] + amount * 10);
         break;
      case 4:
         addPercent(car.stats, baseStats, 0, -amount);
         addPercent(car.stats, baseStats, 1, -amount);
      }

   }


   /**
    * Each font record holds a glyph count, the highest character code, three metrics, then one
    * character code per glyph. Unmapped codes stay -1, and a repeated code keeps the later glyph
    * index. A code above the highest one throws, which stops loading and leaves later fonts' maps
    * null.
    */
   public static final void loadFontTables() {
      fontIndexTables = new short[3][];
      fontHeaders = new short[3][3];
      openResource("/FONT.pak");
      seekResource(0);

      try {
         for(int font = 0; font < 3; ++font) {
            int glyphCount = readUnsignedShort();
            fontIndexTables[font] = new short[readUnsignedShort() + 1];

            int i;
            for(i = 0; i < 3; ++i) {
               fontHeaders[font][i] = readShort();
            }

            for(i = 0; i < fontIndexTables[font].length; ++i) {
               fontIndexTables[font][i] = -1;
            }

            for(i = 0; i < glyphCount; ++i) {
               fontIndexTables[font][readUnsignedShort()] = (short)i;
            }
         }
      } catch (Exception e) {
      }

      closeResource();
   }


   /**
    * Steps 12 and 13 slice blocks loaded by steps 0 to 9, so they must run after them. Block 1 is
    * sliced at chunk 1 and the others at chunk 0.
    */
   public static final void loadStep(int step) {
      switch(step) {
      case 0:
         loadPakBlock("/SPRITE.pak", 1);
         break;
      case 1:
         loadPakBlock("/SPRITE.pak", 2);
         break;
      case 2:
         loadPakBlock("/SPRITE.pak", 40);
         break;
      case 3:
         loadPakBlock("/SPRITE.pak", 41);
         break;
      case 4:
         loadPakBlock("/SPRITE.pak", 51);
         break;
      case 5:
         loadPakBlock("/SPRITE.pak", 86);
         break;
      case 6:
         loadPakBlock("/SPRITE.pak", 87);
         break;
      case 7:
         loadPakBlock("/SPRITE.pak", 88);
         break;
      case 8:
         loadPakBlock("/SPRITE.pak", 101);
         break;
      case 9:
         loadPakBlock("/SPRITE.pak", 102);
         break;
      case 10:
         spriteSets[15] = new Sprite(15);
         spriteSets[16] = new Sprite(16);
         spriteSets[17] = new Sprite(17);
         spriteSets[30] = new Sprite(30);
         spriteSets[31] = new Sprite(31);
         primaryDrawer = new SpriteDrawer();
         secondaryDrawer = new SpriteDrawer();
         break;
      case 11:
         closeResource();
         System.gc();
         break;
      case 12:
         sliceBlockImage(86, 0, 1);
         sliceBlockImage(87, 0, 1);
         sliceBlockImage(88, 0, 1);
         sliceBlockImage(101, 0, 1);
         sliceBlockImage(102, 0, 1);
         break;
      case 13:
         sliceBlockImage(1, 1, 1);
         sliceBlockImage(2, 0, 1);
         sliceBlockImage(51, 0, 1);
         sliceBlockImage(40, 0, 1);
         sliceBlockImage(41, 0, 1);
      }

   }


   /**
    * The drawer fields are cleared before the references are dropped, so any other holder of the
    * same drawer loses its frames too. The cleared blocks are the same ones sliced in loadStep.
    */
   public static final void unloadSprites() {
      if (primaryDrawer != null) {
         primaryDrawer.sprite = null;
         primaryDrawer.data = null;
      }

      if (secondaryDrawer != null) {
         secondaryDrawer.sprite = null;
         secondaryDrawer.data = null;
      }

      primaryDrawer = null;
      secondaryDrawer = null;
      clearImageSlots(86);
      clearImageSlots(87);
      clearImageSlots(88);
      clearImageSlots(101);
      clearImageSlots(102);
      clearImageSlots(1);
      clearImageSlots(2);
      clearImageSlots(51);
      clearImageSlots(40);
      clearImageSlots(41);
      if (spriteSets[15] != null) {
         spriteSets[15].release();
         spriteSets[15] = null;
      }

      if (spriteSets[16] != null) {
         spriteSets[16].release();
         spriteSets[16] = null;
      }

      if (spriteSets[17] != null) {
         spriteSets[17].release();
         spriteSets[17] = null;
      }

      if (spriteSets[30] != null) {
         spriteSets[30].release();
         spriteSets[30] = null;
      }

      if (spriteSets[31] != null) {
         spriteSets[31].release();
         spriteSets[31] = null;
      }

      System.gc();
   }


   // The stored image is a head, several alternative middle chunks and a tail; variant picks the middle chunk.
   public static final Image loadPakImage(String path, int index, int variant, int flags) {
      // The stream order is head, tail, then the chunks. The fourth header short is read and
      // ignored. Any short read returns null.
      try {
         openResource(path);
         seekResource(index);
         int headSize = readUnsignedShort();
         int tailSize = readUnsignedShort();
         int chunkSize = readUnsignedShort();
         readUnsignedShort();
         byte[] data;
         if (readBytes(data = new byte[headSize + chunkSize + tailSize], headSize) != headSize) {
            return null;
         }

         if (readBytesRange(data, headSize + chunkSize, tailSize) != tailSize) {
            return null;
         }

         if (variant != 0) {
            skipBytes(variant * chunkSize);
         }

         if (readBytesRange(data, headSize, chunkSize) != chunkSize) {
            return null;
         }

         Image image = Image.createImage(data, 0, headSize + chunkSize + tailSize);
         // Flag bit 0 stores the image. With bit 1 clear it fills all four slots; with bit 1 set
         // it fills only the slot numbered by variant, which must then be below 4.
         if ((flags & 1) != 0 && (flags & 2) == 0) {
            for(int i = 0; i < 4; ++i) {
               frameImages[index][i] = image;
            }
         } else if ((flags & 1) != 0 && (flags & 2) != 0) {
            frameImages[index][variant] = image;
         }

         return image;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }


   // Block layout: 6 header bytes (chunk count, head size, chunk size), all chunks, then head, one chunk slot and tail.
   public static final void loadPakBlock(String path, int index) {
      byte[] block = null;

      try {
         openResource(path);
         seekResource(index);
         // The stream gives head, tail, chunk size and chunk count. The block header keeps count,
         // head and chunk size as little-endian 16-bit values.
         int headSize = readUnsignedShort();
         int tailSize = readUnsignedShort();
         int chunkSize = readUnsignedShort();
         int chunkCount = readUnsignedShort();
         block = new byte[6 + headSize + chunkSize + tailSize + chunkCount * chunkSize];
         block[0] = (byte)(chunkCount & 255);
         block[1] = (byte)(chunkCount >> 8 & 255);
         block[2] = (byte)(headSize & 255);
         block[3] = (byte)(headSize >> 8 & 255);
         block[4] = (byte)(chunkSize & 255);
         block[5] = (byte)(chunkSize >> 8 & 255);
         // A short read returns without storing, so blockData[index] keeps its previous value.
         if (readBytesRange(block, 6 + chunkCount * chunkSize, headSize) != headSize) {
            return;
         }

         if (readBytesRange(block, 6 + chunkCount * chunkSize + headSize + chunkSize, tailSize) != tailSize) {
            return;
         }

         // Chunks are read last even though they sit first in the block, because in the stream
         // they come after the tail.
         if (readBytesRange(block, 6, chunkCount * chunkSize) != chunkCount * chunkSize) {
            return;
         }
      } catch (Exception e) {
      }

      blockData[index] = block;
   }


   // Builds an image from the head and tail of one block and a chunk taken from another block.
   public static final Image composeBlockImage(int target, int source, int sourceChunk, int flags) {
      byte[] block;
      // The new image length is head + source chunk + tail. With head 100, chunk 40, tail 20 and a
      // source chunk of 60, it is 180. Neither block is changed.
      int chunkCount = (block = blockData[target])[0] & 255 | (block[1] & 255) << 8;
      int headSize = block[2] & 255 | (block[3] & 255) << 8;
      int chunkSize = block[4] & 255 | (block[5] & 255) << 8;
      byte[] sourceBlock = blockData[source];
      int sourceChunkSize = sourceBlock[4] & 255 | (sourceBlock[5] & 255) << 8;
      int imageStart = 6 + chunkCount * chunkSize;
      byte[] imageData = new byte[block.length - imageStart + (sourceChunkSize - chunkSize)];
      System.arraycopy(block, imageStart, imageData, 0, headSize);
      System.arraycopy(sourceBlock, 6 + sourceChunk * sourceChunkSize, imageData, headSize, sourceChunkSize);
      System.arraycopy(block, imageStart + headSize + chunkSize, imageData, headSize + sourceChunkSize, block.length - (imageStart + headSize + chunkSize));
      Image image = Image.createImage(imageData, 0, imageData.length);
      // With flag bits 0 and 1 both set, only slot 0 is filled.
      if ((flags & 1) != 0 && (flags & 2) == 0) {
         for(int i = 0; i < 4; ++i) {
            frameImages[target][i] = image;
         }
      } else if ((flags & 1) != 0 && (flags & 2) != 0) {
         frameImages[target][0] = image;
      }

      return image;
   }


   // Copies the chosen chunk into the block's chunk slot and decodes head, chunk and tail as one image.
   public static final Image sliceBlockImage(int index, int chunk, int flags) {
      byte[] block;
      int chunkCount = (block = blockData[index])[0] & 255 | (block[1] & 255) << 8;
      int headSize = block[2] & 255 | (block[3] & 255) << 8;
      int chunkSize = block[4] & 255 | (block[5] & 255) << 8;
      int imageStart = 6 + chunkCount * chunkSize;
      // This overwrites the block's chunk slot in place, so each slice replaces the chunk left by
      // the previous one.
      System.arraycopy(block, 6 + chunk * chunkSize, block, imageStart + headSize, chunkSize);
      Image image = Image.createImage(block, imageStart, block.length - imageStart);
      // When the image is stored, the method returns null; callers get the image back only when
      // flag bit 0 is clear.
      if ((flags & 1) != 0 && (flags & 2) == 0) {
         for(int i = 0; i < 4; ++i) {
            frameImages[index][i] = image;
         }

         image = null;
      } else if ((flags & 1) != 0 && (flags & 2) != 0) {
         frameImages[index][chunk] = image;
         image = null;
      }

      return image;
   }


   public static final void clearImageSlots(int index) {
      for(int i = 0; i < 4; ++i) {
         frameImages[index][i] = null;
      }

   }


   /**
    * Each index holds at most four drawers. A fifth finds no free slot and throws
    * ArrayIndexOutOfBoundsException.
    */
   public static final void requestSpriteSet(int index, SpriteDrawer drawer) {
      if (!spriteSetNeeded[index]) {
         spriteSetDrawers[index] = new SpriteDrawer[4];
         spriteSetNeeded[index] = true;
      }

      // first free slot
      int slot;
      for(slot = 0; slot < 4 && spriteSetDrawers[index][slot] != null; ++slot) {
      }

      spriteSetDrawers[index][slot] = drawer;
   }


   // Result: width and height bytes, a 256-entry palette of three bytes each, then the pixel rows.
   public static final byte[] readPakBytes(int index) {
      // Reads from whichever resource is already open. The header fields follow the TGA layout.
      seekResource(index);

      byte[] data;
      try {
         int idLength = readUnsignedByte();
         readUnsignedByte();
         readUnsignedByte();
         int firstColor = readUnsignedShort();
         int colorCount = readUnsignedShort();
         readUnsignedByte();
         skipBytes(4);
         int width = readUnsignedShort();
         int height = readUnsignedShort();
         readUnsignedByte();
         int descriptor = readUnsignedByte();
         if (idLength != 0) {
            skipBytes(idLength);
         }

         // 770 is two size bytes plus 256 palette entries of three bytes each, so firstColor plus
         // colorCount must stay within 256. Width and height above 255 are cut to their low byte.
         data = new byte[770 + width * height];
         int pos = 0;
         data[pos++] = (byte)(width & 255);
         data[pos++] = (byte)(height & 255);

         while(firstColor != 0) {
            data[pos++] = 0;
            data[pos++] = 0;
            data[pos++] = 0;
            --firstColor;
         }

         while(colorCount != 0) {
            int first = readUnsignedByte();
            int second = readUnsignedByte();
            int third = readUnsignedByte();
            // File entries come in reverse byte order and are stored flipped.
            data[pos++] = (byte)third;
            data[pos++] = (byte)second;
            data[pos++] = (byte)first;
            --colorCount;
         }

         // bit 0x20 of the descriptor set: rows run top-down, else bottom-up
         int rowPos;
         if ((descriptor & 32) == 0) {
            rowPos = (height - 1) * width + 768 + 2;
         } else {
            rowPos = 770;
         }

         // For bottom-up rows, the first row read is stored last. Width 10 and height 4 start at
         // 800.
         while(height != 0) {
            readBytesRange(data, rowPos, width);
            if ((descriptor & 32) == 0) {
               rowPos -= width;
            } else {
               rowPos += width;
            }

            --height;
         }
      } catch (Exception e) {
         // Any read failure makes the result null.
         data = null;
      }

      return data;
   }


   /**
    * Only the first call for an index takes effect. A value of -1 marks an entry whose flag is
    * set.
    */
   public static final void requestBlock(int index, boolean deferSlice, int sliceChunk) {
      if (!blockNeeded[index]) {
         blockNeeded[index] = true;
         blockSlicedLater[index] = deferSlice;
         if (!deferSlice) {
            blockChunk[index] = (byte)sliceChunk;
         } else {
            blockChunk[index] = -1;
         }
      }

   }


    /**
     * Runs one step of level loading per call; stages are numbered 1 to 23. Stages 12 and 13 each
     * work through the 113 block slots one per call using blockLoadCursor.
     */
    public static final boolean runLoadingStage(int stage) {
        switch (stage) {
            case 1:
                stringTable = loadText(2);
                return true;
            case 2:
                segStartIndex = new int[20];
                segX = new int[20];
                segZ = new int[20];
                heights = new int[20];
                segDX = new int[20];
                segDZ = new int[20];
                heightDeltas = new int[20];
                segClipBottom = new int[20];
                columnCounts = new short[20];
                columnEntries = new short[20][10];
                columnDepths = new int[20][10];
                proj0X = new int[20];
                proj0Y = new int[20];
                proj0Sw = new int[20];
                proj1Y = new int[20];
                proj1X = new int[20];
                proj1Sw = new int[20];
                edgeFlags = new int[8];
                edgeX1 = new int[8];
                edgeX2 = new int[8];
                edgeY1 = new int[8];
                edgeY2 = new int[8];
                snapshotImage = Image.createImage(52, 52);
                // 113 block slots and 42 sprite sets. Stages 12, 13 and 14 loop over exactly these
                // counts.
                blockNeeded = new boolean[113];
                blockChunk = new byte[113];
                blockSlicedLater = new boolean[113];
                spriteSetNeeded = new boolean[42];
                spriteSetDrawers = new SpriteDrawer[42][];
                focalLength = 128;
                focalLengthFixed = 32768;
                cameraHeight = 1100;
                // 1100 << 8 gives 281600.
                cameraHeightFixed = cameraHeight << 8;
                horizonShift = 0;
                horizonShiftFixed = 0;
                raceWon = false;
                return true;
            case 3:
                // This fills pickupIds. Its entries 0 to 2 are used by stages 3 to 6 and 21.
                loadTrack(playerData[1]);
                backgroundBlock = pickupIds[0];
                return true;
            case 4:
                requestBlock(pickupIds[0], false, 0);
                return true;
            case 5:
                rawImages = new byte[2][];
                // The road pak is opened here and closed in stage 6, so stages 5 and 6 must run
                // back to back.
                openResource("/ROAD.pak");
                rawImages[0] = readPakBytes(pickupIds[1]);
                return true;
            case 6:
                rawImages[1] = readPakBytes(pickupIds[2]);
                closeResource();
                return true;
            case 7:
                preloadFrames();
                return true;
            case 8:
                updateTrackSprites(false);
                return true;
            case 9:
                requestBlock(86, false, 0);
                requestBlock(87, false, 0);
                return true;
            case 10:
                requestBlock(102, false, 0);
                requestBlock(103, false, 0);
                requestBlock(103, false, 0);
                requestSpriteSet(31, null);
                requestSpriteSet(32, effectPlayer);
                requestSpriteSet(32, placeSprite);
                requestSpriteSet(32, statusSprite);
                return true;
            case 11: {
                int[] carHeader = new int[2];
                player = new Actor(0, 5);
                // In mode 3 the player first loads car 10's stats without the flag, then car 0's
                // with it. Only car 0's output slots are registered.
                if (playerData[2] == 3) {
                    loadCar(10, player, carHeader, false);
                } else {
                    loadCar(playerData[0], player, carHeader, true);
                }
                player.state = 0;
                player.phase = 0;
                if (playerData[2] == 3) {
                    int[] car0Header = new int[2];
                    loadCar(0, player, car0Header, true);
                    playerBodyBlock = car0Header[0];
                    playerSpriteSet = car0Header[1];
                    requestBlock(playerBodyBlock, true, -1);
                    requestSpriteSet(playerSpriteSet, null);
                    requestBlock(98, false, 0);
                    requestSpriteSet(27, player.slots[0]);
                } else {
                    playerBodyBlock = carHeader[0];
                    playerSpriteSet = carHeader[1];
                    requestBlock(playerBodyBlock, true, -1);
                    requestSpriteSet(playerSpriteSet, player.slots[0]);
                }
                requestSpriteSet(15, player.slots[1]);
                requestSpriteSet(16, player.slots[2]);
                requestSpriteSet(16, player.slots[4]);
                // Each car owns four consecutive part slots starting at 12. For example, car 2
                // gives baseIndex 20: bodyOption of 1 marks slot 20, rimsOption marks 22 and spoilerOption
                // marks 23. A value of 0 means the part is not fitted.
                int baseIndex = 12 + (playerData[0] * 4);
                int bodyOption = playerData[5];
                if (bodyOption > 0) {
                    requestBlock(baseIndex + bodyOption - 1, true, -1);
                }
                int spoilerOption = playerData[6];
                if (spoilerOption > 0) {
                    requestBlock(baseIndex + 3, true, -1);
                }
                int rimsOption = playerData[7];
                if (rimsOption > 0) {
                    requestBlock(baseIndex + 2, true, -1);
                }
                roadsideObjects = new Actor[6];
                for (int i = 0; i < 6; i++) {
                    roadsideObjects[i] = new Actor(4, 0);
                }
                requestBlock(100, true, -1);
                requestSpriteSet(29, null);
                trafficCars = new Actor[1];
                for (int i = 0; i < 1; i++) {
                    trafficCars[i] = new Actor(2, 0);
                    trafficCars[i].stats = new short[10];
                    trafficCars[i].stats[5] = 187;
                    trafficCars[i].stats[6] = 301;
                }
                int rivalCar = playerData[0];
                if (playerData[2] == 1) {
                    // duelRivalCars holds pairs, and index rivalCar*2+1 takes the second of car
                    // rivalCar's pair. For example, rivalCar 2 reads index 5, giving 7. In mode 1
                    // the rivals therefore use the paired car instead of the player's.
                    rivalCar = duelRivalCars[(rivalCar * 2) + 1];
                }
                if (playerData[2] == 3) {
                    rivalCar = 0;
                }
                rivalCars = new Actor[2];
                for (int i = 0; i < 2; i++) {
                    rivalCars[i] = new Actor(1, 1);
                    // carHeader is overwritten on every call, so only the values from the last rival
                    // remain for rivalBodyBlock and rivalSpriteSet below.
                    loadCar(rivalCar, rivalCars[i], carHeader, false);
                }
                if (playerData[2] == 1 || playerData[2] == 3) {
                    rivalBodyBlock = carHeader[0];
                    rivalSpriteSet = carHeader[1];
                    requestBlock(rivalBodyBlock, true, -1);
                    requestSpriteSet(rivalSpriteSet, null);
                }
                chaseCar = new Actor(3, 2);
                loadCar(10, chaseCar, carHeader, false);
                if (playerData[2] != 3) {
                    requestBlock(98, false, 0);
                    requestSpriteSet(27, chaseCar.slots[0]);
                }
                helicopter = new Actor(5, 1);
                requestBlock(99, false, 0);
                requestSpriteSet(28, helicopter.slots[0]);
                requestSpriteSet(15, bannerFont);
                roadblock = new Actor(6, 0);
                roadblock.stats = new short[10];
                roadblock.stats[5] = 375;
                roadblock.stats[6] = 301;
                requestBlock(112, true, -1);
                requestSpriteSet(41, null);
                System.gc();
                blockLoadCursor = 0;
                return true;
            }
            case 12: {
                // One slot per call: blockLoadCursor is the cursor over the 113 block slots. It wraps to
                // 0 after the last slot so the next stage starts again from slot 0.
                int slot = blockLoadCursor;
                if (blockNeeded[slot]) {
                    loadPakBlock("/SPRITE.pak", slot);
                }
                int next = blockLoadCursor + 1;
                blockLoadCursor = next;
                // The sprite pak stays open across calls and is closed only after slot 112.
                // The load step progressStep is lowered only while slots remain, so this stage repeats.
                if (next >= 113) {
                    blockLoadCursor = 0;
                    closeResource();
                } else {
                    progressStep--;
                }
                return true;
            }
            case 13: {
                int slot = blockLoadCursor;
                if (blockNeeded[slot]) {
                    // Slots marked in blockSlicedLater are skipped here. A negative blockChunk entry
                    // means the slot has no variant to slice.
                    if (!blockSlicedLater[slot]) {
                        byte variant = blockChunk[slot];
                        if (variant >= 0) {
                            sliceBlockImage(slot, variant, 1);
                            // The raw bytes are no longer needed once the block is sliced into
                            // images.
                            blockData[slot] = null;
                            System.gc();
                        }
                    }
                }
                int next = blockLoadCursor + 1;
                blockLoadCursor = next;
                if (next >= 113) {
                    blockLoadCursor = 0;
                } else {
                    progressStep--;
                }
                return true;
            }
            case 14:
                for (int i = 0; i < 42; i++) {
                    if (spriteSetNeeded[i]) {
                        // One Sprite is built per set marked in spriteSetNeeded, and up to four
                        // drawers registered for it share that Sprite.
                        spriteSets[i] = new Sprite(i);
                        for (int j = 0; j < 4; j++) {
                            if (spriteSetDrawers[i][j] != null) {
                                spriteSetDrawers[i][j].sprite = spriteSets[i];
                                spriteSetDrawers[i][j].palette = 0;
                                spriteSetDrawers[i][j].setPosition(200, 200);
                            }
                        }
                    }
                }
                // Closes the resource left open by the block loading before.
                closeResource();
                System.gc();
                return true;
            case 15: {
                // pick a value different from playerData[4]
                int rivalPaint = playerData[4];
                // The range from randomRange(0, player.paintCount) must hold some value other than
                // playerData[4], or this loop does not end.
                while (rivalPaint == playerData[4]) {
                    rivalPaint = randomRange(0, player.paintCount);
                }
                int[] rivalFrames = new int[3];
                rivalFrames[0] = 7;
                rivalFrames[1] = 6;
                rivalFrames[2] = 30;
                // Modes 1 and 3 use the rival blocks returned by the last rival loadCar call
                // with rivalCar 0. The other modes reuse the player's body slot with a different
                // paint index rivalPaint.
                if (playerData[2] != 1 && playerData[2] != 3) {
                    sliceBlockImage(playerBodyBlock, rivalPaint, 1);
                    loadSpriteFrames(1, playerSpriteSet, playerBodyBlock, rivalFrames, rivalPaint);
                    for (int i = 0; i < 2; i++) {
                        rivalCars[i].setFrameSlot(1);
                    }
                    clearImageSlots(playerBodyBlock);
                    System.gc();
                    return true;
                }
                sliceBlockImage(rivalBodyBlock, 0, 1);
                loadSpriteFrames(1, rivalSpriteSet, rivalBodyBlock, rivalFrames, 0);
                for (int i = 0; i < 2; i++) {
                    rivalCars[i].setFrameSlot(1);
                }
                clearImageSlots(rivalBodyBlock);
                System.gc();
                return true;
            }
            case 16:
                if (playerData[2] == 3) {
                    sliceBlockImage(playerBodyBlock, 0, 1);
                } else {
                    // compose the car body with its parts on a magenta key, then make the key transparent
                    sliceBlockImage(playerBodyBlock, playerData[4], 1);
                    int w = frameImages[playerBodyBlock][0].getWidth();
                    int h = frameImages[playerBodyBlock][0].getHeight();
                    Image composedImage = Image.createImage(w, h);
                    // Drawing helpers go through the static graphics field, so it is pointed at
                    // the offscreen image while the car is composed. It must be restored before
                    // this stage returns, or later frames would draw into the discarded buffer.
                    Graphics backupGraphics = graphics;
                    graphics = composedImage.getGraphics();
                    // Fill with opaque magenta (0xFFFF00FF) so pixels that no part covers can be
                    // found and cleared after composing.
                    graphics.setColor(-65281);
                    fillRect(0, 0, w, h);
                    drawImage(frameImages[playerBodyBlock][0], 0, 0, 20);
                    clearImageSlots(playerBodyBlock);
                    System.gc();
                    // Same four-slot layout per car as in stage 11: parts at baseIndex+2 and
                    // baseIndex+3 are pasted first. Each part's bytes are dropped right after use
                    // to keep peak memory down.
                    int baseIndex = 12 + (playerData[0] * 4);
                    int rimsOption = playerData[7];
                    if (rimsOption > 0) {
                        int slot = baseIndex + 2;
                        sliceBlockImage(slot, rimsOption - 1, 1);
                        drawImage(frameImages[slot][0], 0, 0, 20);
                        clearImageSlots(slot);
                        blockData[slot] = null;
                        System.gc();
                    }
                    int spoilerOption = playerData[6];
                    if (spoilerOption > 0) {
                        int slot = baseIndex + 3;
                        sliceBlockImage(slot, spoilerOption - 1, 1);
                        drawImage(frameImages[slot][0], 0, 0, 20);
                        clearImageSlots(slot);
                        blockData[slot] = null;
                        System.gc();
                    }
                    // This part is drawn last, so it sits on top of the body and the other two
                    // parts. It is built with composeBlockImage from the body slot and paint index
                    // rather than sliced alone.
                    int bodyOption = playerData[5];
                    if (bodyOption > 0) {
                        int slot = (baseIndex + bodyOption) - 1;
                        composeBlockImage(slot, playerBodyBlock, playerData[4], 1);
                        drawImage(frameImages[slot][0], 0, 0, 20);
                        clearImageSlots(slot);
                        blockData[slot] = null;
                        System.gc();
                    }
                    int[] colorArr = new int[w * h];
                    composedImage.getRGB(colorArr, 0, w, 0, 0, w, h);
                    System.gc();
                    // Compare against the color the device actually stores for magenta, since
                    // getRGB can return a reduced-depth value instead of exactly 0xFF00FF.
                    int keyColor = displayedMagenta();
                    int count = w * h;
                    for (int i = 0; i < count; i++) {
                        // Only the RGB bits are compared, so the alpha that getRGB reports has no
                        // effect on the match.
                        if ((colorArr[i] & 16777215) == keyColor) {
                            // 0x00FFFFFF has zero alpha, so these pixels become transparent once
                            // createRGBImage is called with processAlpha true.
                            colorArr[i] = 16777215;
                        }
                    }
                    // The composed image replaces frame 0 of the body slot, which is what the
                    // player's sprites are built from later.
                    frameImages[playerBodyBlock][0] = Image.createRGBImage(colorArr, w, h, true);
                    graphics = backupGraphics;
                    System.gc();
                }
                blockData[playerBodyBlock] = null;
                return true;
            case 17:
                updateTrackSprites(true);
                return true;
            case 18: {
                sliceBlockImage(112, 0, 1);
                int[] roadblockFrames = new int[1];
                roadblockFrames[0] = 0;
                loadSpriteFrames(4, 41, 112, roadblockFrames, 0);
                roadblock.setFrameSlot(4);
                clearImageSlots(112);
                blockData[112] = null;
                System.gc();
                return true;
            }
            case 19: {
                int[] slot0Frames = new int[2];
                slot0Frames[0] = 2;
                slot0Frames[1] = 19;
                loadSpriteFrames(0, 15, 86, slot0Frames, 0);
                sliceBlockImage(100, 0, 1);
                int[] trafficFrames = new int[2];
                trafficFrames[0] = 1;
                trafficFrames[1] = 0;
                loadSpriteFrames(2, 29, 100, trafficFrames, 0);
                for (int i = 0; i < 1; i++) {
                    trafficCars[i].setFrameSlot(2);
                }
                blockData[100] = null;
                clearImageSlots(100);
                System.gc();
                System.gc();
                return true;
            }
            case 20: {
                // size the shared buffer for the largest frame
                int maxSize = 0;
                // A frame's size is taken as prerenderedWidths[k][j] * prerenderedHeights[k][j]. For example, a
                // 40 by 30 frame needs 1200 ints. Only keyed frames are counted.
                for (int k = 0; k < prerenderedPixels.length; k++) {
                    if (prerenderedPixels[k] != null) {
                        for (int j = 0; j < prerenderedPixels[k].length; j++) {
                            int width = prerenderedWidths[k][j];
                            int height = prerenderedHeights[k][j];
                            if (width * height > maxSize) {
                                maxSize = width * height;
                            }
                        }
                    }
                }
                // With no frames, pixelBuffer keeps whatever it held before.
                if (maxSize != 0) {
                    pixelBuffer = new int[maxSize];
                }
                return true;
            }
            case 21:
                // backgroundBlock holds pickupIds[0] from stage 3, which is the block whose first
                // frame serves as the background.
                backgroundImage = frameImages[backgroundBlock][0];
                backgroundHeight = backgroundImage.getHeight();
                headingAngle = 0;
                cameraPitch = 0;
                segmentIndex = 0;
                cameraOffset = 200;
                cameraX2 = 0;
                // The previous segment position starts equal to the current one (segment 0, offset
                // 200), so the first frame sees no movement.
                prevSegmentIndex = segmentIndex;
                prevSegmentFrac = cameraOffset;
                mapOffsetX = 0;
                parallaxY = 50;
                nearClipZ = 500;
                horizonCenter = 116;
                playerPlace = -1;
                heatMeter = 0;
                oncomingScoreTimer = 0;
                offRoadScoreTimer = 0;
                nitroProgress = 0;
                nitroCharges = 2;
                nitroTimer = 0;
                racePurse = 0;
                currentLap = 0;
                raceStartTimer = 0;
                if (playerData[2] == 0 && briefingSeen) {
                    briefingDismissed = true;
                } else {
                    briefingDismissed = false;
                }
                crashSequenceActive = false;
                // This overrides the 0 set earlier in this stage.
                cameraX2 = player.x;
                knockoutPoints = 0;
                shownKnockoutPoints = 0;
                infoTextIndex = 18;
                infoTextTimer = 0;
                barTarget = 0;
                barValue = 0;
                barMax = 0;
                hintSprite.sprite = spriteSets[31];
                hintSprite.finished = true;
                bonusReady = true;
                spawnCursor = 0;
                Actor.reset();
                randomizeSpeedLines();
                raceOverTime = 0L;
                totalLaps = 3;
                if (playerData[2] == 1) {
                    rivalLead = 20;
                    totalLaps = 2;
                } else if (playerData[2] == 3) {
                    // Mode 3 starts at level 8 with 10000 points, and mode 1 lowers the bonus
                    // threshold from 3 to 2.
                    racePurse = 10000;
                    nitroCharges = 8;
                }
                // These assignments override the 0 values set for offRoadScoreTimer and oncomingScoreTimer above.
                nitroScoreTimer = 1000;
                maxNitroScoreTimer = 1000;
                offRoadScoreTimer = 1000;
                oncomingScoreTimer = 1000;
                snapshotRequested = false;
                return true;
            case 22:
                stopMusic();
                return true;
            case 23:
                if (blockData != null) {
                    for (int i = 0; i < blockData.length; i++) {
                        blockData[i] = null;
                    }
                }
                fullRepaint = true;
                drawEnabled = 1;
                // false is returned only here and marks the last loading stage. Every other stage,
                // including unknown numbers, returns true.
                return false;
            default:
                return true;
        }
    }


    /**
     * Drops everything loaded by runLoadingStage. The null checks let it run after a load that stopped
     * partway.
     */
    public static final void releaseResources() {
        pickupIds = null;
        snapshotImage = null;
        blockNeeded = null;
        blockChunk = null;
        blockSlicedLater = null;
        spriteSetNeeded = null;
        if (spriteSetDrawers != null) {
            for (int i = 0; i < spriteSetDrawers.length; i++) {
                spriteSetDrawers[i] = null;
            }
            spriteSetDrawers = null;
        }
        segStartIndex = null;
        segX = null;
        segZ = null;
        heights = null;
        segDX = null;
        segDZ = null;
        heightDeltas = null;
        segClipBottom = null;
        columnCounts = null;
        if (columnEntries != null) {
            for (int i = 0; i < columnEntries.length; i++) {
                columnEntries[i] = null;
            }
            columnEntries = null;
        }
        if (columnDepths != null) {
            for (int i = 0; i < columnDepths.length; i++) {
                columnDepths[i] = null;
            }
            columnDepths = null;
        }
        proj0X = null;
        proj0Y = null;
        proj0Sw = null;
        proj1Y = null;
        proj1X = null;
        proj1Sw = null;
        edgeFlags = null;
        edgeX1 = null;
        edgeX2 = null;
        edgeY1 = null;
        edgeY2 = null;
        backgroundImage = null;
        curveTable = null;
        pitchTable = null;
        phaseTable = null;
        laneTimers = null;
        baseColors = null;
        blockWidths = null;
        blockHeights = null;
        heightOffsets = null;
        objectScales = null;
        nodeZ = null;
        objectFlags = null;
        keyBytes = null;
        if (objectSlots != null) {
            for (int i = 0; i < objectSlots.length; i++) {
                objectSlots[i] = null;
            }
            objectSlots = null;
        }
        if (objectSlotDetails != null) {
            for (int i = 0; i < objectSlotDetails.length; i++) {
                objectSlotDetails[i] = null;
            }
            objectSlotDetails = null;
        }
        itemObjects = null;
        itemX = null;
        segmentTypes = null;
        if (cachedImages != null) {
            for (int i = 0; i < cachedImages.length; i++) {
                if (cachedImages[i] != null) {
                    for (int j = 0; j < cachedImages[i].length; j++) {
                        cachedImages[i][j] = null;
                    }
                }
                cachedImages[i] = null;
            }
            cachedImages = null;
        }
        partOffsets = null;
        objectPartCounts = null;
        if (objectParts != null) {
            for (int i = 0; i < objectParts.length; i++) {
                if (objectParts[i] != null) {
                    for (int j = 0; j < objectParts[i].length; j++) {
                        objectParts[i][j] = null;
                    }
                    objectParts[i] = null;
                }
            }
            objectParts = null;
        }
        nitroCameraHeights = null;
        focalLengthPresets = null;
        horizonShiftPresets = null;
        if (glyphRenderer != null) {
            // The drawers themselves are kept; only their data and sprite references are dropped.
            glyphRenderer.data = null;
            glyphRenderer.sprite = null;
        }
        if (drawSprite != null) {
            drawSprite.data = null;
            drawSprite.sprite = null;
        }
        if (effectPlayer != null) {
            effectPlayer.data = null;
            effectPlayer.sprite = null;
        }
        if (placeSprite != null) {
            placeSprite.data = null;
            placeSprite.sprite = null;
        }
        if (statusSprite != null) {
            statusSprite.data = null;
            statusSprite.sprite = null;
        }
        if (hintSprite != null) {
            hintSprite.data = null;
            hintSprite.sprite = null;
        }
        if (bannerFont != null) {
            bannerFont.data = null;
            bannerFont.sprite = null;
        }
        pixelBuffer = null;
        if (player != null) {
            // Actors are released before the shared sprite sets and image slots below are cleared.
            player.release();
            player = null;
        }
        if (roadblock != null) {
            roadblock.release();
            roadblock = null;
        }
        if (helicopter != null) {
            helicopter.release();
            helicopter = null;
        }
        if (chaseCar != null) {
            chaseCar.release();
            chaseCar = null;
        }
        if (trafficCars != null) {
            for (int i = 0; i < trafficCars.length; i++) {
                if (trafficCars[i] != null) {
                    trafficCars[i].release();
                    trafficCars[i] = null;
                }
            }
            trafficCars = null;
        }
        if (rivalCars != null) {
            for (int i = 0; i < rivalCars.length; i++) {
                if (rivalCars[i] != null) {
                    rivalCars[i].release();
                    rivalCars[i] = null;
                }
            }
            rivalCars = null;
        }
        if (roadsideObjects != null) {
            for (int i = 0; i < roadsideObjects.length; i++) {
                if (roadsideObjects[i] != null) {
                    roadsideObjects[i].release();
                    roadsideObjects[i] = null;
                }
            }
            roadsideObjects = null;
        }
        if (Opponents.stats != null) {
            for (int i = 0; i < Opponents.stats.length; i++) {
                Opponents.stats[i] = null;
            }
            Opponents.stats = null;
        }
        if (prerenderedPixels != null) {
            for (int i = 0; i < prerenderedPixels.length; i++) {
                if (prerenderedPixels[i] != null) {
                    for (int j = 0; j < prerenderedPixels[i].length; j++) {
                        prerenderedPixels[i][j] = null;
                    }
                    prerenderedPixels[i] = null;
                }
            }
            prerenderedPixels = null;
        }
        if (prerenderedWidths != null) {
            for (int i = 0; i < prerenderedWidths.length; i++) {
                prerenderedWidths[i] = null;
            }
            prerenderedWidths = null;
        }
        if (prerenderedHeights != null) {
            for (int i = 0; i < prerenderedHeights.length; i++) {
                prerenderedHeights[i] = null;
            }
            prerenderedHeights = null;
        }
        if (prerenderedPivotX != null) {
            for (int i = 0; i < prerenderedPivotX.length; i++) {
                prerenderedPivotX[i] = null;
            }
            prerenderedPivotX = null;
        }
        if (prerenderedPivotY != null) {
            for (int i = 0; i < prerenderedPivotY.length; i++) {
                prerenderedPivotY[i] = null;
            }
            prerenderedPivotY = null;
        }
        if (prerenderedFrameIds != null) {
            for (int i = 0; i < prerenderedFrameIds.length; i++) {
                prerenderedFrameIds[i] = null;
            }
            prerenderedFrameIds = null;
        }
        if (spriteSets != null) {
            for (int i = 0; i < spriteSets.length; i++) {
                // Sprite set 0 is kept and not released.
                if (spriteSets[i] != null && i != 0) {
                    spriteSets[i].release();
                    spriteSets[i] = null;
                }
            }
        }
        if (frameImages != null) {
            for (int i = 0; i < frameImages.length; i++) {
                // Image slot 40 is kept, while every other loaded slot is cleared.
                if (frameImages[i] != null && i != 40) {
                    clearImageSlots(i);
                }
            }
        }
        clearText();
        // Back in the menus: the race music and shake stop, and state 2 draws stringTable[0].
        stopMusic();
        stopVibration();
        stringTable = loadText(0);
        if (blockData != null) {

            for (int i = 0; i < blockData.length; i++) {
                blockData[i] = null;
            }
        }
        System.gc();
    }


	public static final void loadSpriteGroup(int group, boolean fullLoad) {
		int i;
		switch (group) {
			case 0:
				loadPakBlock("/SPRITE.pak", 1);
				break;

			case 1:
				loadPakBlock("/SPRITE.pak", 2);
				loadPakBlock("/SPRITE.pak", 3);
				break;

			case 2:
				for (i = 0; i < 8; i++)
					loadPakBlock("/SPRITE.pak", 4 + i);
				break;

			case 3:
				loadPakBlock("/SPRITE.pak", 40);
				break;

			case 4:
				loadPakBlock("/SPRITE.pak", 41);
				break;

			case 5:
				loadPakBlock("/SPRITE.pak", 42);
				break;

			case 6:
				loadPakBlock("/SPRITE.pak", 51);
				break;

			case 7:
				loadPakBlock("/SPRITE.pak", 43);
				loadPakBlock("/SPRITE.pak", 44);
				loadPakBlock("/SPRITE.pak", 45);
				loadPakBlock("/SPRITE.pak", 46);
				loadPakBlock("/SPRITE.pak", 47);
				loadPakBlock("/SPRITE.pak", 48);
				loadPakBlock("/SPRITE.pak", 49);
				loadPakBlock("/SPRITE.pak", 50);
				break;

			case 8:
				loadPakBlock("/SPRITE.pak", 52);
				loadPakBlock("/SPRITE.pak", 53);
				loadPakBlock("/SPRITE.pak", 54);
				break;

			case 9:
				for (i = 0; i < 10; i++) {
					// These codes are the same ones releaseSprites clears, so both loops rely on
					// garageBlocks alone.
					for (int j = 0; j < garageBlocks[i].length; j++)
						loadPakBlock("/SPRITE.pak", garageBlocks[i][j]);
				}
				loadPakBlock("/SPRITE.pak", 112);
				break;

			case 10:
                if (fullLoad) {
                	spriteSets[0] = new Sprite(0);
                	spriteSets[1] = new Sprite(1);
                	spriteSets[2] = new Sprite(2);
                	spriteSets[3] = new Sprite(3);
                }
                spriteSets[4] = new Sprite(4);
				glyphRenderer.sprite = spriteSets[0];
				drawSprite.sprite = spriteSets[3];
				break;

			case 11:
				for (i = 0; i < 10; i++)
					spriteSets[5 + i] = new Sprite(5 + i);
				spriteSets[41] = new Sprite(41);
				break;

			case 12: // Text
				if (fullLoad)
                	stringTable = loadText(0);
				break;

			case 13:
				break;

			case 14: // Car
				loadCars();
				if(raceWon) {
					updateUnlocks();
					saveOrLoadRecords(true);
				}
				break;

			case 15:
				closeResource();
				System.gc();
				break;

			case 16:
				sliceBlockImage(40, 0, 3);
				sliceBlockImage(40, 1, 3);
				sliceBlockImage(40, 2, 3);
				break;

			case 17:
				// save old graphic
				Graphics tempGrp = graphics;
		
				// create level icons
				for (i = 0; i < 8; ++i) {
					Image tempImg;
					graphics = (tempImg = Image.createImage(132, 20)).getGraphics();
					if (i < unlockedLevels) {
						sliceBlockImage(4 + i, 0, 1); // level icon
						// A negative y shifts the slice up so that a 20-pixel window starting
						// levelIconOffsets[i] rows down lands in the icon. Example: level 0 is drawn at
						// y = -13.
						drawImage(frameImages[4 + i][0], 0, 0-levelIconOffsets[i], Graphics.LEFT|Graphics.TOP);
						clearImageSlots(4 + i);
					} else {
						// clear area
						graphics.setColor(0x0);
						fillRect(0, 0, 132, 20);

						// get corresponding text
						String levelStr = new String(stringTable[93]);

						// merge text
						levelStr += " " + levelThresholds[i] + " $";

						// draw text
						glyphRenderer.sprite = spriteSets[0];
						glyphRenderer.palette = 0;
						drawTextAt(levelStr, 0, 66, 8, 3);
					}

					// save to icon img
					frameImages[4 + i][0] = tempImg;
					blockData[4 + i] = null;
				}

				// restore graphic
				graphics = tempGrp;
				break;

			case 18:
				sliceBlockImage(2, 0, 1);
				sliceBlockImage(3, 0, 1);
				sliceBlockImage(42, 0, 1);

				sliceBlockImage(51, 0, 3);
				sliceBlockImage(51, 1, 3);
				sliceBlockImage(51, 2, 3);

				sliceBlockImage(41, 0, 3);
				sliceBlockImage(41, 1, 3);
				sliceBlockImage(41, 2, 3);

				// Dropped only after all three frames of 41 and 51 are sliced, since every slice
				// reads the same data.
				blockData[41] = null;
				blockData[51] = null;

				// Inclusive bound: 22 slots.
				for (i = 0; i <= 21; i++)
					loadSound(i, true);
				break;
		}
	}


	public static final void releaseSprites(boolean fullRelease) {
		int i, j;

		// detach sprites from the drawers
		glyphRenderer.data = null;
		glyphRenderer.sprite = null;
		drawSprite.data = null;
		drawSprite.sprite = null;

		// release sprite img
		if (fullRelease) {
			if (spriteSets[1] != null) {
				spriteSets[1].release();
				spriteSets[1] = null;
			}
			if (spriteSets[2] != null) {
				spriteSets[2].release();
				spriteSets[2] = null;
			}
			if (spriteSets[3] != null) {
				spriteSets[3].release();
				spriteSets[3] = null;
			}
		}
		if (spriteSets[4] != null) {
			spriteSets[4].release();
			spriteSets[4] = null;
		}
		for (i = 0; i < 10; ++i)
			if (spriteSets[5 + i] != null) {
				spriteSets[5 + i].release();
				spriteSets[5 + i] = null;
			}
		if (spriteSets[41] != null) {
			spriteSets[41].release();
			spriteSets[41] = null;
		}

		// release icon img
		clearImageSlots(1);
		clearImageSlots(2);
		clearImageSlots(3);
		clearImageSlots(51);
		clearImageSlots(42);
		clearImageSlots(40);
		clearImageSlots(41);
		for (i = 0; i < 8; ++i)
			clearImageSlots(43 + i);
		for (i = 0; i < 3; ++i)
			clearImageSlots(52 + i);
		for (i = 0; i < 8; ++i)
			clearImageSlots(4 + i);
		for (i = 0; i < 10; ++i)
			for (j = 0; j < garageBlocks[i].length; ++j)
				clearImageSlots(garageBlocks[i][j]);

		// release car stats
		if (carStats != null) {
			for (i = 0; i < 10; ++i) {
				if (carStats[i] != null) {
					for (j = 0; j < carStats[i].length; ++j)
						carStats[i][j] = null;
					carStats[i] = null;
				}
			}
			carStats = null;
		}

		if (fullRelease) {
			// clear option icons
			if (blockData[40] != null)
				sliceBlockImage(40, 3, 1);

			// clear text
			clearText();

			// reattach the font sprite
			glyphRenderer.sprite = spriteSets[0];
			glyphRenderer.palette = 0;
		}

		// release remaining data
		for (i = 0; i < blockData.length; ++i)
			blockData[i] = null;

		System.gc();
	}

	/**
	 * Reads 10 car records from CAR.pak into carStats, skipping the first 23 bytes of each.
	 */
	public static final void loadCars() {
		int i, j, k;
		int tempInt;

		carStats = new int[10][][];

		// open car
		openResource("/CAR.pak");
		for (i = 0; i < 10; ++i) {
            // Row 0 holds 7 header values, rows 1-32 hold three unsigned shorts each, and row 33
            // holds the colours, whose count is also stored in row 0 index 6.
            carStats[i] = new int[34][];

            // read stats
            seekResource(i);
            
            try {
				skipBytes(23);

				carStats[i][0] = new int[7];

                carStats[i][0][0] = readUnsignedShort();
				// packed value: bits 12-15, 10-11 and 0-9
				tempInt = readUnsignedShort();
				carStats[i][0][1] = (tempInt&0xf000)>>12;
				carStats[i][0][2] = (tempInt&0x0c00)>>10;
                carStats[i][0][3] = tempInt&0x03ff;
                carStats[i][0][4] = readByte();
                carStats[i][0][5] = readUnsignedShort();

                // read car stats
                for (j = 1; j < 33; ++j) {
                    carStats[i][j] = new int[3];
                    
                    for (k = 0; k < 3; ++k)
                        carStats[i][j][k] = readUnsignedShort();
                }
                
                tempInt = readUnsignedByte();
                carStats[i][0][6] = tempInt;

                // read color data
                carStats[i][33] = new int[tempInt];
                // Each colour is three RGB bytes widened to opaque ARGB.
                for (j = 0; j < tempInt; ++j)
                    carStats[i][33][j] = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			} catch (Exception ignore) {
			}
		}

		// close car
		closeResource();
	}

	/**
	 * Reads a count followed by that many length-prefixed byte strings. If the count cannot be
	 * read, the result is null. A later failure leaves the remaining entries null.
	 */
	public static final byte[][] loadText(int num) {
		byte[][] stringLibrary = null; // all text

		// open text
		openResource("/TEXT.pak");

		// read data
		seekResource(num);
		try {
			int i;
			short dSize, dNum;

			// copy num of text
			dNum = (short) readUnsignedShort();
			stringLibrary = new byte[dNum][];

			for (i = 0; i < dNum; i++) {
				// Lengths above 32767 turn negative through the short cast, and the allocation
				// then throws, ending the load.
				dSize = (short) readUnsignedShort();
				byte[] stringContent = new byte[dSize];

				readBytes(stringContent, stringContent.length);

				stringLibrary[i] = stringContent;
			}
		} catch (Exception e) {
		}

		// close text
		closeResource();

		return stringLibrary;
	}


	public static final void clearText() {
		int i;

		if (stringTable != null) {
			for (i = 0; i < stringTable.length; ++i) {
				stringTable[i] = null;
			}
			stringTable = null;
		}
	}


	public static final void loadTrack(int num) {
		int i, j;

		// open track
		openResource("/TRACK.pak");

		// read data
		seekResource(num);
		// Allocated before the reads, so the header array exists even if the track data is short.
		pickupIds = new int[6];
		try {
			pickupIds[0] = readUnsignedByte();
			bgColorDark = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			bgColorLight = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			groundHorizonColor = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			groundColor = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			fogStart = readUnsignedShort();
			pickupIds[1] = readUnsignedByte();
			pickupIds[2] = readUnsignedByte();
			pickupIds[3] = readUnsignedShort();
			pickupIds[4] = readUnsignedShort();
			pickupIds[5] = readUnsignedShort();

			// skip unused values
			readUnsignedByte();
			readUnsignedByte();
			readUnsignedByte();
			readUnsignedByte();
			readUnsignedByte();
			readUnsignedByte();
			readUnsignedByte();
			readUnsignedByte();
			readUnsignedByte();

			// Scaled to 80%. Example: 500 becomes 400.
			roadHalfWidth = readUnsignedShort() * 80 / 100;
			focalLength = readUnsignedShort() * 80 / 100;
			readUnsignedShort();
			fogColor = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			skyColor = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);

			// lane setup: low 7 bits are the lane count, high bit a flag
			byte laneInfo = (byte) readUnsignedByte();
			laneCount = (byte) (laneInfo & 0x7F);
			reversed = (laneInfo & 0x80) != 0;
			laneTimers = new byte[laneCount];
			byte laneBits = (byte) readUnsignedByte();
			borderWidth = roadHalfWidth * 16 / 100;
			// Lane width after the 16% border on each half. Example: half width 400 gives border
			// 64 and, with 3 lanes, (400 - 64) * 2 / 3 = 224. A lane count of 0 throws here, and
			// the rest of the track is left unread.
			laneStep = (roadHalfWidth - borderWidth) * 2 / laneCount;
			if (laneCount == 2)
				laneOffset = -laneStep;
			else if (laneCount == 3)
				laneOffset = -laneStep - laneStep / 2;
			else if (laneCount == 4)
				laneOffset = -2 * laneStep;
			// Moves the offset from the left lane edge to the lane centre. With 3 lanes and a step
			// of 224 this gives -336 + 112 = -224, so lanes sit at -224, 0 and 224. Only counts 2
			// to 4 set a base, so any other count shifts the previous value.
			laneOffset += laneStep / 2;
			forwardLaneMask = ((laneBits & 0xF0) >>> 4) & 0xF;
			laneMask = laneBits & 0xF;
			lanesOn = 0;
			oncomingLaneCount = 0;
			// Counts lanes whose bit is set in the low nibble. Example: laneBits 0x36 gives
			// forwardLaneMask 3 and laneMask 6, so with 3 lanes lanesOn is 2 and oncomingLaneCount (bits in
			// laneMask but not forwardLaneMask) is 1.
			for (i = 0; i < laneCount; ++i)
				if ((laneMask >> i & 1) == 1)
					lanesOn++;
			for (i = 0; i < laneCount; ++i)
				if (((laneMask & ~forwardLaneMask) >> i & 1) == 1)
					oncomingLaneCount++;
			bottomPanelColor = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);

			// read segments
			segmentCount = readUnsignedShort();
			curveTable = new byte[segmentCount];
			pitchTable = new byte[segmentCount];
			phaseTable = new byte[segmentCount];
			for (i = 0; i < segmentCount; ++i) {
				// Stored times 4 in a byte, so raw values must stay within -32..31. Example: 20
				// becomes 80, but 40 wraps to -96.
				curveTable[i] = (byte) (readByte() << 2);
				pitchTable[i] = (byte) (readByte() << 2);
				phaseTable[i] = (byte) readByte();
			}
			edgeOuterColorEven = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			edgeInnerColorEven = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			edgeOuterColorOdd = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			edgeInnerColorOdd = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			edgeFrameColor = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			edgeOuterHeight = readUnsignedShort();
			edgeMargin = readUnsignedShort();
			edgeHeight = readUnsignedShort();
			blockGap = readUnsignedShort();
			blockFrontShade = readUnsignedShort();
			blockRightShade = readUnsignedShort();
			blockLeftShade = readUnsignedShort();
			blockKindCount = readUnsignedShort();
			if (blockKindCount != 0) {
				baseColors = new int[blockKindCount];
				blockWidths = new short[blockKindCount];
				blockHeights = new short[blockKindCount];
				for (i = 0; i < blockKindCount; ++i) {
					baseColors[i] = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
					blockWidths[i] = readShort();
					blockHeights[i] = readShort();
				}
			} else {
				baseColors = null;
				blockWidths = null;
				blockHeights = null;
			}

			// read objects
			int objectCount;
			heightOffsets = new int[objectCount = readUnsignedShort()];
			objectScales = new int[objectCount];
			nodeZ = new int[objectCount];
			objectFlags = new byte[objectCount];
			keyBytes = new byte[objectCount];
			objectSlots = new byte[objectCount][];
			objectSlotDetails = new byte[objectCount][];
			for (i = 0; i < objectCount; ++i) {
				byte slotSprite = (byte) readUnsignedByte();
				byte slotImage = (byte) readUnsignedByte();
				byte slotFrame = (byte) readUnsignedByte();
				byte detailSprite = (byte) readUnsignedByte();
				byte detailImage = (byte) readUnsignedByte();
				byte detailKind = (byte) readUnsignedByte();
				// A byte of 0xFF reads as -1 and means the object has no slot. Details are kept if
				// any of their three bytes is set.
				if (slotSprite != -1) {
					objectSlots[i] = new byte[3];
					objectSlots[i][0] = slotSprite;
					objectSlots[i][1] = slotImage;
					objectSlots[i][2] = slotFrame;
				}
				if (detailSprite != -1 || detailImage != -1 || detailKind != -1) {
					objectSlotDetails[i] = new byte[3];
					objectSlotDetails[i][0] = detailSprite;
					objectSlotDetails[i][1] = detailImage;
					objectSlotDetails[i][2] = detailKind;
				}
				heightOffsets[i] = readUnsignedShort();
				objectScales[i] = readUnsignedShort();
				nodeZ[i] = readUnsignedShort();
				objectFlags[i] = (byte) readByte();
				keyBytes[i] = (byte) readByte();
				// Equals objectScales * 4096 / objectScaleDivisor, so objectScaleDivisor must be set and nonzero
				// before loading. Example: objectScales 100 with objectScaleDivisor 8 gives 51200. The int
				// product only holds for raw objectScales up to 5242.
				objectScales[i] = objectScales[i] * 800 * 512 / (objectScaleDivisor * 100);
			}

			// read object parts
			partObjectCount = readShort();
			objectPartCounts = new byte[partObjectCount];
			objectParts = new short[partObjectCount][][];
			partOffsets = new int[partObjectCount];
			for (i = 0; i < partObjectCount; ++i) {
				objectPartCounts[i] = (byte) readByte();
				objectParts[i] = new short[objectPartCounts[i]][];
				partOffsets[i] = readUnsignedShort();
				for (j = 0; j < objectPartCounts[i]; ++j) {
					byte partType;
					if ((partType = (byte) readByte()) == 0) {
						objectParts[i][j] = new short[4];
						objectParts[i][j][0] = partType;
						objectParts[i][j][1] = (short) readUnsignedByte();
						objectParts[i][j][2] = (short) readUnsignedByte();
						objectParts[i][j][3] = (short) readUnsignedByte();
					} else if (partType == 1) {
						objectParts[i][j] = new short[5];
						objectParts[i][j][0] = partType;
						objectParts[i][j][1] = (short) readUnsignedShort();
						objectParts[i][j][2] = (short) readUnsignedShort();
						objectParts[i][j][3] = (short) readUnsignedShort();
						objectParts[i][j][4] = (short) readUnsignedShort();
					} else if (partType == 2) {
						objectParts[i][j] = new short[7];
						objectParts[i][j][0] = partType;
						objectParts[i][j][1] = (short) readUnsignedShort();
						objectParts[i][j][2] = (short) readUnsignedShort();
						objectParts[i][j][3] = (short) readUnsignedShort();
						objectParts[i][j][4] = (short) readUnsignedShort();
						objectParts[i][j][5] = (short) readUnsignedShort();
						objectParts[i][j][6] = (short) readUnsignedShort();
					} else if (partType == 3) {
						objectParts[i][j] = new short[5];
						objectParts[i][j][0] = partType;
						objectParts[i][j][1] = (short) readUnsignedShort();
						objectParts[i][j][2] = (short) readUnsignedShort();
						objectParts[i][j][3] = (short) readUnsignedShort();
						objectParts[i][j][4] = (short) readUnsignedShort();
					} else if (partType == 4) {
						objectParts[i][j] = new short[3];
						objectParts[i][j][0] = partType;
						objectParts[i][j][1] = (short) readUnsignedShort();
						objectParts[i][j][2] = (short) readUnsignedShort();
					}
				}
			}

			packedCount = (short) readUnsignedShort();
			itemObjects = new byte[packedCount];
			itemX = new short[packedCount];
			for (i = 0; i < packedCount; ++i) {
				itemObjects[i] = (byte) readUnsignedByte();
				itemX[i] = (short) readUnsignedShort();
			}

			// read segment types; object-linked entries may be dropped depending on player data
			segmentTypes = new short[segmentCount];
			for (i = 0; i < segmentCount; ++i) {
				short segmentType;
				// A high nibble of 6 marks an object-linked segment. The low 11 bits index
				// itemObjects, which gives an object index. That object must have detail bytes, or
				// the lookup throws and aborts the rest of the load.
				if (((segmentType = (short) readUnsignedShort()) & 0xF000) == 0x6000) {
					int objectIndex = itemObjects[segmentType & 0x7FF] & 0xFF;
					byte objectDetailKind = objectSlotDetails[objectIndex][2];
					// The segment is kept unless playerData[2] is 1 or 3 and the object flag is
					// other than 0 or 1. Dropped segments become type 0.
					if (playerData[2] != 1 && playerData[2] != 3 || objectDetailKind == 0 || objectDetailKind == 1)
						segmentTypes[i] = segmentType;
					else
						segmentTypes[i] = 0;
				} else {
					segmentTypes[i] = segmentType;
				}
			}

			// allocate image slots
			imageSets = new Image[5 + objectCount][][];
			prerenderedPixels = new int[5 + objectCount][][];
			prerenderedPivotY = new int[5 + objectCount][];
			prerenderedHeights = new int[5 + objectCount][];
			prerenderedWidths = new int[5 + objectCount][];
			prerenderedFrameIds = new int[5 + objectCount][];
			prerenderedPivotX = new int[5 + objectCount][];

			// read rivals
			rivalCount = (byte) readUnsignedByte();
			// Two extra rows are allocated beyond the file's rivals and stay zero.
			Opponents.stats = new int[rivalCount + 2][];
			for (i = 0; i < rivalCount + 2; ++i)
				Opponents.stats[i] = new int[7];
			for (i = 0; i < rivalCount; ++i) {
				Opponents.stats[i][0] = readUnsignedByte();
				Opponents.stats[i][1] = readUnsignedShort();
				Opponents.stats[i][2] = readUnsignedByte();
				Opponents.stats[i][5] = readUnsignedByte();
				Opponents.stats[i][3] = readUnsignedShort();
				// Starts equal to the value just read into index 5.
				Opponents.stats[i][4] = Opponents.stats[i][5];
				Opponents.stats[i][6] = -1;
				// Converts a percentage to a 256 base. Example: 50 becomes 128.
				Opponents.stats[i][0] = (Opponents.stats[i][0] << 8) / 100;
				Opponents.stats[i][2] *= 1000;
			}

			nitroCameraHeights = new int[3];
			nitroCameraHeights[0] = 71680;
			nitroCameraHeights[1] = 69120;
			nitroCameraHeights[2] = 66560;
			focalLengthPresets = new int[3];
			focalLengthPresets[0] = 32768;
			focalLengthPresets[1] = 29184;
			focalLengthPresets[2] = 26880;
			horizonShiftPresets = new int[3];
			horizonShiftPresets[0] = 0;
			horizonShiftPresets[1] = 768;
			horizonShiftPresets[2] = 2048;
			// Reset only if every read above succeeded.
			pauseRequested = false;
			finished = false;
		} catch (Exception ignore) {
		}

		// close track
		closeResource();
	}


	/**
	 * Loading requires objectSlots from loadTrack and sets it to null at the end. Any free pass must
	 * therefore come before the loading pass, and the track must be reloaded before another call.
	 */
	public static final void updateTrackSprites(boolean loadingFiles) {
		int[] frameIds = new int[1];

		// load/unload update sprites
		int i, j;

		// check loading images
		if (loadingFiles) {
			for (i = 0; i < objectSlots.length; ++i) {
				if (objectSlots[i] != null) {
					byte loadId = objectSlots[i][1];

					// load corresponding img
					if (frameImages[loadId][0] == null) {
						sliceBlockImage(loadId, 0, 1);

						// free used data
						blockData[loadId] = null;
					}
				}
			}

			System.gc();
		}

		for (i = 0; i < objectSlots.length; ++i) {
			if (objectSlots[i] != null) {
				byte spriteId = objectSlots[i][0];
				byte imageId = objectSlots[i][1];
				byte frameId = objectSlots[i][2];

				if (loadingFiles) {
					// -- LOAD --
					frameIds[0] = frameId;
					// Object i is built into image slot 5 + i, with the flag passed in a
					// one-element array.
					loadSpriteFrames(5 + i, spriteId, imageId, frameIds, 0);
				}
				else {
					// -- FREE --
					requestBlock(imageId, true, -1);
					requestSpriteSet(spriteId, null);
				}

				// split info
				if ((objectFlags[i] & 0x2) != 0 &&
					objectSlotDetails[i] != null) {
					byte detailSpriteId = objectSlotDetails[i][0];
					byte detailImageId = objectSlotDetails[i][1];

					if (detailSpriteId >= 0 && !loadingFiles) {
						// -- FREE --
						requestBlock(detailImageId, false, 0);
						requestSpriteSet(detailSpriteId, null);
					}
				}
			}
		}

		// free obj-related
		if (loadingFiles) {
			// remove sprite ref.
			for (i = 0; i < objectSlots.length; ++i) {
				if (objectSlots[i] != null) {
					// remove sprite img
					byte loadId = objectSlots[i][1];
					if (frameImages[loadId][0] != null)
						clearImageSlots(loadId);

					// remove ref.
					objectSlots[i] = null;
				}
			}
			objectSlots = null;
		}

		// update mem space
		System.gc();
	}


    public static final void preloadFrames() {
        minRoadWidth = 4;
        maxRoadWidth = 512;
        cachedImages = new Image[2][1024];
        imageBaseHeight = 2;
        byte[][] expandedTiles = new byte[2][];
        expandTiles(expandedTiles, rawImages);
        buildScaledImages(expandedTiles, cachedImages, maxRoadWidth, minRoadWidth, 0,
                imageBaseHeight, nearTintColor, farTintColor, pickupIds[5], pickupIds[4], pickupIds[3]);
        // The source data and pickupIds are released after use, so this can run only once per
        // load.
        rawImages[1] = null;
        rawImages[0] = null;
        rawImages = null;
        expandedTiles[1] = null;
        expandedTiles[0] = null;
        pickupIds = null;
        System.gc();
    }


    /**
     * Copies both tile sets into buffers of double width; the left half of each row
     * is mirrored into the right half.
     */
    public static final void expandTiles(byte[][] expandedTiles, byte[][] rawImages) {
        for (int r = 0; r < 2; r++) {
            int width = rawImages[r][0] & 0xff;
            int height = rawImages[r][1] & 0xff;
            int doubledWidth = width * 2;
            // Layout: 2 header bytes, 768 palette bytes, then one palette index per pixel.
            expandedTiles[r] = new byte[770 + doubledWidth * height];
            // The width is kept in one byte, so source tiles must be at most 127 pixels wide for
            // the doubled value to fit.
            expandedTiles[r][0] = (byte) doubledWidth;
            expandedTiles[r][1] = (byte) height;
            // two header bytes are followed by a 256 entry RGB palette
            System.arraycopy(rawImages[r], 2, expandedTiles[r], 2, 768);
            int srcOffset = 770;
            int dstOffset = 770;
            for (int tileRow = 0; tileRow < height; tileRow++) {
                System.arraycopy(rawImages[r], srcOffset, expandedTiles[r], dstOffset, width);
                srcOffset += width;
                dstOffset += doubledWidth;
            }
            int readIndex = 770;
            int writeIndex = 770 + doubledWidth - 1;
            for (int tileRow = 0; tileRow < height; tileRow++) {
                // Copies the left half reversed into the right half, so every row becomes mirror
                // symmetric.
                for (int k = doubledWidth >> 1; k != 0; k--) {
                    expandedTiles[r][writeIndex--] = expandedTiles[r][readIndex++];
                }
                // After a row, writeIndex sits half a row left of where it began; adding a row and
                // a half moves it to the last byte of the next row, while readIndex skips the half
                // it was copied into.
                writeIndex += doubledWidth + (doubledWidth >> 1);
                readIndex += doubledWidth >> 1;
            }
        }
    }


    /**
     * Builds one image for every width from minRoadWidth to maxRoadWidth (in steps of 2) for both
     * tile sets. Widths beyond the effect limits get their palette tinted towards the given colours.
     */
    public static final void buildScaledImages(byte[][] tiles, Image[][] scaledImages, int maxRoadWidth, int minRoadWidth,
            int lowerEffectLimit, int imageHeight, int lowerStartColor, int upperStartColor,
            int lowerEffectStart, int upperEffectEnd, int heightStep) {
        // Holds two lines of the widest image.
        int[] finalImage = new int[maxRoadWidth * 2];
        int[] largeColorPalette = new int[256];
        for (int tileSet = 0; tileSet < 2; tileSet++) {
            int rowCount = tiles[tileSet][1] & 0xff;
            int level = 0;
            int scaledWidth = minRoadWidth;
            int tintColor = 0;
            while (scaledWidth <= maxRoadWidth) {
                int tintAmount = 0;
                if (scaledWidth >= lowerEffectStart) {
                    // The tint grows from 0 at lowerEffectStart to 256, the pure colour, at
                    // maxRoadWidth; e.g. start 384 and width 448 give 128, a half tint.
                    // lowerEffectStart must differ from maxRoadWidth, and upperEffectEnd from
                    // minRoadWidth, or these divisions fail.
                    tintAmount = ((scaledWidth - lowerEffectStart) << 8) / (maxRoadWidth - lowerEffectStart);
                    tintColor = lowerStartColor;
                } else if (scaledWidth <= upperEffectEnd) {
                    tintAmount = ((upperEffectEnd - scaledWidth) << 8) / (upperEffectEnd - minRoadWidth);
                    tintColor = upperStartColor;
                }
                if (tintAmount != 0) {
                    fillTintedPalette(largeColorPalette, tiles[tileSet], tintColor, tintAmount, -1);
                } else {
                    fillPalette(largeColorPalette, tiles[tileSet], -1);
                }
                // The source row comes from the reciprocal of the width, so narrow images sample
                // further down the tile; e.g. width 4 gives rowStep 64000. heightStep must not be
                // zero.
                int rowStep = 256000 / scaledWidth;
                int scaledRow = rowStep * (rowCount - 1) / heightStep;
                int row = scaledRow % rowCount;
                blendRow(finalImage, largeColorPalette, tiles[tileSet], 0, scaledWidth, row);
                // second line of the image is a copy of the first
                System.arraycopy(finalImage, 0, finalImage, scaledWidth, scaledWidth);
                // With minRoadWidth 4 and maxRoadWidth 512 this fills levels 0 to 254, each image scaledWidth
                // wide and imageHeight rows high.
                scaledImages[tileSet][level] = Image.createRGBImage(finalImage, scaledWidth, imageHeight, false);
                scaledWidth += 2;
                level++;
                if (++row >= rowCount) {
                }
            }
        }
        System.gc();
    }


    /**
     * Scales one palette row of rowData to the given width, filling the line from both ends
     * towards the middle and interpolating between neighbouring pixels.
     */
    public static final void blendRow(int[] colors, int[] palette, byte[] rowData, int start, int width, int rowSel) {
        int lengthInPixels = width;
        int rowWidth = rowData[0] & 0xff;
        // 8 bit fractional part
        int position = rowWidth * rowSel + 768 + 2 << 8;
        // Source step per output pixel in 1/256 pixels; starting half a step in samples pixel
        // centres. E.g. a 64 pixel row drawn 32 wide steps by 512, two source pixels.
        int sourceStep = (rowWidth << 8) / width;
        position += (sourceStep >> 1);

        // Each pass writes one colour at the left end and the same colour at the right end, so
        // only about the first half of the source row is sampled and the line comes out symmetric.
        for (; width >= lengthInPixels / 2; width--) {
            if (((position & 0xff) > 0)
                    && ((position >> 8) < (rowData.length) - 1)) {
                int fraction = position & 0xff;
                int co0 = palette[rowData[position >> 8] & 0xff];
                int co1 = palette[rowData[(position >> 8) + 1] & 0xff];
                int s1 = ((co0 & 0xff) * (255 - fraction) + (co1 & 0xff) * fraction) / 255 & 0xff;
                int s2 = s1 | ((co0 & 0xff00) * (255 - fraction) + (co1 & 0xff00) * fraction) / 255 & 0xff00;
                int s3 = s2 | ((co0 >> 16 & 0xff) * (255 - fraction) + (co1 >> 16 & 0xff) * fraction) / 255 << 16;
                int finalColor = s3 | ((co0 >>> 24) * (255 - fraction) + (co1 >>> 24) * fraction) / 255 << 24;
                colors[start++] = finalColor;
                colors[width] = finalColor;
            } else {
                colors[start++] = palette[rowData[position >> 8] & 0xff];
                colors[width] = palette[rowData[position >> 8] & 0xff];
            }
            position += sourceStep;
        }
    }


    /**
     * Loads the palette of rowData, blended towards color by intensity/256.
     */
    public static final void fillTintedPalette(int[] palette, byte[] rowData, int color, int intensity, int transparentIndex) {
        final int r = ((color >> 16) & 0xff) * intensity;
        final int g = ((color >> 8) & 0xff) * intensity;
        final int b = (color & 0xff) * intensity;
        final int inv = 256 - intensity;
        int c = 2;
        int k = 0;
        while (k < 256) {
            final int r1 = rowData[c++] & 0xff;
            final int g1 = rowData[c++] & 0xff;
            final int b1 = rowData[c++] & 0xff;
            // The entry equal to transparentIndex becomes fully transparent and -1 matches none. The three
            // bytes are read first so c stays aligned.
            if (k == transparentIndex) {
                palette[k++] = 0;
                continue;
            }
            // Intensity 256 gives the pure tint and 0 the original colour; e.g. tint 200, source
            // 100 and intensity 128 give 150.
            palette[k++] = (255 << 24)
                    | ((r + (r1 * (inv)) >> 8) << 16)
                    | ((g + (g1 * (inv)) >> 8) << 8)
                    | ((b + (b1 * (inv)) >> 8));
        }
    }


    public static final void fillPalette(int[] palette, byte[] rowData, int transparentIndex) {
        // the palette starts after the two header bytes
        int c = 2;
        int k = 0;
        while (k < 256) {
            final int r = rowData[c++] & 0xff;
            final int g = rowData[c++] & 0xff;
            final int b = rowData[c++] & 0xff;
            if (k == transparentIndex) {
                palette[k++] = 0;
                continue;
            }
            palette[k++] = (255 << 24) | (r << 16) | (g << 8) | b;
        }
    }


    /**
     * Blend 2 colours by a value.
     */
    public static final int blendColors(int c1, int c2, int intensity) {
        // Intensity 255 returns c1 and 0 returns c2; larger values are clamped, negative ones are
        // not. The result is always opaque.
        if (intensity > 255) {
            intensity = 255;
        }
        return (255 << 24) | ((((c1 >> 16) & 0xff) * intensity / 255 + ((c2 >> 16) & 0xff) * (255 - intensity) / 255) << 16) | ((((c1 >> 8) & 0xff) * intensity / 255 + ((c2 >> 8) & 0xff) * (255 - intensity) / 255) << 8) | (((c1 & 0xff) * intensity / 255 + (c2 & 0xff) * (255 - intensity) / 255));
    }


    /** Multiplies two 16.16 fixed point values. */
    public static final int multiplyFixed(int a, int b) {
        // The long product avoids 32 bit overflow; e.g. 2.0 * 1.5 is 131072 * 98304 >> 16 =
        // 196608, that is 3.0.
        return (int) ((long) a * b >> 16);
    }


    /** Sine of a 16.16 fixed point angle in radians, by a short polynomial. */
    public static final int computeSine(int x) {
        int sign = 1;
        // fold the angle into the first quarter
        if (x > halfPiFixed && x <= piFixed) {
            x = piFixed - x;
        } else if (x > piFixed && x <= piFixed + halfPiFixed) {
            x -= piFixed;
            sign = -1;
        } else if (x > piFixed + halfPiFixed) {
            x = (piFixed << 1) - x;
            sign = -1;
        }
        int x2 = multiplyFixed(x, x);
        int sina = multiplyFixed(498, x2);
        sina = multiplyFixed(sina - 10882, x2);
        return sign * multiplyFixed(sina + 65536, x);
    }


    public static final void buildSineTable() {
        try {
            sineTable = new short[2048 + 512];
            for (int i = 0; i < 2048 + 512; i++) {
                // i * 2 * piFixed stays under the int limit up to i = 2559, about 1.05e9;
                // dividing by 2048 makes 2048 entries one full turn.
                // Keeps sine at 2048 per unit: 65536 >> 4 is 4096, halved to 2048, which fits a
                // short. Entry 512 is a quarter turn, about 2048.
                sineTable[i] = (short) ((computeSine((i * 2 * piFixed) / 2048) >> 4) / 2);
            }
        } catch (Exception exception) {
        }
        System.gc();
    }


    public static final int cosineAt(int angle) {
        // Angles run 256 per turn; times 8 gives the table index, adding 512 shifts by a quarter
        // turn for cosine, and the mask wraps past the end. The result is scaled 4096 per unit.
        return (sineTable[((angle * 2048) >> 8) + 512 & 0x7ff]) << 1;
    }


    public static final int sineAt(int angle) {
        // Not masked, so angle must stay within 0 to 255. E.g. angle 64 gives index 512 and about
        // 4096.
        return (sineTable[(angle * 2048) >> 8]) << 1;
    }


    public static final void drawPanel(int x, int y) {
        drawPanel(graphics, x, y);
    }


    /**
     * Draws the panel image framed by a black line above and below.
     */
    public static final void drawPanel(Graphics g, int x, int y) {
        g.setColor(0);
        g.drawLine(x, y - 1, x + 132, y - 1);
        drawImage(g, frameImages[2][0], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawLine(x, y + 1, x + 132, y + 1);
    }


    public static final void drawSelectionBar(int x, int y, int spacing, boolean selected) {
        graphics.setColor(0);
        fillRect(0, y + spacing * cursorIndex - fontHeaders[0][1] / 2 + 1, 132, fontHeaders[0][1] + 2 - 1);
        drawImage(frameImages[3][0], x, y + 1 + spacing * cursorIndex - fontHeaders[0][1] / 2, Graphics.TOP | Graphics.LEFT);
        drawImage(frameImages[3][0], x, y + 1 + spacing * cursorIndex + fontHeaders[0][1] / 2, Graphics.TOP | Graphics.LEFT);
        if (!selected) return;
        drawSprite.sprite = spriteSets[3];
        drawSprite.setAnimation(1);
        drawSprite.draw(x, y + 1 + spacing * cursorIndex);
    }


    public static final void drawRowHighlight(int y, int spacing) {
        graphics.setColor(0);
        graphics.drawRect(11, y + 1 + spacing * cursorIndex - fontHeaders[0][1] / 2, 110, fontHeaders[0][1]);
        graphics.setColor(0x1F2F61);
        graphics.fillRect(12, y + 2 + spacing * cursorIndex - fontHeaders[0][1] / 2, 109, fontHeaders[0][1] - 1);
    }


    /**
     * Displays the left/right menu buttons.
     */
    public static final void drawOptionButtons(int leftText, int rightText) {
        drawSprite.sprite = spriteSets[3];
        glyphRenderer.sprite = spriteSets[1];
        glyphRenderer.palette = 0;
        if (leftText != -1) {
            drawSprite.setAnimation(2);
            drawSprite.draw(0, 176);
            drawBytesText(stringTable[leftText], 1, 5, 171, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightText != -1) {
            drawSprite.setAnimation(3);
            drawSprite.draw(132, 176);
            drawBytesText(stringTable[rightText], 1, 127, 171, Graphics.BOTTOM | Graphics.RIGHT);
        }
        glyphRenderer.sprite = spriteSets[0];
        glyphRenderer.palette = 0;
    }


    /**
     * Moves the cursor on newly pressed keys. Returns 1 on select, -1 on back, else 0;
     * bit 0 and bit 1 of flag enable the sound for select and back.
     */
    public static final int handleNavigation(int optionsCount, int soundFlags) {
        int selectionState = 0;
        // Only keys pressed since the previous frame count, so a held key moves once. When several
        // are new, the earlier test wins. The cursor wraps at both ends; optionsCount must be at
        // least 1.
        if ((inputMask & ~inputMaskPrev & 0x201) != 0) {
            cursorIndex = cursorIndex == 0 ? optionsCount - 1 : cursorIndex - 1;
        } else if ((inputMask & ~inputMaskPrev & 0x8002) != 0) {
            cursorIndex = cursorIndex == optionsCount - 1 ? 0 : cursorIndex + 1;
        } else if ((inputMask & ~inputMaskPrev & 0x201010) != 0) {
            selectionState = 1;
            if ((soundFlags & 1) != 0) {
                playMusic(4, 1);
            }
        } else if ((inputMask & ~inputMaskPrev & 0x400000) != 0) {
            selectionState = -1;
            if ((soundFlags & 2) != 0) {
                playMusic(4, 1);
            }
        }
        return selectionState;
    }


    public static final void pushMenuState() {
        glyphRenderer.sprite = spriteSets[0];
        glyphRenderer.palette = 0;
        if (infoTexts != null) {
            for (int i = 0; i < infoTexts.length; i++) {
                infoTexts[i] = null;
            }
        }
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
        }
        // menuDepth is the depth of a menu stack: menuCursorStack keeps the cursor of each level and
        // menuStateStack its screenState. Pushing past the array length throws.
        menuCursorStack[menuDepth] = cursorIndex;
        images = null;
        scrollUp = false;
        cursorIndex = 0;
        optionIndex = 0;
        menuDepth++;
        menuStateStack[menuDepth] = screenState;
        System.gc();
    }


    public static final void popMenuState() {
        if (infoTexts != null) {
            for (int i = 0; i < infoTexts.length; i++) {
                infoTexts[i] = null;
            }
        }
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
        }
        images = null;
        // scrollUp records the direction of the last change, which scrollOffset uses for its sign.
        scrollUp = true;
        cursorIndex = 0;
        optionIndex = 0;
        // Popping at depth 0 would index -1. The cursor restored below overrides the reset above.
        menuStateStack[menuDepth] = 0;
        menuDepth--;
        screenState = menuStateStack[menuDepth];
        cursorIndex = menuCursorStack[menuDepth];
        System.gc();
    }


    public static final int scrollOffset(int rowIndex) {
        int slideSteps = 0;
        if (scrollUp) {
            // E.g. menuSlideTimer 4 and rowIndex 1 give 2 rows, so -40.
            slideSteps = menuSlideTimer - 1 - rowIndex;
            slideSteps = slideSteps < 0 ? 0 : slideSteps;
            return slideSteps * -20;
        }
        slideSteps = rowIndex - 5 + (menuSlideTimer - 1);
        slideSteps = slideSteps < 0 ? 0 : slideSteps;
        return slideSteps * 20;
    }


    /**
     * Decodes the selected car's upgrade bitmask into the 8 selections of playerData.
     */
    public static final void decodeSelections() {
        int carId = playerData[0];
        // One bit per choice, four per slot: bit k sets slot k / 4 to k % 4. A slot with no bit
        // keeps its old value; with several bits, the highest wins.
        for (int k = 0; k < 32; k++) {
            if ((partChoices[carId] & (1 << k)) != 0) {
                playerData[4 + k / 4] = k % 4;
            }
        }
    }


    /**
     * Encodes the 8 selections of playerData into the selected car's bitmask, 4 bits each.
     */
    public static final void encodeSelections() {
        int k, carId = playerData[0];
        int value;
        for (k = 0; k < 8; k++) {
            value = playerData[4 + k];
            // Clears the slot's four bits and sets one; values outside 0 to 3 would land in a
            // neighbouring slot. E.g. value 2 in slot 1 sets bit 6.
            partChoices[carId] &= ~(0xf << (k * 4));
            partChoices[carId] |= (1 << (k * 4 + value));
        }
    }


    public static final void loadUpgradeImages() {
        int carId = playerData[0];
        for (int slot = 0; slot < garageBlocks[carId].length; slot++) {
            if (slot == 0) {
                int colorFrame;
                if (carId >= unlockedCars) {
                    colorFrame = carStats[carId][0][6];
                } else {
                    colorFrame = playerData[4];
                }
                // Locked cars take the first slot's level from their stats instead of the player's
                // choice.
                sliceBlockImage(garageBlocks[carId][slot], colorFrame, 1);
            } else if (slot == 1) {
                sliceBlockImage(garageBlocks[carId][slot], 0, 1);
            } else if (slot == 2 && playerData[7] != 0) {
                // A stored 0 means nothing fitted; other values pick frame value - 1.
                sliceBlockImage(garageBlocks[carId][slot], playerData[7] - 1, 1);
            } else if (slot == 3 && playerData[6] != 0) {
                sliceBlockImage(garageBlocks[carId][slot], playerData[6] - 1, 1);
            }
        }
    }


    /**
     * Fetches the data for the car in question.
     */
    public static final void fillCarInfo(int carId) {
        int upgradeType, upgradeIndex;
        int percentSpeed = 0, percentPower = 0;
        int percentWeight = 0, percentTime = 0;
        // Cars at or past unlockedCars are locked and show placeholders.
        if (carId < unlockedCars) {
            for (int k = 1; k < 8; k++) {
                upgradeIndex = playerData[4 + k];
                // upper 3 bits hold the upgrade type, the rest its percentage
                if ((upgradeIndex = carStats[playerData[0]][k * 4 + 1 + upgradeIndex][2]) != 0) {
                    upgradeType = (upgradeIndex & 0xe000) >> 13;
                    upgradeIndex &= ~0xe000;
                    if (upgradeType == 0) {
                        percentTime -= upgradeIndex / 2;
                        percentPower += upgradeIndex;
                    } else if (upgradeType == 1) {
                        percentSpeed += upgradeIndex;
                        percentPower += upgradeIndex;
                    } else if (upgradeType == 2) {
                        percentWeight += upgradeIndex;
                        percentTime += upgradeIndex / 2;
                    } else if (upgradeType == 3) {
                        percentWeight -= upgradeIndex;
                        percentTime -= upgradeIndex / 2;
                    }
                }
            }
            // Integer percentages: base 200 with +15 % gives 230.
            int speed = carStats[carId][0][0] + carStats[carId][0][0] * percentSpeed / 100;
            int power = carStats[carId][0][3] + carStats[carId][0][3] * percentPower / 100;
            int time = carStats[carId][0][4] + carStats[carId][0][4] * percentTime / 100;
            int weight = carStats[carId][0][5] + carStats[carId][0][5] * percentWeight / 100;

            if (!metricUnits) {
                // Kilometres to miles; 230 gives 142.
                speed = speed * 62139 / 100000;
            }
            infoTexts[0] = new String("" + speed + (metricUnits ? " KMH" : " MPH"));
            infoTexts[1] = new String(classLetters[carStats[carId][0][2]] + carStats[carId][0][1] + " " + power + " HP");
            infoTexts[2] = new String("" + weight + " KG");
            // time is in tenths of a second; 123 prints "12,3 S".
            infoTexts[3] = new String("" + (time / 10) + "," + (time % 10) + " S");
            return;
        }
        infoTexts[0] = "????";
        infoTexts[1] = "????";
        infoTexts[2] = "????";
        infoTexts[3] = "????";
    }


    public static final void drawCarSprite(int carID, int carX, int carY) {
        drawSprite.sprite = spriteSets[5 + carID];
        drawSprite.setAnimation(0);
        drawSprite.draw(carX, carY);
        if (playerData[6] != 0) {
            drawSprite.setAnimation(5);
            drawSprite.draw(carX, carY);
        }
        drawSprite.setAnimation(2 + playerData[5]);
        drawSprite.draw(carX, carY);
        if (playerData[7] != 0) {
            drawSprite.setAnimation(6);
            drawSprite.draw(carX, carY);
        }
    }


    /**
     * Unlocks ranks, levels, cars and challenges reached by money.
     */
    public static final void updateUnlocks() {
        int index;
        // Each loop counts entries reached and stops at the first one not met. Bits are added only
        // beyond the previous count, and the increase is stored in bonusValues. E.g. money
        // 70000 reaches 3 ranks, 4 levels and 4 cars.
        for (index = 0; index < 4 && money >= modeUnlockScores[index]; index++) {
            if (index >= unlockedModes) {
                newModes = newModes | (1 << index);
            }
        }
        if (unlockedModes < index) {
            bonusValues[24] = index - unlockedModes;
            unlockedModes = index;
        }
        for (index = 0; index < 8 && money >= levelThresholds[index]; index++) {
            if (index >= unlockedLevels) {
                newTracks = newTracks | (1 << index);
            }
        }
        if (unlockedLevels < index) {
            bonusValues[25] = index - unlockedLevels;
            unlockedLevels = index;
        }
        for (index = 0; index < 10 && money >= carUnlockScores[index]; index++) {
            if (index >= unlockedCars) {
                newCars = newCars | (1 << index);
            }
        }
        if (unlockedCars < index) {
            bonusValues[26] = index - unlockedCars;
            unlockedCars = index;
        }

        for (int k = 0; k < 10; k++) {
            for (int s = 0; s < 32; s++) {
                // 65535 marks an unused challenge
                if (carStats[k][1 + s][1] != 65535 && (unlockedParts[k] & (1 << s)) == 0
                        && carStats[k][1 + s][1] * 1000 < money) {
                    bonusValues[27]++;
                    unlockedParts[k] |= (1 << s);
                    newParts[k] |= (1 << s);
                }
            }
        }
    }


    public static final void addScore(boolean subtractInMode3, int points, int heatGain,
            int nitroGain, int statIndex, int counterIndex) {
        int earned;
        // Points double while doublePointsTimer is positive.
        earned = points * (doublePointsTimer > 0 ? 2 : 1);

        heatMeter += heatGain;
        nitroProgress += nitroGain;
        // In mode 3 the racePurse falls and stays at least 0, but the stat entry falls by the full
        // amount.
        if (playerData[2] == 3 && subtractInMode3) {
            racePurse -= earned;
            if (racePurse < 0) {
                racePurse = 0;
            }
            if (Math.abs(points) != 2000) {
                Math.abs(points);
            }
            bonusValues[statIndex] += -earned;
        } else {
            racePurse += earned;
            bonusValues[statIndex] += earned;
        }
        if (counterIndex != -1) {
            bonusValues[counterIndex]++;
        }
    }


    public static final void applyEvent(int event) {
        int gameMode = playerData[2];
        switch (event) {
            case 1:
                // Timers gather milliseconds and pay once per full second, keeping the rest; e.g.
                // 1500 ms pays once and leaves 500. At most one payment per call, and exactly 1000
                // waits for the next step.
                nitroScoreTimer += timeStep;
                if (nitroScoreTimer > 1000) {
                    nitroScoreTimer -= 1000;
                    addScore(false, 25, 2, 3, 13, 12);
                }
                break;
            case 2:
                maxNitroScoreTimer += timeStep;
                if (maxNitroScoreTimer > 1000) {
                    maxNitroScoreTimer -= 1000;
                    addScore(false, 50, 3, 4, 15, 14);
                }
                break;
            case 3:
                addScore(false, 10, 2, 1, 17, -1);
                break;
            case 4:
                if (player.speed > 0) {
                    oncomingScoreTimer += timeStep;
                    if (oncomingScoreTimer > 1000) {
                        oncomingScoreTimer -= 1000;
                        addScore(true, 10, 2, 2, 16, -1);
                    }
                }
                break;
            case 5:
                if (player.speed > 0) {
                    offRoadScoreTimer += timeStep;
                    if (offRoadScoreTimer > 1000) {
                        offRoadScoreTimer -= 1000;
                        addScore(true, 5, 1, 1, 16, -1);
                    }
                }
                break;
            case 6:
                if (player.speed > 14222) {
                    addScore(false, 50, 3, 1 * ((player.speed - 14222) / 256), 17, -1);
                }
                break;
            case 8:
                if (gameMode != 3 && player.speed > 10667) {
                    // 10 points per 256 speed units above 10667, plus 50; e.g. speed 13227 gives
                    // 150.
                    snapshotBonus = (short) (((player.speed - 10667) >> 8) * 10 + 50);
                    addScore(true, snapshotBonus, 5, 2, 19, -1);
                    playMusic(19, 1);
                    snapshotRequested = true;
                    bonusTimer = 4000;
                }
                break;
            case 9:
                addScore(true, 100, 2, 4, 11, 10);
                break;
            case 10:
            case 25:
                addScore(true, 50, 5, 4, 9, 8);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 27: {
                int eventPoints = 250;
                // Event 27 scores negative and then counts as 14 for the screen choice below.
                if (event == 27) {
                    eventPoints = -250;
                    event = 14;
                }
                addScore(true, eventPoints, 5, 15, 7, 6);
                break;
            }
            case 15:
            case 16:
                addScore(true, 250, 5, 6, 7, 6);
                break;
            case 18:
            case 19:
            case 24: {
                int eventPoints = 2000;
                if (event == 24) {
                    eventPoints = -2000;
                }
                addScore(true, eventPoints, 15, 200, 5, 4);
                break;
            }
            case 20:
            case 21:
                addScore(true, 3000, 20, 200, 1, 0);
                break;
            case 22:
                addScore(true, 250, 5, 6, 3, 2);
                break;
            case 23:
                addScore(true, 2000, 15, 200, 1, 0);
                break;
            case 26:
                if (currentLap >= 2) {
                    // Leaves before the caps and the screen choice.
                    return;
                }
                break;
            default:
                break;
        }
        if (heatMeter > 500) {
            heatMeter = 500;
        }
        if (nitroCharges >= 8) {
            nitroProgress = 0;
            nitroCharges = 8;
        } else if (nitroProgress >= 100) {
            // Every 100 of nitroProgress raises nitroCharges by one and the rest is dropped; e.g. 250
            // gives +2 and 50 is lost. Capped at 8.
            nitroProgress /= 100;
            nitroCharges += nitroProgress;
            nitroProgress = 0;
            if (nitroCharges > 8) {
                nitroCharges = 8;
            }
        }
        // A new screen replaces the current one when none is running, when its number is higher,
        // or when nitroBonusActive is set; events 1 to 5 wait until infoTextTimer has fallen to -3000.
        if (event >= 1 && (infoTextTimer <= 0 || event + 19 - 1 > infoTextIndex || nitroBonusActive)) {
            if (event <= 5 && infoTextTimer > -3000) {
                return;
            }
            infoTextIndex = event + 19 - 1;
            infoTextTimer = 1000;
        }
    }


    /**
     * barMax is taken from the level before the decrement, while barTarget is taken after it and
     * without the nitroProgress share. E.g. level 3 with nitroProgress 50 gives barMax 9+2*11+50*11/100 =
     * 36, then level 2 gives barTarget 20.
     */
    public static final void useNitroCharge() {
        if (nitroTimer <= 0) {
            if (nitroCharges > 0) {
                barMax = 9 + (nitroCharges - 1) * 11;
                barMax += nitroProgress * 11 / 100;
            } else {
                barMax = nitroProgress * 9 / 100;
            }
            barValue = barMax;
        }
        nitroTimer = 4000;
        nitroCharges--;
        if (nitroCharges > 0) {
            barTarget = 9 + (nitroCharges - 1) * 11;
        } else {
            barTarget = 0;
        }
    }


    /**
     * The bar animation window is 22 units wide, starting at the current value or, if that is 0,
     * at the target.
     */
    public static final void updateBarBounds() {
        barTimer = 1800;
        if (barValue != 0) {
            barStart = barValue;
            barEnd = barValue + 22;
        } else {
            barStart = barTarget;
            barEnd = barTarget + 22;
        }
    }


    public static final void drawStatusPanel() {
        if (crashSequenceActive) {
            return;
        }
        // Partial HUD redraws are spread over six frames: 0 updates the meter, 3 the tally, 4 the
        // frame icon and 5 the count icon. They are all skipped (-1) on a frame where the info
        // text changes, because shownInfoTextIndex still holds the screen last drawn.
        int hudPhase = (frameCounter % 6);
        if (infoTextIndex != shownInfoTextIndex) {
            hudPhase = -1;
        }
        int i;
        int gameMode = playerData[2];
        drawSprite.sprite = spriteSets[31];
        setClipRect(0, 152, 132, 24);
        int racersLeft = 0;
        // Counts the types whose stat 4 is positive, and that count picks the icon frame 18+racersLeft.
        for (i = 0; i < rivalCount; ++i) {
            if (Opponents.stats[i][4] > 0) {
                ++racersLeft;
            }
        }
        //level bar
        if (nitroTimer > 0) {
            int currentBar;
            int barChange;
            // The bar shrinks linearly from barMax at nitroTimer 4000 to barTarget at 0; e.g.
            // target 20, max 36, nitroTimer 2000 gives 28. A negative barChange is the part just lost, and
            // it is repainted with the empty-bar frame.
            if ((barChange = (currentBar = barTarget + (barMax - barTarget) * nitroTimer / 4000) - barValue) < 0) {
                //We are removing stuff from the bar.
                setClipRect(11 + currentBar, 162, barChange * -1, 14);
                drawSprite.setAnimation(2);
                drawSprite.draw(66, 98);
            }
            barValue = currentBar;
        } else if (barValue != 0) {
            if (nitroCharges > 0) {
                barTarget = 9 + (nitroCharges - 1) * 11;
                barTarget += nitroProgress * 11 / 100;
            } else {
                barTarget = nitroProgress * 9 / 100;
            }
            drawSprite.setAnimation(2);
            drawSprite.draw(66, 98);
            //clear front of bar
            graphics.setColor(bottomPanelColor);
            fillRect(0, 165, 10, 12);
            drawSprite.setAnimation(5 + nitroCharges);
            drawSprite.draw(63, 98);
            shownNitroCharges = nitroCharges;
            if (shownNitroCharges < nitroCharges) {
                hintSprite.setAnimation(3);
            }
            if (barTarget > 0) {
                setClipRect(11, 162, barTarget, 14);
                drawSprite.setAnimation(4);
                drawSprite.draw(64, 98);
            }
            barValue = 0;
        }
        setClipRect(0, 152, 132, 24);
        if (!hintSprite.finished) {
            hintSprite.draw(66, 98);
        }
        if (fullRepaint) {
            //full redraw
            if (metricUnits) {
                drawSprite.setAnimation(1);
            } else {
                drawSprite.setAnimation(0);
            }
            drawSprite.draw(60, 95);
            drawSprite.setAnimation(38);
            drawSprite.draw(66, 98);
            drawSprite.setAnimation(2);
            drawSprite.draw(66, 98);
            if (barValue != 0) {
                //clear front of bar
                graphics.setColor(bottomPanelColor);
                fillRect(0, 165, 10, 12);
                drawSprite.setAnimation(5 + shownNitroCharges);
                drawSprite.draw(63, 98);

                shownNitroCharges = nitroCharges;
                setClipRect(11, 162, barValue, 14);
                drawSprite.setAnimation(4);
                drawSprite.draw(64, 98);
            } else {
                //clear front of bar
                graphics.setColor(bottomPanelColor);
                fillRect(0, 165, 10, 12);
                drawSprite.setAnimation(5 + nitroCharges);
                drawSprite.draw(63, 98);

                shownNitroCharges = nitroCharges;
                if (nitroCharges > 0) {
                    barTarget = 9 + (nitroCharges - 1) * 11;
                    barTarget += nitroProgress * 11 / 100;
                } else {
                    barTarget = nitroProgress * 9 / 100;
                }
                if (barTarget != 0) {
                    setClipRect(11, 164, barTarget, 12);
                    drawSprite.setAnimation(4);
                    drawSprite.draw(64, 98);
                }
            }
            if (gameMode == 1) {
                setClipRect(0, 0, 132, 33);
                graphics.setColor(bgColorDark);
                fillRect(66, 0, 64, fontHeaders[0][1]);
                // duelPrizes is indexed by playerData[3], so the valid values are 0 to 2.
                drawTextAt(new String(stringTable[50]) + " " + new Integer(duelPrizes[playerData[3]]).toString() + "$", 0, 130, 0 + fontHeaders[0][1], 40);
            } else {
                //here to display racePurse
                setClipRect(0, 0, 132, 33);
                graphics.setColor(bgColorDark);
                fillRect(92, -1, 33, 10);
                drawNumberPadded(racePurse, 0, 125, -1, 24, 2);
            }

            setClipRect(0, 0, 132, 33);
            drawSprite.setAnimation(29 + playerPlace);
            drawSprite.draw(66, 75);
            setClipRect(0, 0, 132, 33);
            drawSprite.setAnimation(28);
            drawSprite.draw(66, 75);
            setClipRect(0, 0, 132, 33);
            drawSprite.setAnimation(18 + racersLeft);
            drawSprite.draw(66, 75);
            if (gameMode != 1 && gameMode != 3) {
                drawSprite.setAnimation(15);
                drawSprite.draw(31, 74);
                // The filled part is drawn once heatMeter reaches 8 (8*68/500 = 1). The clip
                // width is 1 + heatMeter/10, e.g. 51 px at 500.
                if (heatMeter * 68 / 500 > 0) {
                    setClipRect(45, 0, 1 + heatMeter / 10, 33);
                    drawSprite.setAnimation(16);
                    drawSprite.draw(31, 74);
                }
            }
            if (gameMode == 2) {
                setClipRect(0, 0, 132, 33);
                drawTextAt(knockoutPoints + " PTS", 0, 131, 32, 40);
            }
        } else {
            //redraw the level face when the level changes
            if (shownNitroCharges != nitroCharges) {
                if (nitroTimer < 0 || nitroCharges < shownNitroCharges) {
                    //clear front of bar
                    graphics.setColor(bottomPanelColor);
                    fillRect(0, 165, 10, 12);
                    drawSprite.setAnimation(5 + nitroCharges);
                    drawSprite.draw(63, 98);

                    if (shownNitroCharges < nitroCharges) {
                        hintSprite.setAnimation(3);
                    }
                    shownNitroCharges = nitroCharges;
                }
            }
            if (nitroTimer <= 0) {
                int newBarTarget;
                if (nitroCharges > 0) {
                    newBarTarget = 9 + (nitroCharges - 1) * 11 + nitroProgress * 11 / 100;
                } else {
                    newBarTarget = nitroProgress * 9 / 100;
                }
                int barTargetChange;
                if ((barTargetChange = newBarTarget - barTarget) > 0) {
                    drawSprite.setAnimation(4);
                    setClipRect(11 + barTarget, 162, (barTargetChange > 85) ? 85 : barTargetChange, 14);
                    drawSprite.draw(64, 98);
                } else if (barTargetChange < 0) {
                    setClipRect(11 + newBarTarget, 164, barTargetChange * -1, 12);
                    drawSprite.setAnimation(2);
                    drawSprite.draw(66, 98);
                }
                barTarget = newBarTarget;
            }
            //partial redraw
            setClipRect(0, 0, 132, 119);
            if (gameMode != 1 && racePurse != shownRacePurse && hudPhase == 3) {
                graphics.setColor(bgColorDark);
                fillRect(92, -1, 33, 10);
                drawNumberPadded(racePurse, 0, 125, -1, 24, 2);
            }
            if (hudPhase == 4) {
                graphics.setColor(bgColorDark);
                fillRect(0, 0, 25, 17);
                drawSprite.setAnimation(29 + playerPlace);
                drawSprite.draw(66, 75);
            }
            drawSprite.setAnimation(28);
            drawSprite.draw(66, 75);
            if (hudPhase == 5) {
                graphics.setColor(bgColorDark);
                fillRect(33, 1, 9, 9);
                drawSprite.setAnimation(18 + racersLeft);
                drawSprite.draw(66, 75);
            }
            if (gameMode != 1 && gameMode != 3) {
                if (heatMeter != shownHeatMeter) {
                    if (hudPhase == 0) {
                        // Both ends get the same +15, so only the direction of change matters.
                        // Growth redraws the fill, while shrinkage clears the strip and redraws
                        // the empty frame.
                        int oldMeterEnd = shownHeatMeter * 68 / 500 + 45;
                        int newMeterEnd = heatMeter * 68 / 500 + 45;
                        oldMeterEnd += 15;
                        newMeterEnd += 15;
                        if (shownHeatMeter < heatMeter && newMeterEnd - oldMeterEnd > 0) {
                            setClipRect(45, 0, 1 + heatMeter / 10, 33);
                            drawSprite.setAnimation(16);
                            drawSprite.draw(31, 74);
                        }
                        if (shownHeatMeter != heatMeter) {
                            if (oldMeterEnd - newMeterEnd > 0) {
                                setClipRect(0, 0, 132, 33);
                                graphics.setColor(bgColorDark);
                                fillRect(45, 7, 53, 9);
                                drawSprite.setAnimation(15);
                                drawSprite.draw(31, 74);
                            }
                        }
                    }
                }
            }
        }
        //info bar
        if (gameMode == 0 || gameMode == 1 || gameMode == 2 || gameMode == 3) {
            if (infoTextIndex != shownInfoTextIndex) {
                setClipRect(0, 0, 132, 33);
                graphics.setColor(bgColorDark);
                if (gameMode == 2) {
                    fillRect(0, 23, 92, 12);
                } else {
                    fillRect(0, 23, 132, 12);
                }
                if (infoTextTimer > 0) {
                    if (infoTextIndex >= 19) {
                        String string;
                        if (gameMode == 2) {
                            drawBytesText(stringTable[infoTextIndex + 0], 0, 46, 21, 17);
                        } else {
                            string = new String(stringTable[infoTextIndex + 0]);
                            if (gameMode == 1 && (infoTextIndex + 0) == 44) {
                                // Remaining distance times 1000, then shown in hundreds; 109/100
                                // converts metres to yards. E.g. 5 units gives 50 M or 54 Y.
                                int remainingDistance = (segmentCount - player.segment + rivalLead) * 1000;
                                string = string + " " + (metricUnits ? (remainingDistance / 100) : (remainingDistance * 109 / 100 / 100)) + ((metricUnits) ? " M" : " Y");
                            }
                            drawTextAt(string, 0, 66, 21, 17);
                        }
                    }
                } else {
                    // Once infoTextTimer runs out the screen falls back to 18, which is below the text
                    // range of 19 and up.
                    infoTextIndex = 18;
                }
            }
        }
        //points display
        if (gameMode == 2 && knockoutPoints != shownKnockoutPoints) {
            setClipRect(0, 0, 132, 33);
            graphics.setColor(bgColorDark);
            fillRect(91, 23, 40, 8);
            drawTextAt(knockoutPoints + " PTS", 0, 131, 32, 40);
        }
        shownInfoTextIndex = infoTextIndex;
        if (hudPhase == 0) {
            // shownHeatMeter catches up only on the meter's frame, so the comparison above sees the
            // change accumulated over six frames.
            shownHeatMeter = heatMeter;
        }
        if (hudPhase == 3) {
            shownRacePurse = racePurse;
        }
        if (hudPhase == 5) {
            shownKnockoutPoints = knockoutPoints;
        }
    }


    public static final void addScore(Actor actor) {
        if (actor.kind == 3) {
            knockoutPoints++;
        } else if (actor.kind == 1) {
            int oneBasedPlace;
            // Types whose stat 6 is 0 to 2 score double. knockoutPoints is a byte and wraps past 127.
            if ((oneBasedPlace = Opponents.stats[actor.racerIndex][6] + 1) >= 1 && oneBasedPlace <= 3) {
                knockoutPoints += 2;
            } else {
                ++knockoutPoints;
            }
        }
    }


    public static final void handleInteraction(Actor actor, Actor otherActor) {
        int gameMode = playerData[2];
        // The event depends on the game mode in playerData[2]. Impact speed 1400 and timeSinceRivalContact 800
        // split each contact kind into two strengths.
        if (actor.kind == 0) {
            if (otherActor.getHealth() > 0) {
                if (otherActor.kind == 2) {
                    if (gameMode == 3) {
                        applyEvent(25);
                    } else {
                        applyEvent(10);
                    }
                } else if (otherActor.kind == 1) {
                    if (gameMode == 3) {
                        if (otherActor.racerIndex == 0) {
                            applyEvent(27);
                        } else {
                            applyEvent(22);
                        }
                    } else if (otherActor.state == 1) {
                        if (timeSinceRivalContact < 800) {
                            applyEvent(12);
                        } else {
                            applyEvent(11);
                        }
                    } else {
                        if (otherActor.impactSpeed < 1400) {
                            applyEvent(13);
                        } else {
                            applyEvent(14);
                        }
                    }
                } else if (otherActor.kind == 3) {
                    if (otherActor.impactSpeed < 1400) {
                        applyEvent(15);
                    } else {
                        applyEvent(16);
                    }
                } else {
                    applyEvent(9);
                }
            } else {
                if (gameMode == 3) {
                    if (otherActor.racerIndex == 0) {
                        applyEvent(24);
                    } else {
                        applyEvent(23);
                    }
                } else {
                    if (gameMode == 2) {
                        addScore(otherActor);
                    }
                    if (otherActor.kind == 3) {
                        applyEvent(20);
                    } else if (otherActor.kind == 1) {
                        applyEvent(18);
                    }
                }
            }
        } else {
            if (otherActor.kind == 0) {
                if (gameMode == 2) {
                    applyEvent(17);
                }
            }
        }
    }


    public static final void updateGameTimers(int elapsedMs) {
        if (playerData[2] == 1) {
            if (screenState == 44) {
                int spawnMode;
                // playerData[3] selects the spawns: 0 gives the chase car only, 1 the helicopter only, 2
                // gives both. Each waits 5000 ms of elapsedMs after its actor goes inactive.
                if (((spawnMode = playerData[3]) == 0 || spawnMode == 2)) {
                    if (!chaseCar.active) {
                        chaseSpawnTimer += elapsedMs;
                        if (chaseSpawnTimer >= 5000) {
                            Actor.spawnChaseCar();
                            chaseSpawnTimer = 0;
                        }
                    }
                }
                if (spawnMode == 1 || spawnMode == 2) {
                    if (!helicopter.active) {
                        helicopterRoadblockTimer += elapsedMs;
                        if (helicopterRoadblockTimer >= 5000) {
                            Actor.spawnHelicopter();
                            helicopterRoadblockTimer = 0;
                        }
                    }
                }
            }
            //start the first rival once
            if (currentLap == 2 && player.segment == 3 && !rivalCars[0].active && rivalLead < segmentCount) {
                Opponents.stats[0][0] = 243;
                Opponents.stats[0][1] = 0;
                Opponents.stats[0][2] = 300000;
                Opponents.stats[0][3] = (50 + 100);
                Opponents.stats[0][5] = (30 + 100);
                Opponents.stats[0][4] = (30 + 100);
                // Multiply before dividing keeps the 150% boost in integers; e.g. 200 becomes 300.
                rivalCars[0].stats[4] *= (50 + 100);
                rivalCars[0].stats[4] /= 100;
                rivalCars[0].racerIndex = 0;
                rivalCars[0].active = true;
                rivalCars[0].setPosition(player.segment, player.offset, rivalLead * 1000);
                rivalCars[0].state = 3;
                rivalCars[0].speed = player.speed;
                rivalCars[0].activate();
            }
            if (currentLap >= 2) {
                if (!rivalCars[0].active) {
                    bonusReady = true;
                }
            }
            //every 50 units
            if (((player.segment % 50) == 0 || player.segment == 1) && player.segment != 0 && currentLap < 2) {
                if (player.speed != 0 && infoTextIndex != 38 && infoTextIndex != 39 && infoTextIndex != 44) {
                    applyEvent(26);
                }
            }
        } else if (playerData[2] == 0 || playerData[2] == 2) {
            // prevHeatMeter holds the previous call's heatMeter (set at the end), so each spawn below
            // fires once, when the meter first crosses into its band.
            if (prevHeatMeter > heatMeter) {
                prevHeatMeter = heatMeter;
            }
            if (heatMeter >= 190 && heatMeter < 345) {
                if (prevHeatMeter < 190) {
                    Actor.spawnChaseCar();
                }
            } else if (heatMeter >= 345 && heatMeter < 420) {
                if (prevHeatMeter < 345) {
                    Actor.spawnHelicopter();
                }
            } else if (heatMeter >= 420 && heatMeter < 500) {
                // Once the meter was already above 420, a hazard waits 5000 accumulated ticks.
                // Entering the band, or reaching the wait, spawns one and restarts the wait.
                if (prevHeatMeter > 420 && helicopterRoadblockTimer < (5000)) {
                    helicopterRoadblockTimer += elapsedMs;
                } else if (player.segment <= segmentCount - 20 || currentLap < totalLaps) {
                    Actor.spawnHazard();
                    helicopterRoadblockTimer = 0;
                }
            } else if (heatMeter >= 500) {
                if (chaseCar.active) {
                    chaseSpawnTimer = 0;
                } else {
                    if (chaseSpawnTimer >= 10000) {
                        Actor.spawnChaseCar();
                        chaseSpawnTimer = 0;
                    } else {
                        chaseSpawnTimer += elapsedMs;
                    }
                }
                // At 500 and above a helicopter spawn is requested on every call. Chase cars come
                // every 10000 ticks only while none is active.
                Actor.spawnHelicopter();
            }
            prevHeatMeter = heatMeter;
        }
    }


    /**
     * This does nothing unless a pack is open. Close failures are ignored, since the stream is
     * dropped either way.
     */
    public static final void closeResource() {
        if (resourcePath != null) {
            try {
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
            } catch (Exception exception) {
            }
            streamPosition = -1;
            resourcePath = null;
            System.gc();
        }
    }


    public static final boolean openResource(String path) {
        // This is an identity comparison, so only the same String instance, such as the same
        // literal, reuses the open pack.
        if (path == resourcePath) {
            if (streamPosition != -1) {
                return true;
            }
        }
        closeResource();
        // The scratch buffer is shared by all skips and must exist before any seek.
        if (skipBuffer == null) {
            skipBuffer = new byte[1024];
        }
        resourcePath = path;
        try {
            resourceStream = resourcePath.getClass().getResourceAsStream(path);
            // header: 16-bit entry count, then one 32-bit little-endian offset per entry
            resourceCount = (resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8);
            // The header is 2 bytes of count plus 4 bytes per offset, so 10 entries give 42.
            // Offsets are relative to the end of the header.
            resourceHeaderSize = 2 + (resourceCount << 2);
            resourceOffsets = new int[resourceCount];
            resourceSizes = new int[resourceCount];
            for (int i = 0; i < resourceCount; ++i) {
                resourceOffsets[i] = ((resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8) | ((resourceStream.read() & 0xFF) << 16) | ((resourceStream.read() & 0xFF) << 24));
                if (i != 0) {
                    // Each size is the gap to the next offset, so the last entry's size is left at
                    // 0.
                    resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
                }
            }
            // streamPosition is the absolute stream position, with -1 meaning no pack is open. Every
            // reader below advances it by the requested count, not by what read returned.
            streamPosition = resourceHeaderSize;
        } catch (Exception exception) {
            return false;
        }
        return true;
    }


    public static final void seekResource(int n) {
        if (n < 0 || n >= resourceCount) {
            return;
        }
        // Out-of-range indices return without moving. n becomes the absolute byte position of the
        // entry.
        n = resourceOffsets[n] + resourceHeaderSize;
        try {
            if (n >= streamPosition) {
                n -= streamPosition;
                skipBytes(n);
            } else {
                // seeking backwards: reopen the stream and skip from the start
                try {
                    if (resourceStream != null) {
                        resourceStream.close();
                        resourceStream = null;
                    }
                } catch (Exception exception) {
                }
                System.gc();
                resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                // The new stream starts at 0, and skipBytes advances the position by n.
                streamPosition = 0;
                skipBytes(n);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    public static final int readBytes(byte[] buffer, int byteCount) {
        int bytesRead = 0;
        try {
            // A stream may deliver fewer bytes than asked for, so reading goes on until byteCount bytes
            // or the end of the stream.
            int got;
            while (bytesRead < byteCount && (got = resourceStream.read(buffer, bytesRead, byteCount - bytesRead)) > 0) {
                bytesRead += got;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        streamPosition += byteCount;
        return bytesRead;
    }


    public static final int readBytesRange(byte[] buffer, int bufferOffset, int byteCount) {
        int bytesRead = 0;
        try {
            int got;
            while (bytesRead < byteCount && (got = resourceStream.read(buffer, bufferOffset + bytesRead, byteCount - bytesRead)) > 0) {
                bytesRead += got;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        streamPosition += byteCount;
        return bytesRead;
    }


    public static final int readUnsignedByte() {
        try {
            ++streamPosition;
            return resourceStream.read() & 0xFF;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
    }


    public static final int readByte() {
        try {
            ++streamPosition;
            // At end of stream this returns -1, not a byte value.
            return resourceStream.read();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
    }


    public static final short readShort() {
        try {
            streamPosition += 2;
            // Little-endian and signed: bytes FE FF read as -2, and the unsigned version below
            // gives 65534.
            return (short) ((resourceStream.read() & 0xFF) | (resourceStream.read() & 0xFF) << 8);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
    }


    public static final int readUnsignedShort() {
        try {
            streamPosition += 2;
            return (resourceStream.read() & 0xFF) | (resourceStream.read() & 0xFF) << 8;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
    }


    public static final void skipBytes(int byteCount) {
        try {
            streamPosition += byteCount;
            int got;
            while (byteCount > 0 && (got = resourceStream.read(skipBuffer, 0, byteCount > 1024 ? 1024 : byteCount)) > 0) {
                byteCount -= got;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    public static final void prepareSound(int trackIndex) {
        GameScreen.loadSound(trackIndex, false);
    }


    public static final void loadSound(int trackIndex, boolean cacheOnly) {
        if (trackIndex < 0 || trackIndex >= musicTrackEnabled.length || !GameScreen.musicTrackEnabled[trackIndex]) {
            return;
        }
        try {
            if (players == null) {
                players = new Player[21];
            }
            if (soundStreams == null) {
                soundStreams = new ByteArrayInputStream[21];
            }
            // The track bytes are cached once, so replays never reopen the pack. Loading a track
            // closes whatever pack was open.
            if (soundStreams[trackIndex] == null) {
                GameScreen.openResource("/BGM.pak");
                GameScreen.seekResource(trackIndex);
                byte[] trackBytes = new byte[resourceSizes[trackIndex]];
                GameScreen.readBytes(trackBytes, resourceSizes[trackIndex]);
                soundStreams[trackIndex] = new ByteArrayInputStream(trackBytes);
                GameScreen.closeResource();
            }
            // With cacheOnly set, only the data is cached and no player is made.
            if (!cacheOnly) {
                players[trackIndex] = Manager.createPlayer(soundStreams[trackIndex], "audio/midi");
                players[trackIndex].realize();
            }
        } catch (Exception exception) {
        }
    }


    public static final boolean isMusicPaused() {
        return false;
    }


    /** Whether the track last started is still playing. */
    public static final boolean isSoundPlaying() {
        int track = currentMusic;
        return players != null && track >= 0 && players[track] != null
                && players[track].getState() == Player.STARTED;
    }


    /** Makes a new volume take effect: the next playMusic restarts at that level, or not at 0. */
    public static final void applyVolume() {
        stopMusic();
    }


    public static final boolean isTrackPlaying(int trackIndex) {
        return false;
    }


    public static final void playMusic(int trackIndex, int loops) {
        if (!(soundVolume != 0 && trackIndex >= 0 && trackIndex < 21 && drawEnabled != 0 && GameScreen.musicTrackEnabled[trackIndex])) {
            return;
        }//check if we are already playing it
        // A request for the track already started on the same screen is ignored, except on screens
        // 44 and 45, which always restart it.
        if (screenState != 44 && screenState != 45) {
            if (trackIndex == currentMusic) {
                if (musicScreenState == screenState) {
                    return;
                }
            }
        }
        if (players == null || players[trackIndex] == null) {
            GameScreen.prepareSound(trackIndex);
            Thread.yield();
        }
        // A track that is already running is not restarted. A track that failed to load has no
        // player and is skipped.
        if (players[trackIndex] != null && players[trackIndex].getState() != Player.STARTED) {
            //close any opened sound
            try {
                if (currentMusic != trackIndex && players != null) {
                    if (currentMusic > -1 && currentMusic < players.length) {
                        if (players[currentMusic] != null) {
                            players[currentMusic].close();
                            currentMusic = -1;
                        }
                    }
                }
                players[trackIndex].close();
                // The cached stream is rewound so the new player reads the MIDI data from the
                // start.
                soundStreams[trackIndex].reset();
                players[trackIndex] = Manager.createPlayer(soundStreams[trackIndex], "audio/midi");

                Thread.yield();
                players[trackIndex].realize();


                ((VolumeControl) players[trackIndex].getControl("VolumeControl")).setLevel(volumeLevels[soundVolume]);//0-100
                // In MMAPI, -1 loops forever and 0 is rejected.
                players[trackIndex].setLoopCount(loops);
                players[trackIndex].start();
                musicScreenState = screenState;
                currentMusic = trackIndex;
                System.currentTimeMillis();
                Thread.yield();
            } catch (Exception exception) {
            }
        }
    }


    public static final void stopMusic() {
        try {
            if (players != null) {
                if (currentMusic > -1 && currentMusic < players.length && players[currentMusic] != null) {
                    players[currentMusic].close();
                    // Clearing currentMusic lets the next playMusic restart even the same track.
                    currentMusic = -1;
                }
            }
        } catch (Exception exception) {
        }
    }


    public static final void drawNumber(int number, int fontIndex, int x, int y, int anchor) {
        GameScreen.drawNumberPadded(number, fontIndex, x, y, anchor, 0);
    }


    /**
     * Digits are right-aligned with leading spaces. Zero or negative values print a single 0, and
     * digits beyond the buffer are dropped. A suffix of 2 appends " $" and 4 appends a speed unit;
     * other values leave the suffix bytes as they were.
     */
    public static final void drawNumberPadded(int number, int fontIndex, int x, int y, int anchor, int suffixType) {
        // digits right-aligned in the buffer, leaving suffixType bytes for a suffix
        for (int i = 0; i < numberBuffer.length - suffixType; ++i) {
            if (number > 0) {
                numberBuffer[numberBuffer.length - (i + 1 + suffixType)] = (byte) (number % 10 + 48);
            } else if (i == 0) {
                numberBuffer[numberBuffer.length - (i + 1 + suffixType)] = 48;
            } else {
                numberBuffer[numberBuffer.length - (i + 1 + suffixType)] = ' ';
            }
            number /= 10;
        }
        if (suffixType == 2) {
            numberBuffer[numberBuffer.length - suffixType] = ' ';
            numberBuffer[numberBuffer.length - suffixType + 1] = '$';
        } else if (suffixType == 4) {
            int suffixStart = numberBuffer.length - suffixType;
            if (metricUnits) {
                numberBuffer[suffixStart] = 'K';
                numberBuffer[suffixStart + 1] = 'M';
                numberBuffer[suffixStart + 2] = '/';
                numberBuffer[suffixStart + 3] = 'H';
            } else {
                numberBuffer[suffixStart] = ' ';
                numberBuffer[suffixStart + 1] = 'M';
                numberBuffer[suffixStart + 2] = 'P';
                numberBuffer[suffixStart + 3] = 'H';
            }
        }
        GameScreen.drawBytesText(numberBuffer, fontIndex, x, y, anchor);
    }


    /**
     * Word-wraps the text to the given width and keeps at most as many lines
     * as fit into the given height.
     */
    public static final byte[] wrapText(byte[] text, int fontIndex, int maxWidth, int maxHeight) {
        short[] glyphWidths = fontIndexTables[fontIndex];
        short[] fontHeader = fontHeaders[fontIndex];
        int lineWidth = 0;
        int lineCount = 0;
        glyphRenderer.setStep(0);
        // Example: height 40 with line height 13 keeps 3 lines.
        int maxLines = maxHeight / fontHeader[1];
        byte[] lineBuffer = new byte[512];
        // Leaves room for the inserted newlines. Example: 100 bytes, maxWidth 120 and line height
        // 13 give 100 + 100 / 10 = 110.
        byte[] wrapped = new byte[text.length + text.length / (maxWidth / (fontHeader[1] - 1))];
        int wrappedLength = 0;
        int wordWidth = 0;
        int spaceWidth = 0;
        int wordStart = 0;
        int bufferLength = 0;
        for (int pos = 0; pos < text.length; pos++) {
            int i = pos;
            if (pos < text.length && text[i] == ' ') {
                spaceWidth = 0;
                for (; i < text.length && text[i] == ' '; i++) {
                    spaceWidth += fontHeader[2];
                }
            }
            if (i < text.length && text[i] != ' ' && text[i] != '\n') {
                wordWidth = 0;
                wordStart = i;
                for (; i < text.length && text[i] != ' ' && text[i] != '\n'; i++) {
                    // Bytes beyond the font table add no width.
                    if ((text[i] & 0xFF) < glyphWidths.length) {
                        glyphRenderer.setAnimation(glyphWidths[text[i] & 0xFF]);
                        wordWidth += glyphRenderer.width + fontHeader[0];
                    }
                }
            }
            // The pending spaces and the word are appended only if both fit on the current line.
            if (wordWidth + spaceWidth + lineWidth <= maxWidth) {
                lineWidth += wordWidth + spaceWidth;
                wordWidth = 0;
                spaceWidth = 0;
                int copyIndex = pos;
                while (copyIndex < i) {
                    lineBuffer[bufferLength] = text[copyIndex];
                    copyIndex++;
                    bufferLength++;
                }
                if (i < text.length) {
                    // Setting pos to i - 1 lets the loop increment resume at the first byte not
                    // yet consumed.
                    pos = i - 1;
                }
            }
            if (wordWidth + spaceWidth + lineWidth > maxWidth || i == text.length || text[i] == '\n') {
                if (bufferLength != 0) {
                    // Copying stops at the first zero byte, which relies on the buffer being
                    // cleared after every line.
                    for (int j = 0; lineBuffer[j] != 0; j++) {
                        wrapped[wrappedLength++] = lineBuffer[j];
                    }
                    for (int j = 0; j < 512; j++) {
                        lineBuffer[j] = 0;
                    }
                    // a word that did not fit starts the next line
                    pos = wordWidth + spaceWidth + lineWidth > maxWidth ? wordStart - 1 : i;
                    wordWidth = 0;
                    spaceWidth = 0;
                    bufferLength = 0;
                } else {
                    pos = i;
                }
                // No newline follows the last line of the text.
                if (pos != text.length) {
                    wrapped[wrappedLength++] = '\n';
                }
                lineWidth = 0;
                if (++lineCount == maxLines) {
                    break;
                }
            }
        }
        byte[] result = new byte[wrappedLength];
        System.arraycopy(wrapped, 0, result, 0, wrappedLength);
        return result;
    }


    /**
     * Each char is cast to a byte, so only its low 8 bits select a glyph.
     */
    public static final void drawText(String text, int fontIndex, int x, int y, int anchor, int lineSpacing) {
        byte[] textBytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            textBytes[i] = (byte) text.charAt(i);
        }
        drawBytesTextAt(textBytes, fontIndex, x, y, anchor, lineSpacing);
    }


    public static final void drawTextAt(String text, int fontIndex, int x, int y, int anchor) {
        drawText(text, fontIndex, x, y, anchor, 0);
    }


    public static final void drawBytesText(byte[] text, int fontIndex, int x, int y, int anchor) {
        drawBytesTextAt(text, fontIndex, x, y, anchor, 0);
    }


    public static final void drawBytesTextAt(byte[] text, int fontIndex, int x, int y, int anchor, int lineSpacing) {
        drawTextToGraphics(graphics, text, fontIndex, x, y, anchor, lineSpacing);
    }


    public static final void drawTextToGraphics(Graphics g, byte[] text, int fontIndex, int x, int y, int align, int lineSpacing) {
        short[] glyphWidths = fontIndexTables[fontIndex];
        short[] fontHeader = fontHeaders[fontIndex];
        int totalHeight = fontHeader[1];
        int totalWidth = 0;
        int curX = x, curY = y;

        glyphRenderer.setStep(0);

        // width of the first line and height of all lines
        for (int i = 0; i < text.length; i++) {
            int ch = text[i] & 0xFF;
            if (ch >= glyphWidths.length) continue;
            if (ch == '\n') {
                totalHeight += fontHeader[1] + lineSpacing;
                continue;
            }
            // Only the widths on the first line are summed. totalHeight grows past one line at the
            // first newline.
            if (totalHeight != fontHeader[1]) continue;
            // A negative glyph index has no image and advances by the space width.
            if (ch == ' ' || glyphWidths[ch] < 0) {
                totalWidth += fontHeader[2];
            } else {
                glyphRenderer.setAnimation(glyphWidths[ch]);
                totalWidth += glyphRenderer.width + fontHeader[0];
            }
        }

        // The flags follow MIDP Graphics.
        // Right alignment subtracts width - 1 so the last pixel column lands on x.
        if ((align & Graphics.RIGHT) != 0) {
            curX -= totalWidth - 1;
        } else if ((align & Graphics.HCENTER) != 0) {
            curX -= totalWidth >> 1;
        }
        if ((align & Graphics.BOTTOM) != 0) {
            curY -= totalHeight;
        } else if ((align & Graphics.VCENTER) != 0) {
            curY -= totalHeight >> 1;
        }

        for (int i = 0; i < text.length; i++) {
            int ch = text[i] & 0xFF;
            // Bytes beyond the font table are drawn as a space.
            if (ch >= glyphWidths.length) ch = 32;

            if (ch == '\n') {
                // Each following line is measured and aligned on its own.
                curX = x;
                int lineWidth = 0;
                int peekIdx = i + 1;
                int peekCh;
                while (peekIdx < text.length && (peekCh = text[peekIdx] & 0xFF) != '\n') {
                    if (peekCh != 32 && peekCh < glyphWidths.length && glyphWidths[peekCh] >= 0) {
                        glyphRenderer.setAnimation(glyphWidths[peekCh]);
                        lineWidth += glyphRenderer.width + fontHeader[0];
                    } else {
                        lineWidth += fontHeader[2];
                    }
                    peekIdx++;
                }
                if ((align & Graphics.RIGHT) != 0) {
                    curX -= lineWidth - 1;
                } else if ((align & Graphics.HCENTER) != 0) {
                    curX -= lineWidth >> 1;
                }
                curY += fontHeader[1] + lineSpacing;
            } else if (glyphWidths[ch] >= 0) {
                glyphRenderer.setAnimation(glyphWidths[ch]);
                glyphRenderer.draw(g, curX, curY);
                curX += glyphRenderer.width + fontHeader[0];
            } else {
                curX += fontHeader[2];
            }
        }
    }


    public static final Image createTextImage(String text, int fontIndex, int anchor, int lineSpacing) {
        byte[] textBytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            textBytes[i] = (byte) text.charAt(i);
        }
        return renderTextImage(textBytes, fontIndex, anchor, lineSpacing);
    }


    public static final Image createTextImageSimple(String text, int fontIndex, int anchor) {
        return createTextImage(text, fontIndex, anchor, 0);
    }


    public static final Image createBytesImage(byte[] text, int fontIndex, int anchor) {
        return renderTextImage(text, fontIndex, anchor, 0);
    }


    /**
     * Renders the text into a new image with a transparent background.
     * Returns null when the text has no width.
     */
    public static final Image renderTextImage(byte[] text, int fontIndex, int anchor, int lineSpacing) {
        short[] glyphWidths = fontIndexTables[fontIndex];
        short[] fontHeader = fontHeaders[fontIndex];
        int totalHeight = fontHeader[1] + lineSpacing;
        int maxWidth = 0;
        int curWidth = 0;

        for (int i = 0; i < text.length; i++) {
            int ch = text[i] & 0xFF;
            // Bytes beyond the font table are skipped when measuring.
            if (ch >= glyphWidths.length) continue;

            if (ch == '\n') {
                totalHeight += fontHeader[1] + lineSpacing;
                if (curWidth > maxWidth) {
                    maxWidth = curWidth;
                }
                curWidth = 0;
            } else if (ch == ' ' || glyphWidths[ch] < 0) {
                curWidth += fontHeader[2];
            } else {
                glyphRenderer.setAnimation(glyphWidths[ch]);
                curWidth += glyphRenderer.width + fontHeader[0];
            }
        }

        if (curWidth > maxWidth) {
            maxWidth = curWidth;
        }
        // Also returns null when every byte is a newline or falls outside the font.
        if (maxWidth <= 0) {
            return null;
        }

        // Adds one extra pixel in each direction, matching the width - 1 used for right alignment.
        maxWidth++;
        totalHeight++;
        int offsetX = 0;
        int offsetY = 0;
        // The anchor point is placed so that text drawn with the same anchor starts inside the
        // image.
        if ((anchor & Graphics.RIGHT) != 0) {
            offsetX = maxWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            offsetX = maxWidth >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            offsetY = totalHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            offsetY = totalHeight >> 1;
        }

        // drawBytesTextAt always draws to graphics, so it is pointed at the temporary image
        // here and must be restored before returning.
        Graphics savedGraphics = graphics;
        Image tempImage = Image.createImage(maxWidth, totalHeight);
        int[] pixels = new int[maxWidth * totalHeight];
        graphics = tempImage.getGraphics();
        // magenta background, turned transparent below
        graphics.setColor(0xFFFF00FF);
        fillRect(0, 0, maxWidth, totalHeight);
        drawBytesTextAt(text, fontIndex, offsetX, offsetY, anchor, lineSpacing);
        tempImage.getRGB(pixels, 0, maxWidth, 0, 0, maxWidth, totalHeight);
        // getDisplayColor returns the magenta the device actually stores, which can differ at
        // lower colour depths. Pixels are compared with that value rather than with 0xFF00FF.
        int transparentColor = displayedMagenta();

        for (int i = 0; i < maxWidth * totalHeight; i++) {
            if ((pixels[i] & 0xFFFFFF) == transparentColor) {
                // With processAlpha true, alpha 0 makes these pixels fully transparent. All other
                // pixels keep the alpha that getRGB returned.
                pixels[i] = 0xFFFFFF;
            }
        }

        graphics = savedGraphics;
        return Image.createRGBImage(pixels, maxWidth, totalHeight, true);
    }


    /** The colour graphics stores for magenta; MicroEmulator's image graphics answer -1, keeping it as is. */
    public static final int displayedMagenta() {
        int color = graphics.getDisplayColor(0xFF00FF);
        return color < 0 ? 0xFF00FF : color;
    }


    /**
     * Projects the 8 road segments ahead of the camera into screen space.
     * Angles use 1440 units per full turn.
     */
    public static final void projectRoad() {
        int segment = segmentIndex;
        // Only the rest of the current segment turns the view. Example: curve 20 with cameraOffset 250
        // gives 20 * 750 / 1000 = 15.
        int curve = curveTable[segment] * (1000 - cameraOffset) / 1000;
        // A heading of 360, a quarter turn, points straight ahead. With zero pitch, dx is then 0
        // and dz is the full step.
        int heading = curve + 360;
        if (cheatUsed) {
            heading -= 40;
        }
        while (heading < 0) {
            heading += 1440;
        }
        while (heading >= 1440) {
            heading -= 1440;
        }

        // Pitch is relative to the camera's interpolated elevation. A segment whose value equals
        // cameraPitch gets pitch 0 and no rise.
        int pitch = pitchTable[segment] - cameraPitch;
        while (pitch < 0) {
            pitch += 1440;
        }
        while (pitch >= 1440) {
            pitch -= 1440;
        }

        int x = -cameraX;
        int z = -cameraOffset;
        int y;
        if (nitroBonusActive) {
            y = -cameraHeight + 100;
        } else {
            y = -cameraHeight;
        }

        viewStartSegment = segment;
        drawnSegments = 0;
        for (int i = 0; i < 8; i++) {
            columnCounts[i] = 0;
            // The index can reach (1799 << 11) / 1440 = 2558, so the sine table must extend a
            // quarter turn past index 2047. Adding 360 reads the cosine. A table value of 2048
            // gives 2048 * 2 * 1000 >> 12 = 1000, one full segment step.
            int dx = sineTable[(360 + heading << 11) / 1440] * 2 * 1000 >> 12;
            int dz = (sineTable[(heading << 11) / 1440] * 2 * (sineTable[(360 + pitch << 11) / 1440] * 2) >> 12) * 1000 >> 12;
            int dy = sineTable[(pitch << 11) / 1440] * 2 * 1000 >> 12;

            int z0 = z;
            int z1 = z + dz;
            // The road is 2 * roadHalfWidth wide, and x0 is its left edge.
            int w0 = roadHalfWidth << 1;
            int w1 = roadHalfWidth << 1;
            int x0 = x - roadHalfWidth;
            int x1 = x0 + dx;
            int y0 = y;
            int y1 = y + dy;

            // Segments whose far edge is still in front of the near plane are not projected, and
            // drawRoad skips them with the same test.
            if (z1 >= nearClipZ) {
                // clip the near edge to the near plane
                if (z0 < nearClipZ) {
                    // Linear interpolation along the segment. Since z1 >= nearClipZ > z0, the
                    // divisor is positive. Example: z0 = -200, z1 = 800 and nearClipZ = 50 take a
                    // quarter of the way.
                    x0 = (x1 - x0) * (nearClipZ - z0) / (z1 - z0) + x0;
                    y0 = (y1 - y0) * (nearClipZ - z0) / (z1 - z0) + y0;
                    z0 = nearClipZ;
                }

                // Perspective scale in 16.16. Example: focalLength 120 at z0 = 480 gives 16384,
                // which is one quarter.
                int nearScale = (focalLength << 16) / z0;
                int sy0 = horizonCenter - (y0 * nearScale >> 16);
                int sx0 = 66 + (x0 * nearScale >> 16);
                int sw0 = w0 * nearScale >> 16;
                int farScale = (focalLength << 16) / z1;
                int sy1 = horizonCenter - (y1 * farScale >> 16);
                int sx1 = 66 + (x1 * farScale >> 16);
                int sw1 = w1 * farScale >> 16;

                // align rows to even lines when every second line is drawn
                if (scanlineHalving == 2) {
                    // Rounds up to an even row: 37 becomes 38, and 40 stays 40.
                    sy0 = sy0 + 1 & ~1;
                    sy1 = sy1 + 1 & ~1;
                }

                proj0X[i] = sx0;
                proj0Y[i] = sy0;
                proj0Sw[i] = sw0;
                proj1X[i] = sx1;
                proj1Y[i] = sy1;
                proj1Sw[i] = sw1;
            }

            // World data is stored for every slot, projected or not, because drawRoad reads segZ
            // and segDZ for all eight.
            segStartIndex[i] = segment;
            segX[i] = x;
            segZ[i] = z;
            heights[i] = y;
            segDX[i] = dx;
            segDZ[i] = dz;
            heightDeltas[i] = dy;
            drawnSegments++;

            if (++segment >= segmentCount) {
                segment = 0;
            }

            x += dx;
            z += dz;
            y += dy;
            // Heading accumulates each segment's curve, while pitch is reset from each segment's
            // own value.
            heading += curveTable[segment];
            pitch = pitchTable[segment] - cameraPitch;

            while (heading < 0) {
                heading += 1440;
            }
            while (heading >= 1440) {
                heading -= 1440;
            }
            while (pitch < 0) {
                pitch += 1440;
            }
            while (pitch >= 1440) {
                pitch -= 1440;
            }
        }
    }


    /**
     * Draws the projected road segments line by line, from the bottom of the
     * screen upwards, using the width-indexed strip images.
     */
    public static final void drawRoad() {
        int segment = segmentIndex;
        roadTopRow = 152;
        int topRow = 152;
        graphics.setColor(0xFF0000);
        resetClip();

        for (int i = 0; i < 8; i++) {
            int z0 = segZ[i];
            int z1 = z0 + segDZ[i];

            // This is the same test projectRoad uses. Slots that fail it were not projected, and
            // their screen arrays still hold old values.
            if (z1 < nearClipZ) {
                if (++segment >= segmentCount) {
                    segment = 0;
                }
            } else {
                segClipBottom[i] = topRow;
                int sx0 = proj0X[i];
                int sy0 = proj0Y[i];
                int sw0 = proj0Sw[i];
                int sx1 = proj1X[i];
                int sy1 = proj1Y[i];
                int sw1 = proj1Sw[i];

                if (sy0 >= clipTop && sy1 <= clipBottom) {
                    if (sy0 < sy1) {
                        // segment faces away (hill crest): it hides what lies above it
                        if (sy0 < topRow) {
                            topRow = sy0 + 1;
                        }
                        segClipBottom[i] = topRow;
                    } else if (sy0 >= sy1) {
                        int row = sy0;
                        if (sy0 >= roadTopRow) {
                            // Start just above the rows that nearer segments have already drawn.
                            row = roadTopRow - scanlineHalving;
                        }
                        if (row >= clipBottom) {
                            row = clipBottom - scanlineHalving;
                        }
                        if (sy1 < clipTop) {
                            sy1 = clipTop;
                        }
                        if (row >= sy1) {
                            // Steps are 16.16 fixed point per row. Because sy0 >= sy1 here, the
                            // divisor sy1 - sy0 - 1 is at most -1 and is never zero.
                            int stepX = (sx1 - sx0 << 16) / (sy1 - sy0 - 1);
                            int stepW = (sw1 - sw0 << 16) / (sy1 - sy0 - 1);
                            int curX = (sx0 << 16) + (row - sy0) * stepX;
                            int curW = (sw0 << 16) + (row - sy0) * stepW;
                            // Rows advance by scanlineHalving, so the per-row steps are doubled to
                            // match.
                            if (scanlineHalving == 2) {
                                stepX <<= 1;
                                stepW <<= 1;
                            }
                            if (i < 12) {
                                // The strip set alternates with segment parity.
                                Image[] images = cachedImages[segment & 1];
                                while (row >= sy1) {
                                    int roadWidth = curW >> 16;
                                    if (roadWidth >= minRoadWidth && roadWidth <= maxRoadWidth) {
                                        // There is one strip image per two pixels of width.
                                        // Example: minRoadWidth 10 and road width 25 give index 7.
                                        int imageIndex = (roadWidth - minRoadWidth) / 2;
                                        int width = images[imageIndex].getWidth();
                                        int border = width - roadWidth;
                                        // Strips are wider than the road. The surplus is centred
                                        // and then shifted against cameraX in proportion to the
                                        // road width.
                                        int drawX = (curX >> 16) - (border >> 1) - border * cameraX / (roadHalfWidth << 1);
                                        // Rows at or above backgroundBottomRow are not drawn.
                                        if (row > backgroundBottomRow) {
                                            if ((phaseTable[segment] & 0x10) != 0) {
                                                drawImageRegion(images[imageIndex], width >> 2, 0, width >> 1, scanlineHalving, 0,
                                                        drawX + (width >> 2), row, Graphics.TOP | Graphics.LEFT);
                                            }
                                            drawImage(images[imageIndex], drawX, row, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                    row -= scanlineHalving;
                                    curX -= stepX;
                                    curW -= stepW;
                                }
                                // Rows from here down are now covered. Farther segments stop above
                                // this row, so they never overdraw nearer road.
                                roadTopRow = row + scanlineHalving;
                            } else {
                                roadTopRow = sy1;
                            }
                        }
                    }
                }

                if (++segment >= segmentCount) {
                    segment = 0;
                }
            }
        }
        resetClip();
    }


    /**
     * Advances all actors by the given time step, updates the race places and
     * moves the camera along the track.
     */
    public static final void updateGame(int deltaTime) {
        for (int i = 0; i < laneCount; i++) {
            if (laneTimers[i] > 0) {
                // Timers count down only while positive and can end below zero.
                laneTimers[i] -= deltaTime;
            }
        }

        for (int i = 0; i < trafficCars.length; i++) {
            trafficCars[i].updateTraffic(deltaTime);
        }

        player.updatePlayer(deltaTime);

        for (int i = 0; i < rivalCars.length; i++) {
            rivalCars[i].updateRacer(deltaTime);
        }

        chaseCar.updateChase(deltaTime);
        helicopter.updateHelicopter(deltaTime);

        boolean playerHalted = player.state == 9;

        if (!playerHalted) {
            for (int i = 0; i < roadsideObjects.length; i++) {
                if (roadsideObjects[i].active) {
                    roadsideObjects[i].interact(player, deltaTime);
                }
            }
        }

        if (!playerHalted) {
            for (int i = 0; i < rivalCars.length; i++) {
                // Takes rivals up to two segments ahead of the player, and any behind.
                if (rivalCars[i].active && rivalCars[i].segment - player.segment < 3) {
                    if (rivalCars[i].getHealth() > 0) {
                        rivalCars[i].steer(deltaTime);
                    }
                    // Health is read again, so a change made during steer takes effect before
                    // interact.
                    if (rivalCars[i].getHealth() > 0) {
                        rivalCars[i].interact(player, deltaTime);
                    }
                    rivalCars[i].move(deltaTime);
                }
            }
        }

        if (!playerHalted) {
            for (int i = 0; i < trafficCars.length; i++) {
                if (trafficCars[i].active) {
                    trafficCars[i].interact(player, deltaTime);
                    trafficCars[i].move(deltaTime);
                }
            }
        }

        if (!crashSequenceActive) {
            roadblock.updateRoadblock(deltaTime);
        }

        if (!crashSequenceActive && currentLap <= totalLaps) {
            player.steer(deltaTime);
            player.move(deltaTime);
        }

        // Read again because the updates above can change player.state.
        boolean playerHaltedNow = player.state == 9;

        if (!playerHaltedNow && chaseCar.active) {
            if (chaseCar.getHealth() > 0) {
                chaseCar.steer(deltaTime);
            }
            if (chaseCar.getHealth() > 0) {
                chaseCar.interact(player, deltaTime);
            }
            chaseCar.move(deltaTime);
        }

        if (currentLap <= totalLaps) {
            int nextPlace = 0;
            int racingCount = 0;
            int passedCount = 0;

            // Racing entries not marked passed (-2) get places 0, 1, 2... in table order.
            // Entries that are not racing get -1.
            for (int i = 0; i < rivalCount; i++) {
                if (Opponents.stats[i][4] > 0) {
                    racingCount++;
                    if (Opponents.stats[i][6] == -2) {
                        passedCount++;
                    } else {
                        Opponents.stats[i][6] = nextPlace;
                        nextPlace++;
                    }
                } else {
                    Opponents.stats[i][6] = -1;
                }
            }

            playerPlace = -1;

            // The best place among the two rival racers becomes playerPlace, and each of their
            // places then moves down by one.
            for (int i = 0; i < 2; i++) {
                if (rivalCars[i].active
                        && rivalCars[i].racerIndex >= 0
                        && rivalCars[i].getHealth() > 0
                        && rivalCars[i].distanceFromPlayer() < 0) {
                    int place = Opponents.stats[rivalCars[i].racerIndex][6];

                    if (playerPlace == -1 || playerPlace > place) {
                        playerPlace = (byte) place;
                    }

                    Opponents.stats[rivalCars[i].racerIndex][6]++;
                }
            }

            // Fallback when no rival racer holds a place. The place is 0 if no racing entry
            // has a place; otherwise it is one past the highest rival place, or the count of
            // racers not passed.
            if (playerPlace == -1) {
                int i;
                for (i = 0; i < rivalCount && (Opponents.stats[i][6] < 0 || Opponents.stats[i][4] <= 0); i++) {
                }

                if (i == rivalCount) {
                    playerPlace = 0;
                } else {
                    int highestPlace = -1;

                    for (int j = 0; j < 2; j++) {
                        int place;
                        if (rivalCars[j].active
                                && rivalCars[j].racerIndex >= 0
                                && rivalCars[j].getHealth() > 0
                                && (place = Opponents.stats[rivalCars[j].racerIndex][6]) > highestPlace) {
                            highestPlace = place;
                        }
                    }

                    if (highestPlace == -1) {
                        playerPlace = (byte) (racingCount - passedCount);
                    } else {
                        playerPlace = (byte) (highestPlace + 1);
                    }
                }
            }

            // Set only once the chase car is inactive and either nobody is racing or the player
            // is first.
            if (!chaseCar.active && (racingCount <= 0 || playerPlace == 0)) {
                bonusReady = true;
            }
        }

        advanceShake(deltaTime);

        clipTop = 33;
        clipBottom = 152;
        horizonCenter = 77 + (horizonShift >> 1);
        cameraDistance = 800;

        prevSegmentIndex = segmentIndex;
        prevSegmentFrac = cameraOffset;
        segmentIndex = player.segment;
        // The camera sits cameraDistance behind the player, and a segment is 1000 units. Example:
        // position 300 gives -500, which becomes 500 into the previous segment.
        cameraOffset = player.offset - cameraDistance;

        // camera sits behind the player, possibly in the previous segment
        if (cameraOffset < 0) {
            cameraOffset += 1000;
            segmentIndex--;
            if (segmentIndex < 0) {
                segmentIndex += segmentCount;
            }
        }

        cameraX = player.x;

        int previousSegment = segmentIndex - 1;
        if (previousSegment < 0) {
            previousSegment += segmentCount;
        }

        int elevationDelta = pitchTable[segmentIndex] - pitchTable[previousSegment];
        // Elevation is interpolated across the segment. Example: previous 10, current 30 and cameraOffset
        // 500 give 20.
        cameraPitch = elevationDelta * cameraOffset / 1000 + pitchTable[previousSegment];
        parallaxY = 26 + (horizonShift << 1) + (computeSine(cameraPitch * piFixed / 720) * 128 >> 16);

        if (prevSegmentIndex == segmentIndex) {
            // The turn is 16 per curve unit over a full segment, scaled by the distance covered.
            // Example: curve 5 over 200 units gives 16.
            int turn = curveTable[prevSegmentIndex] * 16 * (cameraOffset - prevSegmentFrac) / 1000;
            headingAngle -= turn;
        } else {
            // When a segment boundary is crossed, the turn takes the rest of the old segment plus
            // the part of the new one. This covers exactly one crossing.
            int previousTurn = curveTable[prevSegmentIndex] * 16 * (1000 - prevSegmentFrac) / 1000;
            headingAngle -= previousTurn;
            int currentTurn = curveTable[segmentIndex] * 16 * cameraOffset / 1000;
            headingAngle -= currentTurn;
        }

        // Heading wraps at 5760, four times the 1440 used in projectRoad.
        while (headingAngle < 0) {
            headingAngle += 5760;
        }
        while (headingAngle > 5760) {
            headingAngle -= 5760;
        }

        // Maps a full turn to 132 pixels of offset. Example: 2880 gives 66.
        mapOffsetX = 132 * headingAngle / 5760;
        while (mapOffsetX < 0) {
            mapOffsetX += 132;
        }
        while (mapOffsetX > 132) {
            mapOffsetX -= 132;
        }
    }


    /**
     * Projects the road edges of edge-type segments into screen space. Must run before drawTrack
     * in a frame, since drawTrack reads edgeFlags and the edgeX/edgeY arrays.
     */
    public static final void projectSegments() {
        for (int seg = drawnSegments - 1; seg >= 0; --seg) {
            // Cleared every pass so that a segment failing the tests below draws no edge left over
            // from an earlier projection.
            edgeFlags[seg] = 0;
            short type;
            if ((type = segmentTypes[segStartIndex[seg]]) == 4096 || type == 4097) {
                int left = -roadHalfWidth + segX[seg];
                int right = roadHalfWidth + segX[seg];
                int bottom = 0 + heights[seg];
                int top = edgeHeight + heights[seg];
                int depth;
                if ((depth = segZ[seg]) > 500) {
                    // Type 4096 gives edge kind 1 and 4097 gives kind 2. Segments at depth 500 or
                    // less keep 0, so drawTrack draws no edge for them.
                    edgeFlags[seg] = (type & 1) + 1;
                    int fog;
                    if (depth >= fogStart) {
                        // Fog rises linearly from 0 at fogStart to 255 at depth 8000. With
                        // fogStart 4000, a depth of 6000 gives 127. fogStart must not equal 8000,
                        // or this divides by zero.
                        fog = ((depth - fogStart) * 255) / (8000 - fogStart);
                    } else {
                        fog = 0;
                    }

                    // Fog strength is kept in the bits above the edge kind
                    edgeFlags[seg] |= fog << 8;
                    // 16.16 fixed-point scale. With focalLength 100 and depth 1000 it is 6553, so
                    // a world x of -400 lands at 66 - 40 = 26.
                    int scale = (focalLength << 16) / depth;
                    edgeX1[seg] = 66 + (left * scale >> 16);
                    edgeX2[seg] = 66 + (right * scale >> 16);
                    edgeY1[seg] = horizonCenter - (bottom * scale >> 16);
                    edgeY2[seg] = horizonCenter - (top * scale >> 16);
                }
            }
        }
    }


    /**
     * Draws from the highest segment index down to 0, so lower indices paint over higher ones. Per
     * segment the order is start line, shape parts, block or edge, queued actors, then sprite.
     */
    public static final void drawTrack() {
        // Reads segX[3], so segX must hold at least four entries.
        speedLineShiftX = (segX[3] - segX[0]) / 10;

        for (int seg = drawnSegments - 1; seg >= 0; --seg) {
            // Reset clipping for the segment
            resetClip();
            // Limits this segment's drawing to the rows from clipTop down to segClipBottom[seg].
            intersectClip(0, clipTop, 132, segClipBottom[seg] - clipTop);

            int typeIndex;
            int startDepth;
            if ((typeIndex = segStartIndex[seg]) == 0 && (startDepth = segZ[seg]) > 500) {
                int left = -roadHalfWidth + segX[seg];
                int right = roadHalfWidth + segX[seg];
                int bottom = 500 + heights[seg];
                int top = 800 + heights[seg];
                int scale = (focalLength << 16) / startDepth;
                int leftPx = 66 + (left * scale >> 16);
                int rightPx = 66 + (right * scale >> 16);
                int bottomPx = horizonCenter - (bottom * scale >> 16);
                int topPx = horizonCenter - (top * scale >> 16);

                // Two rows of eight cells between heights 500 and 800. Each row starts on the
                // opposite shade, so the cells form a checkerboard.
                for (int row = 0; row < 2; ++row) {
                    int shade = row & 1;
                    for (int column = 0; column < 8; ++column) {
                        // Alternate between black and white blocks
                        if (shade == 0) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(0xFFFFFF);
                        }
                        fillRect(leftPx + ((rightPx - leftPx) * column >> 3), topPx + ((bottomPx - topPx) * row >> 1),
                                (rightPx - leftPx) >> 3, (bottomPx - topPx) >> 1
                        );
                        shade = shade + 1 & 1;
                    }
                }
            }

            // Render objects built from shape parts
            short type;
            // Segment 0 never draws parts. Triangles read up to seg+3 and lines and fills read
            // seg+1, so seg stays below 15 here.
            if ((((type = segmentTypes[typeIndex]) & 0xf000) == 20480
                    || (edgeFlags[seg] & 3) != 0
                    && (segStartIndex[seg] & 1) == 1)
                    && seg != 0 && seg < 15) {
                // Bit 0x800 mirrors the object across the segment centre, and the low 11 bits
                // index objectParts. Edge segments always use object 0.
                int mirrored = type & 0x800;
                int objectIndex = type & 0x7ff;
                if ((edgeFlags[seg] & 3) != 0) {
                    objectIndex = 0;
                }

                // Fog
                int objectDepth;
                int fog;
                if ((objectDepth = segZ[seg]) >= fogStart) {
                    fog = ((objectDepth - fogStart) * 255) / (8000 - fogStart);
                } else {
                    fog = 0;
                }

                // A colour part sets this for every part after it. Any part drawn before the first
                // colour part is black.
                int color = 0;
                if (objectDepth > 500) {
                    for (int part = 0; part < objectPartCounts[objectIndex]; ++part) {
                        short[] shape;
                        if ((shape = objectParts[objectIndex][part])[0] == 0) {
                            // Parts [1], [2] and [3] are red, green and blue.
                            color = shape[3] + (shape[2] << 8) + (shape[1] << 16);
                            if (fog != 0) {
                                color = blendColors(fogColor, color, fog);
                            }
                        } else if (shape[0] == 1) {
                            // Rectangle
                            int x1;
                            int x2;
                            if (mirrored != 0) {
                                x1 = -shape[1] - shape[3] + segX[seg];
                                x2 = -shape[1] + segX[seg];
                            } else {
                                x1 = shape[1] + segX[seg];
                                x2 = shape[1] + shape[3] + segX[seg];
                            }
                            int y1 = shape[2] + heights[seg];
                            int y2 = shape[2] + shape[4] + heights[seg];
                            if (segZ[seg] != 0) {
                                int scale = (focalLength << 16) / segZ[seg];
                                int x1Px = 66 + (x1 * scale >> 16);
                                int x2Px = 66 + (x2 * scale >> 16);
                                int y1Px = horizonCenter - (y1 * scale >> 16);
                                int y2Px = horizonCenter - (y2 * scale >> 16);
                                graphics.setColor(color);
                                fillRect(x1Px, y2Px, x2Px - x1Px, y1Px - y2Px);
                            }
                        } else if (shape[0] == 2) {
                            // Triangle; the top two bits of each height pick the segment of the corner
                            short packed1 = shape[2];
                            short packed2 = shape[4];
                            short packed3 = shape[6];
                            int offset1;
                            // The shift sign-extends, so the top two bits give -2..1, and
                            // negatives wrap to 2 and 3. So 00, 01, 10 and 11 select seg, seg+1,
                            // seg+2 and seg+3. The 0x1fff mask drops bit 13, so heights run
                            // 0..8191.
                            int seg1 = (offset1 = packed1 >> 14) >= 0 ? seg + offset1 : seg + (4 + offset1);
                            int height1 = packed1 & 0x1fff;
                            int offset2;
                            int seg2 = (offset2 = packed2 >> 14) >= 0 ? seg + offset2 : seg + (4 + offset2);
                            int height2 = packed2 & 0x1fff;
                            int offset3;
                            int seg3 = (offset3 = packed3 >> 14) >= 0 ? seg + offset3 : seg + (4 + offset3);
                            int height3 = packed3 & 0x1fff;
                            int x1;
                            int x2;
                            int x3;
                            if (mirrored != 0) {
                                x1 = -shape[1] + segX[seg1];
                                x2 = -shape[3] + segX[seg2];
                                x3 = -shape[5] + segX[seg3];
                            } else {
                                x1 = shape[1] + segX[seg1];
                                x2 = shape[3] + segX[seg2];
                                x3 = shape[5] + segX[seg3];
                            }
                            if (segZ[seg2] != 0 && segZ[seg1] != 0 && segZ[seg3] != 0) {
                                int scale1 = (focalLength << 16) / segZ[seg1];
                                int scale2 = (focalLength << 16) / segZ[seg2];
                                int scale3 = (focalLength << 16) / segZ[seg3];
                                int x1Px = 66 + (x1 * scale1 >> 16);
                                int x2Px = 66 + (x2 * scale2 >> 16);
                                int x3Px = 66 + (x3 * scale3 >> 16);
                                int y1Px = horizonCenter - ((height1 + heights[seg1]) * scale1 >> 16);
                                int y2Px = horizonCenter - ((height2 + heights[seg2]) * scale2 >> 16);
                                int y3Px = horizonCenter - ((height3 + heights[seg3]) * scale3 >> 16);
                                graphics.setColor(color);
                                fillTriangle(x1Px, y1Px, x2Px, y2Px, x3Px, y3Px);
                            }
                        } else if (shape[0] == 3) {
                            // Line; a set top bit moves the end point to the next segment
                            int seg1 = seg;
                            int seg2 = seg;
                            int height1 = shape[2];
                            int height2 = shape[4];
                            if ((height1 & 0x8000) != 0) {
                                seg1 = seg + 1;
                                // The short was sign-extended, so a flagged height is negative,
                                // and adding 32768 strips the flag. For example 0x8064 reads as
                                // -32668 and becomes 100.
                                height1 -= -32768;
                            }

                            if ((height2 & 0x8000) != 0) {
                                seg2 = seg + 1;
                                height2 -= -32768;
                            }

                            int x1;
                            int x2;
                            if (mirrored != 0) {
                                x1 = -shape[1] + segX[seg1];
                                x2 = -shape[3] + segX[seg2];
                            } else {
                                x1 = shape[1] + segX[seg1];
                                x2 = shape[3] + segX[seg2];
                            }

                            if (segZ[seg1] != 0 && segZ[seg2] != 0) {
                                int scale1 = (focalLength << 16) / segZ[seg1];
                                int scale2 = (focalLength << 16) / segZ[seg2];
                                int x1Px = 66 + (x1 * scale1 >> 16);
                                int x2Px = 66 + (x2 * scale2 >> 16);
                                int y1Px = horizonCenter - ((height1 + heights[seg1]) * scale1 >> 16);
                                int y2Px = horizonCenter - ((height2 + heights[seg2]) * scale2 >> 16);
                                graphics.setColor(color);

                                // drawEnabled gates only line parts here.
                                if (drawEnabled != 0) {
                                    graphics.drawLine(x1Px, y1Px, x2Px, y2Px);
                                }
                            }
                        } else if (shape[0] == 4) {
                            // Fill from the edge out to the screen border
                            int sides = shape[1];
                            short offset = shape[2];
                            if (mirrored != 0) {
                                // Mirroring swaps the side bits: 1 becomes 2, 2 becomes 1, and 3
                                // stays 3. Bit 1 fills to the right border (132) and bit 2 to the
                                // left border (0).
                                sides = (sides & 1) << 1 | (sides & 2) >> 1;
                            }
                            if (segZ[seg] != 0 && segZ[seg + 1] != 0) {
                                int nearScale = (focalLength << 16) / segZ[seg];
                                int farScale = (focalLength << 16) / segZ[seg + 1];
                                int nearY = horizonCenter - (heights[seg] * nearScale >> 16);
                                int farY = horizonCenter - (heights[seg + 1] * farScale >> 16);
                                graphics.setColor(color);

                                if ((sides & 1) != 0) {
                                    int nearX = 66 + ((offset + segX[seg]) * nearScale >> 16);
                                    int farX = 66 + ((offset + segX[seg + 1]) * farScale >> 16);
                                    int cornerX;
                                    int cornerY;
                                    // The corner takes the outer x of the two ends. The triangle
                                    // then covers the slanted edge and the rectangle reaches the
                                    // border without a gap.
                                    if (nearX > farX) {
                                        cornerX = nearX;
                                        cornerY = farY;
                                    } else {
                                        cornerX = farX;
                                        cornerY = nearY;
                                    }

                                    fillTriangle(farX, farY, cornerX, cornerY, nearX, nearY);
                                    fillRect(cornerX, farY, 132 - cornerX, nearY - farY);
                                }

                                if ((sides & 2) != 0) {
                                    int nearX = 66 + ((-offset + segX[seg]) * nearScale >> 16);
                                    int farX = 66 + ((-offset + segX[seg + 1]) * farScale >> 16);
                                    int cornerX;
                                    int cornerY;
                                    if (nearX < farX) {
                                        cornerX = nearX;
                                        cornerY = farY;
                                    } else {
                                        cornerX = farX;
                                        cornerY = nearY;
                                    }

                                    fillTriangle(farX, farY, cornerX, cornerY, nearX, nearY);
                                    fillRect(0, farY, cornerX - 0, nearY - farY);
                                }
                            }
                        }
                    }
                }
            }

            // Render blocks with a front and a side face
            short kind;
            if (((kind = segmentTypes[segStartIndex[seg]]) & 0xf000) == 8192) {
                int mirrorBit = kind & 0x800;
                int blockIndex = kind & 0x7ff;
                // Blocks stand blockGap outside the road edge. A set 0x800 bit negates both position
                // and width, putting the block on the other side.
                int sideX = roadHalfWidth + blockGap;
                int width = blockWidths[blockIndex];
                if (mirrorBit != 0) {
                    sideX *= -1;
                    width *= -1;
                }

                int innerX = sideX + segX[seg];
                int outerX = sideX + width + segX[seg];
                int bottom = 0 + heights[seg];
                int top = blockHeights[blockIndex] + heights[seg];
                int blockDepth;
                int fog;
                if ((blockDepth = segZ[seg]) >= fogStart) {
                    fog = ((blockDepth - fogStart) * 255) / (8000 - fogStart);
                } else {
                    fog = 0;
                }

                if (blockDepth > 500) {
                    int scale = (focalLength << 16) / blockDepth;
                    int frontLeftPx = 66 + (innerX * scale >> 16);
                    int frontRightPx = 66 + (outerX * scale >> 16);
                    int frontBottomPx = horizonCenter - (bottom * scale >> 16);
                    int frontTopPx = horizonCenter - (top * scale >> 16);
                    // The back face sits segDZ[seg] deeper, shifted sideways by segDX[seg] and up
                    // by heightDeltas[seg]. blockDepth + segDZ[seg] must not be zero.
                    int backScale = (focalLength << 16) / (blockDepth + segDZ[seg]);
                    int backX = 66 + ((innerX + segDX[seg]) * backScale >> 16);
                    int backBottomPx = horizonCenter - ((bottom + heightDeltas[seg]) * backScale >> 16);
                    int backTopPx = horizonCenter - ((top + heightDeltas[seg]) * backScale >> 16);
                    // When the front face runs left to right, the side face is drawn on its left.
                    // Otherwise the side sits to its right and the widths are taken the other way
                    // round.
                    if (frontLeftPx <= frontRightPx) {
                        // A left-hand side face is lightened toward white by blockLeftShade, a
                        // right-hand one darkened toward black by blockRightShade. Fronts are darkened by
                        // blockFrontShade.
                        int sideColor = blendColors(baseColors[blockIndex], 0xffffff, blockLeftShade);
                        if (fog != 0) {
                            sideColor = blendColors(fogColor, sideColor, fog);
                        }

                        graphics.setColor(sideColor);
                        fillTriangle(backX, backTopPx, frontLeftPx, frontTopPx, frontLeftPx, backTopPx);
                        fillTriangle(backX, backBottomPx, frontLeftPx, frontBottomPx, frontLeftPx, backBottomPx);
                        fillRect(backX, backTopPx, frontLeftPx - backX, backBottomPx - backTopPx);
                        int frontColor = blendColors(baseColors[blockIndex], 0, blockFrontShade);
                        if (fog != 0) {
                            frontColor = blendColors(fogColor, frontColor, fog);
                        }

                        graphics.setColor(frontColor);
                        fillRect(frontLeftPx, frontTopPx, frontRightPx - frontLeftPx, frontBottomPx - frontTopPx);
                    } else {
                        int sideColor = blendColors(baseColors[blockIndex], 0, blockRightShade);
                        if (fog != 0) {
                            sideColor = blendColors(fogColor, sideColor, fog);
                        }

                        graphics.setColor(sideColor);
                        fillTriangle(frontLeftPx, frontTopPx, backX, backTopPx, frontLeftPx, backTopPx);
                        fillTriangle(frontLeftPx, frontBottomPx, backX, backBottomPx, frontLeftPx, backBottomPx);
                        fillRect(frontLeftPx, backTopPx, backX - frontLeftPx + 1, backBottomPx - backTopPx);
                        int frontColor = blendColors(baseColors[blockIndex], 0, blockFrontShade);
                        if (fog != 0) {
                            frontColor = blendColors(fogColor, frontColor, fog);
                        }

                        graphics.setColor(frontColor);
                        fillRect(frontRightPx, frontTopPx, frontLeftPx - frontRightPx, frontBottomPx - frontTopPx);
                    }
                }
            } else if ((edgeFlags[seg] & 3) == 2) {
                int leftPx = edgeX1[seg];
                int rightPx = edgeX2[seg];
                int bottomPx = edgeY1[seg];
                int topPx = edgeY2[seg];
                int outerColor;
                int innerColor;
                // Even and odd segStartIndex pick different colour pairs, striping consecutive
                // segments.
                if ((segStartIndex[seg] & 1) == 0) {
                    outerColor = edgeOuterColorEven;
                    innerColor = edgeInnerColorEven;
                } else {
                    outerColor = edgeOuterColorOdd;
                    innerColor = edgeInnerColorOdd;
                }

                int fog;
                // Fog is read back from bits 8-15 of edgeFlags as stored by projectSegments.
                if ((fog = edgeFlags[seg] >> 8 & 255) != 0) {
                    outerColor = blendColors(fogColor, outerColor, fog);
                    innerColor = blendColors(fogColor, innerColor, fog);
                }

                graphics.setColor(outerColor);
                // If seg-1 also has a projected edge, the strip joins that edge to this one.
                // Otherwise it spans from the clip top at clipTop down to this edge.
                if (seg > 0 && edgeFlags[seg - 1] != 0) {
                    int prevLeftPx = edgeX1[seg - 1];
                    int prevRightPx = edgeX2[seg - 1];
                    int prevBottomPx = edgeY1[seg - 1];
                    int prevTopPx = edgeY2[seg - 1];
                    fillRect(prevLeftPx, prevTopPx, leftPx - prevLeftPx, bottomPx - prevTopPx);
                    fillRect(rightPx, prevTopPx, prevRightPx - rightPx, bottomPx - prevTopPx);
                    graphics.fillTriangle(prevLeftPx, bottomPx, leftPx, bottomPx, prevLeftPx, prevBottomPx);
                    graphics.fillTriangle(prevRightPx, bottomPx, rightPx, bottomPx, prevRightPx, prevBottomPx);
                    graphics.setColor(innerColor);
                    fillRect(leftPx, prevTopPx, rightPx - leftPx, topPx - prevTopPx);
                    graphics.fillTriangle(prevLeftPx, prevTopPx, leftPx, topPx, leftPx, prevTopPx);
                    graphics.fillTriangle(prevRightPx, prevTopPx, rightPx, topPx, rightPx, prevTopPx);
                } else {
                    fillRect(0, clipTop, leftPx, bottomPx - clipTop);
                    fillRect(rightPx, clipTop, 132 - rightPx, bottomPx - clipTop);
                    graphics.setColor(innerColor);
                    fillRect(leftPx, clipTop, rightPx - leftPx, topPx - clipTop);
                }
            } else if ((edgeFlags[seg] & 3) == 1) {
                int leftPx = edgeX1[seg];
                int rightPx = edgeX2[seg];
                int bottomPx = edgeY1[seg];
                int topPx = edgeY2[seg];
                // edgeMargin is in thousandths of the road's on-screen width. An 80-pixel road with
                // edgeMargin 250 gets a 20-pixel strip on each side.
                int margin = (rightPx - leftPx) * edgeMargin / 1000;
                // edgeHeight is the world height the top edge was projected at. Scaling the
                // on-screen height by edgeOuterHeight / edgeHeight therefore puts the outer top at
                // world height edgeOuterHeight. With bottom 100, top 60, edgeOuterHeight 300 and edgeHeight
                // 600, the raise is 20 and the outer top is at 80. edgeHeight must not be zero.
                int raise = (bottomPx - topPx) * edgeOuterHeight / edgeHeight;
                int outerLeftPx = leftPx - margin;
                int outerRightPx = rightPx + margin;
                int outerTopPx = bottomPx - raise;
                int edgeColor = edgeFrameColor;
                int fog;
                if ((fog = edgeFlags[seg] >> 8 & 255) != 0) {
                    edgeColor = blendColors(fogColor, edgeColor, fog);
                }

                graphics.setColor(edgeColor);
                fillRect(outerLeftPx, outerTopPx, leftPx - outerLeftPx, bottomPx - outerTopPx);
                fillRect(rightPx, outerTopPx, outerRightPx - rightPx, bottomPx - outerTopPx);
                fillRect(leftPx, outerTopPx, rightPx - leftPx, topPx - outerTopPx);
            }

            // Actors are drawn with no clip; the segment clip is reapplied afterwards for the
            // sprite.
            resetClip();

            // Render the objects queued on this segment
            if (columnCounts[seg] > 0) {
                // Actors are drawn only for seg 12 and below. The continue also skips the sprite
                // step, which needs seg below 12 anyway, and the next pass resets the clip.
                if (seg > 12) {
                    continue;
                }

                for (int entry = 0; entry < columnCounts[seg]; ++entry) {
                    short queued;
                    // An entry holds a kind in its low 12 bits and an array index in its top 4
                    // bits; 0 is the player. Kinds 3, 5 and 6 are compared whole, so their index
                    // bits must be 0. Entries draw in array order, later ones on top.
                    if ((queued = columnEntries[seg][entry]) == 0) {
                        player.drawPlayerAt(seg);
                    } else if ((queued & 0xfff) == 2) {
                        trafficCars[queued >> 12].drawAt(seg);
                    } else if ((queued & 0xfff) == 1) {
                        rivalCars[queued >> 12].drawAt(seg);
                    } else if (queued == 3) {
                        chaseCar.drawAt(seg);
                    } else if (queued == 5) {
                        helicopter.drawAt(seg);
                    } else if ((queued & 0xfff) == 4) {
                        roadsideObjects[queued >> 12].drawAt(seg);
                    } else if (queued == 6) {
                        roadblock.drawAt(seg);
                    }
                }
            }

            resetClip();
            intersectClip(0, clipTop, 132, segClipBottom[seg] - clipTop);

            // Render the segment's scaled sprite
            if ((kind & 0xf000) == 12288 && seg < 12) {
                // Flag used for mirroring the sprite
                int mirrorBit = kind & 0x800;
                int itemIndex = kind & 0x7ff;
                short offsetX = itemX[itemIndex];
                int sprite;
                // A set top bit in itemObjects hides the sprite. Otherwise the byte selects frame
                // row 5 + sprite.
                if (((sprite = itemObjects[itemIndex] & 0xff) & 0x80) == 0) {
                    int worldX = offsetX + segX[seg];
                    // Sprites are pushed 500 further back, so the depth test below passes whenever
                    // segZ[seg] is positive.
                    int itemDepth = segZ[seg] + 500;
                    int worldY = heights[seg] + heightOffsets[sprite];

                    if (itemDepth > 500) {
                        // Uses plain integer division here, not the 16.16 scale used elsewhere.
                        int screenX = 66 + worldX * focalLength / itemDepth;
                        int screenY = horizonCenter - worldY * focalLength / itemDepth;
                        int size;
                        int drawWidth;
                        int drawHeight;
                        int pivotX;
                        int pivotY;
                        // size is in 1/512 units of frame size. Below 512 the frame shrinks by
                        // size/512, with at least 1 pixel per side, so 256 gives half size. At 512
                        // or more it is drawn at full frame size and never enlarged.
                        if ((size = objectScales[sprite] * focalLength / itemDepth) < 512) {
                            drawWidth = prerenderedWidths[5 + sprite][0] * size >> 9;
                            drawHeight = prerenderedHeights[5 + sprite][0] * size >> 9;
                            pivotX = prerenderedPivotX[5 + sprite][0] * size >> 9;
                            pivotY = prerenderedPivotY[5 + sprite][0] * size >> 9;
                            if (drawWidth < 1) {
                                drawWidth = 1;
                            }

                            if (drawHeight < 1) {
                                drawHeight = 1;
                            }
                        } else {
                            drawWidth = prerenderedWidths[5 + sprite][0];
                            drawHeight = prerenderedHeights[5 + sprite][0];
                            pivotX = prerenderedPivotX[5 + sprite][0];
                            pivotY = prerenderedPivotY[5 + sprite][0];
                        }

                        drawTransformedRows(pixelBuffer, prerenderedPixels[5 + sprite][0], drawWidth, drawHeight,
                                prerenderedWidths[5 + sprite][0], prerenderedHeights[5 + sprite][0], screenX, screenY,
                                pivotX, pivotY, mirrorBit, segClipBottom[seg]);
                    }
                }
            }
        }

        resetClip();
    }


    // Per-frame update of the loading screens and menus; each menu state builds its images once and then
    // falls through to the state that draws it and handles its keys.
    public static final void tick() {
        int arrayIndex;
        int arrayIndex2;
        int endIndex;
        int length2;
        int charIndex;
        int navResult;
        // The frame step is fixed at 110 ms. elapsedTime grows by exactly that much per tick
        // whatever the real time was, and lastFrameTime is only recorded.
        blinkFlag = !blinkFlag;
        timeStep = 110;
        lastFrameTime = System.currentTimeMillis();
        elapsedTime += timeStep;
        frameCounter += 1;
        // menuSlideTimer is a transition countdown that stops at -1. Menus set it to 6 to run a slide,
        // draw the selection bar once it is below 1, and some screens ignore keys until it is
        // negative.
        if (menuSlideTimer >= 0) {
            menuSlideTimer--;
        }
        updateKeys();
        // Music 0 is restarted for states 5..39 except the garage states 11..16 and the result
        // states 31 and 32. Music 1 is restarted for 11..16. Neither restarts while a sound is
        // playing or a transition is running.
        if (screenState < 40 && screenState > 4 && (screenState < 11 || screenState > 16) && screenState != 31
                && screenState != 32 && !isSoundPlaying() && menuSlideTimer < 0) {
            playMusic(0, 1);
        }
        if (screenState >= 11 && screenState <= 16 && !isSoundPlaying() && menuSlideTimer < 0) {
            playMusic(1, 1);
        }
        switch (screenState) {
            case 0:
                screenState = 1;
                progressStep = 0;
                // A false result from the call with false is followed by a call with true.
                if (!saveOrLoadRecords(false)) {
                    saveOrLoadRecords(true);
                }
            case 1:
            case 2:
            case 3: {
                snapshotRequested = false;
                bonusTimer = 0;
                if (fullRepaint) {
                    setClipRect(0, 0, 132, 176);
                    graphics.setColor(0);
                    fillRect(0, 0, 132, 176);
                }
                if (screenState == 1 && (progressStep == 0 || forceRedraw)) {
                    if (frameImages[0][0] == null) {
                        loadPakImage("/SPRITE.pak", 0, 0, 1);
                    }
                    setClipRect(0, 0, 132, 176);
                    graphics.setColor(0);
                    fillRect(0, 0, 132, 176);
                    drawImage(frameImages[0][0], 66, 88, 3);
                }
                // Loading takes 19 steps, one per tick. State 3 passes false to loadSpriteGroup and
                // the other loading states pass true.
                if (progressStep < 19) {
                    if (screenState == 3) {
                        loadSpriteGroup(progressStep++, false);
                    } else {
                        loadSpriteGroup(progressStep++, true);
                    }
                    if (screenState == 2) {
                        glyphRenderer.sprite = spriteSets[0];
                        glyphRenderer.palette = 0;
                        drawBytesText(stringTable[0], 0, 65, 88, 17);
                    }
                    drawProgressBarAt(66, 164, progressStep, 19);
                }
                // In state 1 the countdown is set to 3000 once step 2 is reached, and it loses 110
                // per tick. It goes negative after 28 ticks, about 3 s, and only then can the
                // step-19 branch run, so the logo stays up even if loading finishes first. States
                // 2 and 3 never consult the countdown.
                if (screenState == 1 && progressStep == 2) {
                    logoTimer = 3000;
                } else if (screenState == 1 && logoTimer >= 0) {
                    logoTimer -= timeStep;
                } else if (progressStep == 19) {
                    int menuStart = 0;
                    if (screenState == 1) {
                        screenState = 4;
                        cursorIndex = 0;
                    } else if (screenState == 3) {
                        screenState = 7;
                        // Row 4 of the main menu is the entry that leads to state 33, so returning
                        // from that reload puts the cursor back on it.
                        menuStart = 4;
                    } else if (screenState == 2) {
                        glyphRenderer.sprite = spriteSets[1];
                        glyphRenderer.palette = 0;
                        // After a race, the result screen is chosen by playerData[2]: modes 0, 1,
                        // 2 and 3 go to 23, 25, 27 and 29.
                        if (raceWon) {
                            if (playerData[2] == 0) {
                                screenState = 23;
                            } else if (playerData[2] == 1) {
                                screenState = 25;
                            } else if (playerData[2] == 2) {
                                screenState = 27;
                            } else if (playerData[2] == 3) {
                                screenState = 29;
                            }
                            menuSlideTimer = 1;
                        } else if (!quickRace) {
                            screenState = 7;
                            pushMenuState();
                            menuDepth = 0;
                            menuStateStack[menuDepth] = screenState;
                            menuCursorStack[menuDepth] = 0;
                            screenState = 9;
                            pushMenuState();
                            for (arrayIndex = 0; arrayIndex < 12; arrayIndex++) {
                                playerData[arrayIndex] = 0;
                            }
                            sliceBlockImage(1, 1, 1);
                        } else {
                            screenState = 7;
                        }
                        raceWon = false;
                    }
                    // The images that only the loading screen used are released before the menus
                    // allocate their own.
                    clearImageSlots(0);
                    System.gc();
                    if (screenState == 7) {
                        cursorIndex = menuStart;
                        menuDepth = 0;
                        menuStateStack[menuDepth] = screenState;
                        for (arrayIndex = 0; arrayIndex < 12; arrayIndex++) {
                            playerData[arrayIndex] = 0;
                        }
                        sliceBlockImage(1, 1, 1);
                    }
                }
                break;
            }
            case 4:
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 176);
                drawBytesText(stringTable[90], 0, 66, 44, 17);
                drawOptionButtons(-1, 87);
                for (arrayIndex = 0; arrayIndex < 2; arrayIndex++) {
                    // Row 0 shows entry 86 and row 1 shows entry 85.
                    drawBytesText(stringTable[86 - arrayIndex], 0, 59, 88 + (fontHeaders[0][1] * arrayIndex), 20);
                    if (arrayIndex == cursorIndex) {
                        drawBytesText(stringTable[1], 0, 55, 88 + (fontHeaders[0][1] * arrayIndex), 24);
                    }
                }
                // inputMask & ~inputMaskPrev keeps only bits that were set this frame and not in
                // the previous one, so holding a key triggers once.
                if (((inputMask & (~inputMaskPrev)) & 513) != 0) {
                    cursorIndex = cursorIndex == 0 ? 1 : cursorIndex - 1;
                    break;
                } else if (((inputMask & (~inputMaskPrev)) & 32770) != 0) {
                    cursorIndex = cursorIndex == 1 ? 0 : cursorIndex + 1;
                    break;
                } else if (((inputMask & (~inputMaskPrev)) & 0x201010) != 0) {
                    // Row 0 gives soundVolume 1 and row 1 gives 0. soundVolume is later the 0..3 value
                    // stepped in the options screen.
                    if (cursorIndex == 0) {
                        soundVolume = 1;
                    } else {
                        soundVolume = 0;
                    }
                    glyphRenderer.sprite = spriteSets[1];
                    glyphRenderer.palette = 0;
                    screenState = 5;
                    cursorIndex = 0;
                    break;
                } else {
                    break;
                }
            case 5:
                sliceBlockImage(1, 0, 1);
                clearKeys();
                screenState = 6;
            case 6:
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 0);
                fillRect(0, 156, 132, 20);
                drawImage(frameImages[1][0], 66, 0, 17);
                drawPanel(0, 163);
                // frameCounter & 2 is on for two ticks and off for two, which is the blink rate
                // used by every marker.
                if ((frameCounter & 2) != 0) {
                    drawBytesText(stringTable[91], 1, 66, 163, 17);
                }
                // Any newly pressed key leaves the title screen.
                if ((inputMask & (~inputMaskPrev)) != 0) {
                    playMusic(4, 1);
                    screenState = 7;
                    cursorIndex = 0;
                    menuDepth = 0;
                    menuStateStack[menuDepth] = screenState;
                    for (arrayIndex = 0; arrayIndex < 12; arrayIndex++) {
                        playerData[arrayIndex] = 0;
                    }
                    clearImageSlots(1);
                    System.gc();
                    sliceBlockImage(1, 1, 1);
                }
                break;
            case 7:
                // Entries 0..6 are the plain labels and 7..13 are the same strings drawn with
                // glyph state 2. The row under the cursor shows its +7 copy.
                images = new Image[14];
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 0;
                for (arrayIndex2 = 0; arrayIndex2 < 7; arrayIndex2++) {
                    try {
                        images[arrayIndex2] = createBytesImage(stringTable[2 + arrayIndex2], 0, 20);
                    } catch (Exception ee) {
                        new StringBuffer().append("1st i=").append(arrayIndex2).append(" ").append(ee).toString();
                    }
                }
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 2;
                for (arrayIndex2 = 7; arrayIndex2 < 14; arrayIndex2++) {
                    try {
                        images[arrayIndex2] = createBytesImage(stringTable[2 + (arrayIndex2 - 7)], 0, 20);
                    } catch (Exception ee2) {
                        new StringBuffer().append("2nd i=").append(arrayIndex2).append(" ").append(ee2).toString();
                    }
                }
                clearKeys();
                screenState = 8;
                // A value of 6 starts the slide-in. The selection bar appears when menuSlideTimer drops
                // below 1.
                menuSlideTimer = 6;
                quickRace = false;
            case 8:
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 0);
                fillRect(0, 163, 132, 13);
                drawImage(frameImages[1][0], 66, 0, 17);
                drawPanel(0, 163);
                drawOptionButtons(-1, 87);
                if (menuSlideTimer < 1) {
                    drawSelectionBar(20, 52, fontHeaders[0][1] + 2, true);
                }
                for (arrayIndex2 = 0; arrayIndex2 < 7; arrayIndex2++) {
                    arrayIndex = arrayIndex2 == cursorIndex ? arrayIndex2 + 7 : arrayIndex2;
                    try {
                        drawImage(images[arrayIndex], 28 + scrollOffset(arrayIndex2),
                                52 + (fontHeaders[0][1] + 2) * arrayIndex2, 6);
                    } catch (Exception ee) {
                        new StringBuffer().append("3rd i=").append(arrayIndex).append(" ").append(ee).toString();
                    }
                }
                navResult = handleNavigation(7, 1);
                if (navResult > 0) {
                    // Rows map to states as follows: 0 quick race 40, 1 mode menu 9, 2 garage 11,
                    // 3 options 21, 4 loading 33, 5 scrolling text 37, 6 quit prompt 39.
                    switch (cursorIndex) {
                        case 0:
                            screenState = 40;
                            break;
                        case 1:
                            screenState = 9;
                            break;
                        case 2:
                            screenState = 11;
                            break;
                        case 3:
                            screenState = 21;
                            break;
                        case 4:
                            screenState = 33;
                            break;
                        case 5:
                            screenState = 37;
                            break;
                        case 6:
                            screenState = 39;
                            break;
                        default:
                            break;
                    }
                    pushMenuState();
                    break;
                }
                if (navResult == 0) {
                    // hidden key sequence; its last key either unlocks everything or adds money
                    switch (cheatStep) {
                        case 0:
                            if (((inputMask & (~inputMaskPrev)) & 0x4000) != 0) {
                                cheatStep++;
                                break;
                            }
                            if (((inputMask & (~inputMaskPrev)) & 0x10500) != 0) {
                                cheatStep = 0;
                            }
                            break;
                        case 1:
                            if (((inputMask & (~inputMaskPrev)) & 0x400) != 0) {
                                cheatStep++;
                                break;
                            }
                            if (((inputMask & (~inputMaskPrev)) & 0x14100) != 0) {
                                cheatStep = 0;
                            }
                            break;
                        case 2:
                            if (((inputMask & (~inputMaskPrev)) & 0x10000) != 0) {
                                cheatStep++;
                                break;
                            }
                            if (((inputMask & (~inputMaskPrev)) & 0x4500) != 0) {
                                cheatStep = 0;
                            }
                            break;
                        case 3:
                            if (((inputMask & (~inputMaskPrev)) & 0x100) != 0) {
                                cheatStep++;
                                break;
                            }
                            if (((inputMask & (~inputMaskPrev)) & 0x14400) != 0) {
                                cheatStep = 0;
                            }
                            break;
                        case 4:
                            // The sequence is 0x4000, 0x400, 0x10000, 0x100, then a fifth key. A
                            // fifth 0x100 sets everything to its maximum, and a fifth 0x400 adds
                            // 10000 to money. At every step only the other keys of the
                            // sequence reset progress; unrelated keys leave it as it is.
                            if (((inputMask & (~inputMaskPrev)) & 0x100) != 0) {
                                playMusic(4, 1);
                                cheatUsed = true;
                                cheatStep = 0;
                                // These values reach the top of every menu: unlockedCars 10 cars,
                                // unlockedLevels 8 tracks, unlockedModes 4 modes, and all 32 bits set in
                                // each car's unlockedParts.
                                money = 10000000;
                                unlockedCars = 10;
                                unlockedLevels = 8;
                                unlockedModes = 4;
                                for (arrayIndex2 = 0; arrayIndex2 < 10; arrayIndex2++) {
                                    unlockedParts[arrayIndex2] = -1;
                                }
                                saveProfile();
                                break;
                            }
                            if (((inputMask & (~inputMaskPrev)) & 0x400) != 0) {
                                playMusic(4, 1);
                                cheatStep = 0;
                                money += 10000;
                                saveProfile();
                                break;
                            }
                            if (((inputMask & (~inputMaskPrev)) & 0x14000) != 0) {
                                cheatStep = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 9:
                images = new Image[13];
                for (arrayIndex2 = 0; arrayIndex2 < 4; arrayIndex2++) {
                    // Modes below unlockedModes are selectable. The rest are built from a "~ " prefix and
                    // glyph state 1.
                    if (arrayIndex2 < unlockedModes) {
                        glyphRenderer.sprite = spriteSets[0];
                        glyphRenderer.palette = 0;
                    } else {
                        glyphRenderer.sprite = spriteSets[0];
                        glyphRenderer.palette = 1;
                    }
                    arrayIndex = 10 + arrayIndex2;
                    if (arrayIndex2 < unlockedModes) {
                        images[arrayIndex2] = createBytesImage(stringTable[arrayIndex], 0, 20);
                    } else {
                        images[arrayIndex2] = createTextImageSimple(new StringBuffer().append("~ ").append(new String(stringTable[arrayIndex])).toString(), 0, 20);
                    }
                }
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 2;
                for (arrayIndex2 = 4; arrayIndex2 < 8; arrayIndex2++) {
                    images[arrayIndex2] = createBytesImage(stringTable[10 + (arrayIndex2 - 4)], 0, 20);
                }
                glyphRenderer.sprite = spriteSets[1];
                glyphRenderer.palette = 0;
                for (arrayIndex2 = 8; arrayIndex2 < 12; arrayIndex2++) {
                    images[arrayIndex2] = renderTextImage(wrapText(stringTable[38 + (arrayIndex2 - 8)], 1, 120, 41), 1, 17, 1);
                }
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 0;
                // The loop above leaves arrayIndex2 at 12, so this header goes into the last slot,
                // which is drawn as images[12].
                images[arrayIndex2] = createBytesImage(stringTable[9], 0, 20);
                clearKeys();
                screenState = 10;
                menuSlideTimer = 6;
            case 10:
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 0);
                fillRect(0, 163, 132, 13);
                drawImage(frameImages[1][0], 66, 0, 17);
                drawPanel(0, 125);
                fillRect(0, 126, 132, 36);
                drawPanel(0, 163);
                drawOptionButtons(83, 87);
                drawImage(images[12], 66, 42, 17);
                if (menuSlideTimer < 1) {
                    drawSelectionBar(20, 67, fontHeaders[0][1] + 2, true);
                    drawImage(images[8 + cursorIndex], 66, 126, 17);
                }
                // A mode's newModes bit makes its marker blink until the cursor first rests on
                // that row.
                if ((newModes & 1 << cursorIndex) != 0) {
                    newModes &= ~(1 << cursorIndex);
                }
                for (arrayIndex2 = 0; arrayIndex2 < 4; arrayIndex2++) {
                    arrayIndex = arrayIndex2 == cursorIndex ? arrayIndex2 + 4 : arrayIndex2;
                    if ((newModes & 1 << arrayIndex2) != 0 && (frameCounter & 2) != 0) {
                        drawSprite.sprite = spriteSets[3];
                        drawSprite.setAnimation(14);
                        drawSprite.draw(23, 67 + (fontHeaders[0][1] + 2) * arrayIndex2);
                    }
                    // Rows for unavailable modes start 9 pixels further left to make room for
                    // their prefix.
                    drawImage(images[arrayIndex], 28 + scrollOffset(arrayIndex2) - (arrayIndex2 < unlockedModes ? 0 : 9),
                            67 + (fontHeaders[0][1] + 2) * arrayIndex2, 6);
                }
                navResult = handleNavigation(unlockedModes, 3);
                if (navResult > 0) {
                    // playerData[2] records the mode. Modes 1 and 3 draw a random track here, and
                    // mode 3 goes straight to loading.
                    switch (cursorIndex) {
                        case 0:
                            screenState = 17;
                            playerData[2] = 0;
                            break;
                        case 1:
                            screenState = 19;
                            playerData[2] = 1;
                            playerData[1] = randomRange(0, unlockedLevels);
                            break;
                        case 2:
                            screenState = 17;
                            playerData[2] = 2;
                            break;
                        case 3:
                            screenState = 41;
                            playerData[2] = 3;
                            playerData[1] = randomRange(0, unlockedLevels);
                            break;
                        default:
                            break;
                    }
                    pushMenuState();
                    break;
                }
                if (navResult < 0) {
                    popMenuState();
                }
                break;
            case 11:
                images = new Image[17];
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 0;
                for (arrayIndex2 = 0; arrayIndex2 < 10; arrayIndex2++) {
                    // Cars at or above unlockedCars show the stringTable[93] text with their
                    // carUnlockScores price. Cars 0..2 have a price of 0.
                    if (arrayIndex2 < unlockedCars) {
                        images[arrayIndex2] = createBytesImage(stringTable[94 + arrayIndex2], 0, 20);
                    } else {
                        images[arrayIndex2] = createTextImageSimple(new StringBuffer().append(new String(stringTable[93])).append(" ").append(carUnlockScores[arrayIndex2]).append(" $").toString(), 0, 20);
                    }
                }
                glyphRenderer.sprite = spriteSets[1];
                glyphRenderer.palette = 0;
                for (arrayIndex2 = 10; arrayIndex2 < 13; arrayIndex2++) {
                    // arrayIndex covers only 104..106 here.
                    arrayIndex = (104 + arrayIndex2) - 10;
                    if (arrayIndex == 107 && !metricUnits) {
                        arrayIndex++;
                    }
                    images[arrayIndex2] = createBytesImage(stringTable[arrayIndex], 1, 20);
                }
                glyphRenderer.sprite = spriteSets[2];
                glyphRenderer.palette = 0;
                images[16] = createTextImageSimple(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
                // The stored car and its first option are read only after decodeSelections has
                // run.
                decodeSelections();
                cursorIndex = playerData[0];
                optionIndex = playerData[4];
                loadUpgradeImages();
                clearKeys();
                screenState = 12;
            case 12:
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 11);
                drawImage(frameImages[1][0], 66, 11, 17);
                fillRect(0, 171, 132, 5);
                graphics.setColor(0);
                drawPanel(0, 163);
                if (cursorIndex < unlockedCars) {
                    drawOptionButtons(83, 87);
                } else {
                    drawOptionButtons(83, -1);
                }
                drawPanel(0, 5);
                drawPanel(0, 21);
                drawPanel(0, 28);
                drawPanel(0, 69);
                drawPanel(0, 112);
                drawPanel(0, 150);
                graphics.setColor(2894892);
                fillRect(0, 30, 132, 39);
                if (cursorIndex < unlockedCars) {
                    // carStats[car][0][6] is the number of colour swatches and carStats[car][33]
                    // holds their colours. Swatch i sits at y 34 + 7 * i.
                    for (arrayIndex2 = 0; arrayIndex2 < carStats[cursorIndex][0][6]; arrayIndex2++) {
                        graphics.setColor(carStats[cursorIndex][33][arrayIndex2]);
                        fillRect(97, 34 + 7 * arrayIndex2, 19, 5);
                        if (arrayIndex2 == optionIndex) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(0);
                        }
                        graphics.drawRect(97, 34 + 7 * arrayIndex2, 18, 4);
                    }
                }
                drawImage(images[cursorIndex], 16 + (cursorIndex == 3 ? 3 : 0), 13, 6);
                drawCarSprite(cursorIndex, 46, 53);
                if (cursorIndex < unlockedCars) {
                    drawSprite.sprite = spriteSets[5 + cursorIndex];
                    drawSprite.setAnimation(1);
                    drawSprite.draw(0, 14);
                }
                drawSprite.sprite = spriteSets[3];
                // The neighbour arrows wrap, so car 0 shows car 9 on the left and car 9 shows car
                // 0 on the right. Locked neighbours use drawSprite state 2.
                arrayIndex2 = cursorIndex == 0 ? 9 : cursorIndex - 1;
                // An arrow is always drawn unless that car's bit in newCars is set, and in that case
                // it blinks.
                if ((newCars & 1 << arrayIndex2) != 0 && (frameCounter & 2) != 0 || (newCars & 1 << arrayIndex2) == 0) {
                    drawSprite.palette = arrayIndex2 < unlockedCars ? 0 : 2;
                    drawSprite.setAnimation(0);
                    drawSprite.draw(7, 49);
                }
                arrayIndex = cursorIndex == 9 ? 0 : cursorIndex + 1;
                if ((newCars & 1 << arrayIndex) != 0 && (frameCounter & 2) != 0 || (newCars & 1 << arrayIndex) == 0) {
                    drawSprite.palette = arrayIndex < unlockedCars ? 0 : 2;
                    drawSprite.setAnimation(1);
                    drawSprite.draw(81, 49);
                }
                drawSprite.palette = 0;
                if (infoTexts[0] == null) {
                    fillCarInfo(cursorIndex);
                    glyphRenderer.sprite = spriteSets[1];
                    glyphRenderer.palette = 0;
                    for (arrayIndex2 = 13; arrayIndex2 < 16; arrayIndex2++) {
                        images[arrayIndex2] = createTextImageSimple(infoTexts[0 + arrayIndex2 - 13], 1, 20);
                    }
                }
                for (arrayIndex2 = 0; arrayIndex2 < 3; arrayIndex2++) {
                    drawImage(images[10 + arrayIndex2], 87, 79 + fontHeaders[1][1] * arrayIndex2, 10);
                    drawImage(images[13 + arrayIndex2], 87 + fontHeaders[0][2], 79 + fontHeaders[1][1] * arrayIndex2, 6);
                }
                drawImage(images[16], 132, 152, 24);
                if (((inputMask & (~inputMaskPrev)) & 10252) != 0) {
                    // Only an unlocked car is stored as the selection.
                    if (cursorIndex < unlockedCars) {
                        playerData[0] = cursorIndex;
                        playerData[4] = optionIndex;
                        encodeSelections();
                    }
                    if ((newCars & 1 << cursorIndex) != 0) {
                        newCars &= ~(1 << cursorIndex);
                    }
                    // The image slots listed in garageBlocks for the car being left are freed
                    // before the next car's images are loaded.
                    for (arrayIndex2 = 0; arrayIndex2 < garageBlocks[cursorIndex].length; arrayIndex2++) {
                        clearImageSlots(garageBlocks[cursorIndex][arrayIndex2]);
                    }
                    if (((inputMask & (~inputMaskPrev)) & 2052) != 0) {
                        cursorIndex = cursorIndex == 0 ? 9 : cursorIndex - 1;
                    } else {
                        cursorIndex = cursorIndex == 9 ? 0 : cursorIndex + 1;
                    }
                    playerData[0] = cursorIndex;
                    decodeSelections();
                    optionIndex = playerData[4];
                    loadUpgradeImages();
                    // Clearing infoTexts makes the stat texts rebuild on the next frame, because
                    // the draw code checks infoTexts[0] == null.
                    for (arrayIndex2 = 0; arrayIndex2 < infoTexts.length; arrayIndex2++) {
                        infoTexts[arrayIndex2] = null;
                    }
                    System.gc();
                    break;
                }
                if (((inputMask & (~inputMaskPrev)) & 513) != 0) {
                    // Colour keys do nothing on a locked car.
                    if (cursorIndex >= unlockedCars) {
                        break;
                    }
                    optionIndex = optionIndex == 0 ? carStats[cursorIndex][0][6] - 1 : optionIndex - 1;
                    playerData[4] = optionIndex;
                    sliceBlockImage(garageBlocks[cursorIndex][0], optionIndex, 1);
                    break;
                }
                if (((inputMask & (~inputMaskPrev)) & 32770) != 0) {
                    if (cursorIndex >= unlockedCars) {
                        break;
                    }
                    optionIndex = optionIndex == carStats[cursorIndex][0][6] - 1 ? 0 : optionIndex + 1;
                    playerData[4] = optionIndex;
                    sliceBlockImage(garageBlocks[cursorIndex][0], optionIndex, 1);
                    break;
                }
                if (((inputMask & (~inputMaskPrev)) & 0x201010) != 0) {
                    if (cursorIndex >= unlockedCars) {
                        break;
                    }
                    // menuStateStack[menuDepth - 1] is the state one level down the stack. Coming from
                    // the main menu (7) the garage goes straight to upgrades (15), and otherwise
                    // it goes to the race-or-tune choice (13). This needs menuDepth >= 1.
                    if (menuStateStack[menuDepth - 1] == 7) {
                        screenState = 15;
                    } else {
                        screenState = 13;
                    }
                    newCars &= ~(1 << cursorIndex);
                    encodeSelections();
                    pushMenuState();
                    playMusic(4, 1);
                    break;
                }
                if (((inputMask & (~inputMaskPrev)) & 4194304) != 0) {
                    // Backing out never leaves a locked car in playerData[0].
                    if (playerData[0] >= unlockedCars) {
                        playerData[0] = 0;
                    }
                    for (arrayIndex2 = 0; arrayIndex2 < garageBlocks[cursorIndex].length; arrayIndex2++) {
                        clearImageSlots(garageBlocks[cursorIndex][arrayIndex2]);
                    }
                    System.gc();
                    popMenuState();
                    playMusic(4, 1);
                }
                break;
            case 13:
                images = new Image[12];
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 0;
                for (arrayIndex2 = 0; arrayIndex2 < 2; arrayIndex2++) {
                    images[arrayIndex2] = createBytesImage(stringTable[109 + arrayIndex2], 0, 20);
                }
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 2;
                for (arrayIndex2 = 2; arrayIndex2 < 4; arrayIndex2++) {
                    images[arrayIndex2] = createBytesImage(stringTable[109 + (arrayIndex2 - 2)], 0, 20);
                }
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 0;
                // Car names are stringTable[94 + car].
                images[4] = createBytesImage(stringTable[94 + playerData[0]], 0, 20);
                glyphRenderer.sprite = spriteSets[1];
                glyphRenderer.palette = 0;
                for (arrayIndex2 = 5; arrayIndex2 < 8; arrayIndex2++) {
                    arrayIndex = (104 + arrayIndex2) - 5;
                    if (arrayIndex == 107 && !metricUnits) {
                        arrayIndex++;
                    }
                    images[arrayIndex2] = createBytesImage(stringTable[arrayIndex], 1, 20);
                }
                glyphRenderer.sprite = spriteSets[2];
                glyphRenderer.palette = 0;
                images[11] = createTextImageSimple(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
                clearKeys();
                screenState = 14;
            case 14:
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 11);
                drawImage(frameImages[1][0], 66, 11, 17);
                fillRect(0, 171, 132, 5);
                graphics.setColor(0);
                fillRect(0, 0, 132, 36);
                fillRect(0, 163, 132, 13);
                drawPanel(0, 163);
                drawOptionButtons(83, 87);
                drawPanel(0, 5);
                drawPanel(0, 21);
                drawPanel(0, 28);
                drawPanel(0, 69);
                drawPanel(0, 112);
                drawPanel(0, 150);
                graphics.setColor(2894892);
                fillRect(0, 30, 132, 39);
                drawCarSprite(playerData[0], 58, 50);
                drawSprite.sprite = spriteSets[5 + playerData[0]];
                drawSprite.setAnimation(1);
                drawSprite.draw(0, 14);
                drawImage(images[4], 16, 13, 6);
                drawSelectionBar(24, 119, fontHeaders[0][1] + 2, true);
                for (arrayIndex2 = 0; arrayIndex2 < 2; arrayIndex2++) {
                    arrayIndex = arrayIndex2 == cursorIndex ? arrayIndex2 + 2 : arrayIndex2;
                    drawImage(images[arrayIndex], 32, 119 + (fontHeaders[0][1] + 2) * arrayIndex2, 6);
                }
                if (infoTexts[0] == null) {
                    fillCarInfo(playerData[0]);
                    glyphRenderer.sprite = spriteSets[1];
                    glyphRenderer.palette = 0;
                    for (arrayIndex2 = 8; arrayIndex2 < 11; arrayIndex2++) {
                        images[arrayIndex2] = createTextImageSimple(infoTexts[0 + arrayIndex2 - 8], 1, 20);
                    }
                }
                for (arrayIndex2 = 0; arrayIndex2 < 3; arrayIndex2++) {
                    drawImage(images[5 + arrayIndex2], 87, 79 + fontHeaders[1][1] * arrayIndex2, 10);
                    drawImage(images[8 + arrayIndex2], 87 + fontHeaders[0][2], 79 + fontHeaders[1][1] * arrayIndex2, 6);
                }
                drawImage(images[11], 132, 152, 24);
                navResult = handleNavigation(2, 3);
                if (navResult > 0) {
                    switch (cursorIndex) {
                        case 0:
                            screenState = 15;
                            break;
                        case 1:
                            screenState = 41;
                            break;
                        default:
                            break;
                    }
                    pushMenuState();
                    break;
                }
                if (navResult < 0) {
                    popMenuState();
                }
                break;
            case 15:
                images = new Image[22];
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 2;
                for (arrayIndex2 = 0; arrayIndex2 < 8; arrayIndex2++) {
                    images[arrayIndex2] = createBytesImage(stringTable[111 + arrayIndex2], 0, 20);
                }
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 0;
                images[8] = createBytesImage(stringTable[94 + playerData[0]], 0, 20);
                glyphRenderer.sprite = spriteSets[1];
                glyphRenderer.palette = 0;
                for (arrayIndex2 = 13; arrayIndex2 < 17; arrayIndex2++) {
                    // This covers 104..107. Entry 107 is swapped for 108 while metricUnits is off.
                    arrayIndex = (104 + arrayIndex2) - 13;
                    if (arrayIndex == 107 && !metricUnits) {
                        arrayIndex++;
                    }
                    images[arrayIndex2] = createBytesImage(stringTable[arrayIndex], 1, 20);
                }
                glyphRenderer.sprite = spriteSets[2];
                glyphRenderer.palette = 0;
                images[21] = createTextImageSimple(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
                clearKeys();
                optionIndex = playerData[4];
                scrollUp = false;
                tuningRepaint = true;
                screenState = 16;
                menuSlideTimer = 6;
                fullRepaint = true;
            case 16: {
                setClipRect(0, 0, 132, 176);
                // Between full repaints, only the top strip is restored from a region of
                // frameImages[1][0].
                if (menuSlideTimer != 5 && !fullRepaint && !tuningRepaint) {
                    drawImageRegion(frameImages[1][0], 0, 69, 132, 31, 0, 0, 82, 20);
                } else {
                    graphics.setColor(0);
                    fillRect(0, 0, 132, 13);
                    drawImage(frameImages[1][0], 66, 13, 17);
                    fillRect(0, 171, 132, 5);
                }
                // The full screen is repainted only on the first slide frame (menuSlideTimer 5), on a
                // one-frame fullRepaint or forceRedraw, or after a change flagged by tuningRepaint.
                if (menuSlideTimer == 5 || fullRepaint || tuningRepaint || forceRedraw) {
                    graphics.setColor(0);
                    drawPanel(0, 163);
                    if (menuStateStack[menuDepth - 1] == 13) {
                        drawOptionButtons(83, 89);
                    } else {
                        drawOptionButtons(83, -1);
                    }
                    drawPanel(0, 14);
                    drawPanel(0, 46);
                    drawPanel(0, 53);
                    drawPanel(0, 67);
                    drawPanel(0, 77);
                    drawPanel(0, 115);
                    drawPanel(0, 150);
                    graphics.setColor(2894892);
                    fillRect(0, 16, 132, 37);
                    drawCarSprite(playerData[0], 60, 37);
                    drawSprite.sprite = spriteSets[5 + playerData[0]];
                    drawSprite.setAnimation(1);
                    drawSprite.draw(0, 6);
                    drawImage(images[8], 14, 5, 6);
                    drawSprite.sprite = spriteSets[3];
                    for (arrayIndex2 = 0; arrayIndex2 < 8; arrayIndex2++) {
                        if (arrayIndex2 == cursorIndex) {
                            drawSprite.palette = 0;
                        } else if (carStats[playerData[0]][arrayIndex2 * 4 + 1 + 0][0] != 65535) {
                            drawSprite.palette = 1;
                        } else {
                            drawSprite.palette = 2;
                        }
                        drawSprite.setAnimation(4 + arrayIndex2);
                        // Icons are spaced 17 pixels apart, starting at x 8.
                        drawSprite.draw(8 + (arrayIndex2 * 16 + arrayIndex2 * 1), 61);
                    }
                    drawImage(images[cursorIndex], 66, 71, 3);
                    drawSprite.palette = 0;
                    drawSprite.setAnimation(0);
                    // The arrows sit one glyph gap outside the centred title. For a 40-pixel title
                    // they go at 46 - gap and 86 + gap.
                    drawSprite.draw((132 - images[cursorIndex].getWidth()) / 2 - fontHeaders[0][2], 72);
                    drawSprite.setAnimation(1);
                    drawSprite.draw((132 + images[cursorIndex].getWidth()) / 2 + fontHeaders[0][2], 72);
                    // Rows 9..12 are built once per category, and building stops at the first
                    // 65535 entry, so a category can show fewer than four rows.
                    if (images[9] == null && carStats[playerData[0]][cursorIndex * 4 + 1 + 0][0] != 65535) {
                        glyphRenderer.sprite = spriteSets[1];
                        glyphRenderer.palette = 0;
                        menuOffsetX = 132;
                        int partId;
                        for (int slot = 9; slot < 13
                                && (partId = carStats[playerData[0]][cursorIndex * 4 + 1 + slot - 9][0]) != 65535; slot++) {
                            int car = playerData[0];
                            // unlockedParts[car] and newParts[car] hold one bit per part, at
                            // category * 4 + option. Eight categories of four fill the 32 bits of
                            // an int.
                            if ((unlockedParts[car] & 1 << cursorIndex * 4 + (slot - 9)) != 0) {
                                images[slot] = createBytesImage(stringTable[partId], 1, 20);
                            } else {
                                // Prices are stored in thousands, so a stored 15 is shown as
                                // 15000.
                                int price = carStats[playerData[0]][cursorIndex * 4 + 1 + slot - 9][1] * 1000;
                                images[slot] = createTextImageSimple(new StringBuffer().append(new String(stringTable[93]))
                                        .append(" ").append(price).append(" $").toString(), 1, 20);
                            }
                            int left = (132 - images[slot].getWidth()) / 2;
                            // The list's left edge is one pixel left of the narrowest centring
                            // offset among the rows, starting from 132. An offset of 0 is ignored.
                            if (menuOffsetX > left && left != 0) {
                                menuOffsetX = left - 1;
                            }
                        }
                    }
                }
                if (menuSlideTimer < 1) {
                    graphics.setColor(16095010);
                    // The highlight covers the row under optionIndex, three pixels wider than its
                    // text image.
                    fillRect(menuOffsetX, 80 + fontHeaders[1][1] * optionIndex, images[9 + optionIndex].getWidth() + 3,
                            images[9 + optionIndex].getHeight() - 1);
                }
                for (arrayIndex2 = 0; arrayIndex2 < 4 && images[9 + arrayIndex2] != null; arrayIndex2++) {
                    // A part whose newParts bit is set blinks once the slide has ended.
                    if (menuSlideTimer >= 0 || (frameCounter & 2) == 0
                            || (newParts[playerData[0]] & 1 << cursorIndex * 4 + arrayIndex2) == 0) {
                        drawImage(images[9 + arrayIndex2], menuOffsetX + scrollOffset(arrayIndex2),
                                78 + fontHeaders[1][1] * arrayIndex2, 20);
                    }
                }
                if (menuSlideTimer == 5 || fullRepaint || tuningRepaint || forceRedraw) {
                    if (infoTexts[0] == null) {
                        fillCarInfo(playerData[0]);
                        glyphRenderer.sprite = spriteSets[1];
                        glyphRenderer.palette = 0;
                        for (arrayIndex2 = 17; arrayIndex2 < 21; arrayIndex2++) {
                            images[arrayIndex2] = createTextImageSimple(infoTexts[0 + arrayIndex2 - 17], 1, 20);
                        }
                    }
                    int row = 0;
                    for (arrayIndex2 = 0; arrayIndex2 < 4; arrayIndex2++) {
                        drawImage(images[13 + arrayIndex2], 64, 115 + fontHeaders[1][1] * row, 24);
                        drawImage(images[17 + arrayIndex2], 64 + fontHeaders[0][2], 115 + fontHeaders[1][1] * row, 20);
                        row++;
                    }
                    drawImage(images[21], 132, 152, 24);
                }
                // tuningRepaint requests only one full repaint.
                tuningRepaint = false;
                // Keys are ignored until the slide countdown goes negative.
                if (menuSlideTimer >= 0) {
                    break;
                }
                // 0x381c covers the left/right bits plus 0x1010, which belong to the confirm mask.
                // Those keys therefore step to the next category here, and only 0x200000 reaches
                // the confirm branch below.
                if (((inputMask & (~inputMaskPrev)) & 0x381c) != 0) {
                    if (((inputMask & (~inputMaskPrev)) & 2052) != 0) {
                        cursorIndex = cursorIndex == 0 ? 7 : cursorIndex - 1;
                        // Categories whose first entry is 65535 are skipped. The loop ends only if
                        // this car has at least one category with a first entry other than 65535.
                        while (carStats[playerData[0]][cursorIndex * 4 + 1 + 0][0] == 65535) {
                            cursorIndex = cursorIndex == 0 ? 7 : cursorIndex - 1;
                        }
                    } else {
                        cursorIndex = cursorIndex == 7 ? 0 : cursorIndex + 1;
                        while (carStats[playerData[0]][cursorIndex * 4 + 1 + 0][0] == 65535) {
                            cursorIndex = cursorIndex == 7 ? 0 : cursorIndex + 1;
                        }
                    }
                    // Each category keeps its own chosen option in playerData[4 + category].
                    optionIndex = playerData[4 + cursorIndex];
                    menuSlideTimer = 6;
                    for (arrayIndex2 = 0; arrayIndex2 < infoTexts.length; arrayIndex2++) {
                        infoTexts[arrayIndex2] = null;
                    }
                    for (arrayIndex2 = 9; arrayIndex2 < 13; arrayIndex2++) {
                        images[arrayIndex2] = null;
                    }
                    System.gc();
                    break;
                }
                if (((inputMask & (~inputMaskPrev)) & 0x8203) != 0) {
                    int car = playerData[0];
                    upgradeSelect: {
                        if (((inputMask & (~inputMaskPrev)) & 513) != 0) {
                            // Stepping up wraps to the highest owned option when at option 0 or
                            // when the option below is not owned. The labelled break skips the
                            // plain decrement.
                            if (optionIndex <= 0 || (unlockedParts[car] & 1 << cursorIndex * 4 + optionIndex - 1) == 0) {
                                // wrap to the highest owned upgrade
                                optionIndex = 3;
                                // This ends only if an owned, present option exists among 3..0.
                                while (true) {
                                    if (carStats[playerData[0]][cursorIndex * 4 + 1 + optionIndex][0] != 65535
                                            && (unlockedParts[car] & 1 << cursorIndex * 4 + optionIndex) != 0) {
                                        break upgradeSelect;
                                    }
                                    optionIndex--;
                                }
                            }
                            optionIndex--;
                        } else {
                            if (((inputMask & (~inputMaskPrev)) & 32770) == 0) {
                                break;
                            }
                            // Stepping down moves only onto a present, owned option and otherwise
                            // wraps to 0.
                            if (optionIndex < 3 && carStats[playerData[0]][cursorIndex * 4 + 1 + optionIndex + 1][0] != 65535
                                    && (unlockedParts[car] & 1 << cursorIndex * 4 + optionIndex + 1) != 0) {
                                optionIndex++;
                            } else {
                                optionIndex = 0;
                            }
                        }
                    }
                    // Selecting a part clears its blink bit.
                    playerData[4 + cursorIndex] = optionIndex;
                    newParts[car] &= ~(1 << cursorIndex * 4 + optionIndex);
                    // Category 0 swaps the colour slot. Categories 2 and 3 load option - 1 from
                    // garageBlocks[car][3] and [2]. Rows 2, 6, 7, 8 and 9 of garageBlocks have fewer
                    // than four entries.
                    if (cursorIndex == 0) {
                        sliceBlockImage(garageBlocks[car][0], optionIndex, 1);
                    } else if (cursorIndex == 2 && optionIndex != 0) {
                        sliceBlockImage(garageBlocks[car][3], optionIndex - 1, 1);
                    } else if (cursorIndex == 3 && optionIndex != 0) {
                        sliceBlockImage(garageBlocks[car][2], optionIndex - 1, 1);
                    }
                    tuningRepaint = true;
                    for (arrayIndex2 = 0; arrayIndex2 < infoTexts.length; arrayIndex2++) {
                        infoTexts[arrayIndex2] = null;
                    }
                    System.gc();
                    break;
                }
                if (((inputMask & (~inputMaskPrev)) & 0x200000) != 0) {
                    // Starting the race is offered only when this screen was entered from the
                    // race-or-tune choice (13).
                    if (menuStateStack[menuDepth - 1] == 13) {
                        screenState = 41;
                        encodeSelections();
                        pushMenuState();
                        playMusic(4, 1);
                    }
                    break;
                }
                if (((inputMask & (~inputMaskPrev)) & 4194304) != 0) {
                    encodeSelections();
                    popMenuState();
                    playMusic(4, 1);
                }
                break;
            }
            case 17:
                images = new Image[41];
                // Tracks at or above unlockedLevels are built from a "~ " prefix and glyph state
                // 1.
                for (arrayIndex2 = 0; arrayIndex2 < 8; arrayIndex2++) {
                    if (arrayIndex2 < unlockedLevels) {
                        glyphRenderer.sprite = spriteSets[0];
                        glyphRenderer.palette = 0;
                    } else {
                        glyphRenderer.sprite = spriteSets[0];
                        glyphRenderer.palette = 1;
                    }
                    arrayIndex = 119 + arrayIndex2;
                    if (arrayIndex2 < unlockedLevels) {
                        images[arrayIndex2] = createBytesImage(stringTable[arrayIndex], 0, 20);
                    } else {
                        images[arrayIndex2] = createTextImageSimple(new StringBuffer().append("~ ").append(new String(stringTable[arrayIndex])).toString(), 0, 20);
                    }
                }
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 2;
                for (arrayIndex2 = 8; arrayIndex2 < 16; arrayIndex2++) {
                    images[arrayIndex2] = createBytesImage(stringTable[119 + (arrayIndex2 - 8)], 0, 20);
                }
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 2;
                for (arrayIndex2 = 16; arrayIndex2 < 24; arrayIndex2++) {
                    images[arrayIndex2] = createBytesImage(stringTable[127 + (arrayIndex2 - 16)], 0, 20);
                }
                glyphRenderer.sprite = spriteSets[1];
                glyphRenderer.palette = 0;
                for (arrayIndex2 = 24; arrayIndex2 < 32; arrayIndex2++) {
                    // metricUnits chooses between the description sets 135..142 and 143..150.
                    if (metricUnits) {
                        arrayIndex = 135 + (arrayIndex2 - 24);
                    } else {
                        arrayIndex = 143 + (arrayIndex2 - 24);
                    }
                    images[arrayIndex2] = createTextImageSimple(new StringBuffer().append(new String(stringTable[152])).append(" : ").append(new String(stringTable[arrayIndex])).toString(), 1, 20);
                }
                glyphRenderer.sprite = spriteSets[1];
                glyphRenderer.palette = 0;
                for (arrayIndex2 = 32; arrayIndex2 < 40; arrayIndex2++) {
                    // difficultyTable gives tracks 0..2 entry 80, tracks 3..5 entry 81, and tracks
                    // 6..7 entry 82.
                    images[arrayIndex2] = createTextImageSimple(new StringBuffer().append(new String(stringTable[151])).append(" : ").append(new String(stringTable[80 + difficultyTable[arrayIndex2 - 32]])).toString(), 1, 20);
                }
                glyphRenderer.sprite = spriteSets[2];
                glyphRenderer.palette = 0;
                images[40] = createTextImageSimple(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
                // Image slot 43 is loaded here, and later slots 43 + cursorIndex are swapped as
                // the cursor moves.
                sliceBlockImage(43, 0, 1);
                clearKeys();
                screenState = 18;
            case 18: {
                setClipRect(0, 0, 132, 176);
                // The frame around the picture is repainted only when no slide is running, on its
                // first frame, or on a fullRepaint frame.
                if (menuSlideTimer <= 0 || menuSlideTimer == 5 || fullRepaint) {
                    graphics.setColor(0);
                    fillRect(0, 0, 132, 8);
                    fillRect(0, 163, 132, 13);
                    drawImage(frameImages[1][0], 66, 13, 17);
                    drawPanel(0, 163);
                    drawOptionButtons(83, 87);
                    drawPanel(0, 9);
                    drawPanel(0, 21);
                    drawPanel(0, 142);
                    drawPanel(0, 153);
                }
                if (menuSlideTimer <= 0) {
                    drawImage(frameImages[4 + cursorIndex][0], 0, 0, 20);
                } else {
                    // slide the previous and the new track picture while the transition runs
                    setClipRect(0, 0, 132, 20);
                    int offset;
                    int upperImage;
                    int lowerImage;
                    if (scrollUp) {
                        // Integer division gives offsets of 20, 16, 13, 10, 6 and 3 as menuSlideTimer
                        // counts 6 down to 1. The clip keeps both pictures in the top 20 rows.
                        offset = menuSlideTimer * 20 / 6;
                        upperImage = 4 + (cursorIndex == 7 ? 0 : cursorIndex + 1);
                        lowerImage = 4 + cursorIndex;
                    } else {
                        offset = 20 - menuSlideTimer * 20 / 6;
                        upperImage = 4 + cursorIndex;
                        lowerImage = 4 + (cursorIndex == 0 ? 7 : cursorIndex - 1);
                    }
                    drawImage(frameImages[upperImage][0], 0, 0 + offset, 36);
                    drawImage(frameImages[lowerImage][0], 0, 0 + offset, 20);
                    setClipRect(0, 0, 132, 176);
                }
                drawImage(images[16 + cursorIndex], 128, 21, 10);
                if (menuSlideTimer <= 0 || menuSlideTimer == 5 || fullRepaint) {
                    // The last argument is true only when the track under the cursor is unlocked.
                    drawSelectionBar(3, 35, fontHeaders[0][1], cursorIndex < unlockedLevels);
                    drawImage(images[40], 132, 154, 24);
                    drawImage(images[32 + cursorIndex], 5, 141, 20);
                    drawImage(images[24 + cursorIndex], 5, 152, 20);
                    // A track's bit in newTracks makes its marker blink until the cursor rests on
                    // it.
                    if ((newTracks & 1 << cursorIndex) != 0) {
                        newTracks &= ~(1 << cursorIndex);
                    }
                    for (arrayIndex2 = 0; arrayIndex2 < 8; arrayIndex2++) {
                        arrayIndex = arrayIndex2 == cursorIndex && arrayIndex2 < unlockedLevels ? arrayIndex2 + 8 : arrayIndex2;
                        if ((newTracks & 1 << arrayIndex2) != 0 && (frameCounter & 2) != 0) {
                            drawSprite.sprite = spriteSets[3];
                            drawSprite.setAnimation(14);
                            drawSprite.draw(6, 35 + fontHeaders[0][1] * arrayIndex2);
                        }
                        drawImage(images[arrayIndex], 11 - (arrayIndex2 < unlockedLevels ? 0 : 9),
                                35 + fontHeaders[0][1] * arrayIndex2, 6);
                    }
                    if (cursorIndex < unlockedLevels) {
                        drawSprite.sprite = spriteSets[3];
                        drawSprite.setAnimation(15 + cursorIndex);
                        drawSprite.draw(128, 59);
                    }
                }
                // handleNavigation may move the cursor, so the shown track is kept first
                int previous = cursorIndex;
                navResult = handleNavigation(8, 3);
                // Locked tracks cannot be chosen. Mode 3 goes straight to loading and every other
                // mode goes to car selection.
                if (navResult > 0 && cursorIndex < unlockedLevels) {
                    playerData[1] = cursorIndex;
                    if (playerData[2] == 3) {
                        screenState = 41;
                    } else {
                        screenState = 11;
                    }
                    newTracks &= ~(1 << cursorIndex);
                    pushMenuState();
                    break;
                }
                if (navResult < 0) {
                    // previous is used because the cursor may already have moved, and the slot to
                    // free belongs to the picture still shown.
                    clearImageSlots(43 + previous);
                    System.gc();
                    popMenuState();
                    break;
                }
                if (((inputMask & (~inputMaskPrev)) & 0x8203) != 0) {
                    menuSlideTimer = 6;
                    // The old picture is freed before the new one is loaded, so only one track
                    // picture is held at a time.
                    clearImageSlots(43 + previous);
                    sliceBlockImage(43 + cursorIndex, 0, 1);
                    System.gc();
                    if (((inputMask & (~inputMaskPrev)) & 513) != 0) {
                        scrollUp = true;
                    } else {
                        scrollUp = false;
                    }
                }
                break;
            }
            case 19:
                images = new Image[7];
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 0;
                for (arrayIndex2 = 0; arrayIndex2 < 3; arrayIndex2++) {
                    images[arrayIndex2] = createTextImageSimple(new StringBuffer().append("").append(duelPrizes[arrayIndex2]).append(" $").toString(), 0, 20);
                }
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 2;
                for (arrayIndex2 = 3; arrayIndex2 < 6; arrayIndex2++) {
                    images[arrayIndex2] = createTextImageSimple(new StringBuffer().append("").append(duelPrizes[arrayIndex2 - 3]).append(" $").toString(), 0, 20);
                }
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 0;
                // The loops leave arrayIndex2 at 6, so the header lands in images[6], which is
                // drawn above the list.
                images[arrayIndex2] = createBytesImage(stringTable[34], 0, 20);
                clearKeys();
                screenState = 20;
                menuSlideTimer = 6;
            case 20:
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 0);
                fillRect(0, 163, 132, 13);
                drawImage(frameImages[1][0], 66, 0, 17);
                drawPanel(0, 163);
                drawOptionButtons(83, 87);
                if (menuSlideTimer < 1) {
                    drawSelectionBar(20, 67, fontHeaders[0][1] + 6, true);
                }
                drawImage(images[6], 66, 42, 17);
                for (arrayIndex2 = 0; arrayIndex2 < 3; arrayIndex2++) {
                    arrayIndex = arrayIndex2 == cursorIndex ? arrayIndex2 + 3 : arrayIndex2;
                    drawImage(images[arrayIndex], 28 + scrollOffset(arrayIndex2), 67 + (fontHeaders[0][1] + 6) * arrayIndex2, 6);
                }
                navResult = handleNavigation(3, 3);
                if (navResult > 0) {
                    screenState = 11;
                    // playerData[3] keeps the index of the chosen price, 0..2.
                    playerData[3] = cursorIndex;
                    pushMenuState();
                    break;
                }
                if (navResult < 0) {
                    popMenuState();
                }
                break;
            case 21:
                images = new Image[22];
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 0;
                // Strings 14..24 fill images 0..10, and their highlighted copies fill 11..21. Rows
                // use 9/10 for metricUnits, 5..8 for soundVolume and 3/4 for vibrationOn, each plus 11 when
                // selected.
                for (arrayIndex2 = 0; arrayIndex2 < 11; arrayIndex2++) {
                    images[arrayIndex2] = createBytesImage(stringTable[14 + arrayIndex2], 0, 20);
                }
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 2;
                for (arrayIndex2 = 11; arrayIndex2 < 22; arrayIndex2++) {
                    images[arrayIndex2] = createBytesImage(stringTable[14 + (arrayIndex2 - 11)], 0, 20);
                }
                clearKeys();
                screenState = 22;
            case 22:
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 0);
                fillRect(0, 163, 132, 13);
                drawImage(frameImages[1][0], 66, 0, 17);
                drawPanel(0, 163);
                drawOptionButtons(83, 87);
                drawSelectionBar(7, 62, fontHeaders[0][1] + 6, false);
                for (int row = 0; row < 3; row++) {
                    int imageIndex = row == cursorIndex ? row + 11 : row;
                    drawImage(images[imageIndex], 15, 62 + (fontHeaders[0][1] + 6) * row, 6);
                    switch (row) {
                        case 0:
                            imageIndex = (row == cursorIndex ? 20 : 9) + (metricUnits ? 0 : 1);
                            break;
                        case 1:
                            imageIndex = (row == cursorIndex ? 16 : 5) + soundVolume;
                            break;
                        case 2:
                            imageIndex = (row == cursorIndex ? 14 : 3) + (vibrationOn ? 1 : 0);
                            break;
                        default:
                            break;
                    }
                    if (row != cursorIndex) {
                        drawImage(images[imageIndex], 117, 62 + (fontHeaders[0][1] + 6) * row, 10);
                    } else {
                        // the selected value sits between two arrows
                        drawSprite.sprite = spriteSets[3];
                        drawSprite.setAnimation(1);
                        // (1 - 2 * row) + (h + 8) * row equals 1 + (h + 6) * row, so every arrow
                        // sits one pixel below its row's text.
                        drawSprite.draw(123, 62 + (1 - 2 * row) + (fontHeaders[0][1] + 8) * row);
                        drawSprite.setStep(0);
                        // drawSprite.width is read after measure(0). The value's right edge is set
                        // so that one glyph gap separates it from the right arrow at x 123.
                        int right = 117 - (drawSprite.width - fontHeaders[0][2]);
                        drawImage(images[imageIndex], right, 62 + (fontHeaders[0][1] + 6) * row, 10);
                        int left = right - (images[imageIndex].getWidth() + fontHeaders[0][2]);
                        drawSprite.setAnimation(0);
                        drawSprite.draw(left, 62 + (1 - 2 * row) + (fontHeaders[0][1] + 8) * row);
                    }
                }
                navResult = handleNavigation(3, 2);
                if (navResult < 0) {
                    popMenuState();
                    // Settings are written when the options screen is left.
                    saveOrLoadRecords(true);
                    break;
                }
                // Rows change only on a positive handleNavigation result or a newly pressed
                // left/right key. Confirm counts as a step forward.
                if (navResult <= 0 && ((inputMask & (~inputMaskPrev)) & 10252) == 0) {
                    break;
                }
                switch (cursorIndex) {
                    case 0:
                        metricUnits = !metricUnits;
                        break;
                    case 1: {
                        int previousVolume = soundVolume;
                        if (((inputMask & (~inputMaskPrev)) & 2052) != 0) {
                            // soundVolume wraps within 0..3.
                            soundVolume = soundVolume == 0 ? 3 : soundVolume - 1;
                        } else {
                            soundVolume = soundVolume == 3 ? 0 : soundVolume + 1;
                        }
                        // applyVolume runs only when the value actually changed.
                        if (previousVolume != soundVolume) {
                            applyVolume();
                        }
                        break;
                    }
                    case 2:
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            // Turning vibrationOn on gives a 500 ms vibration as feedback.
                            Display.getDisplay(cMIDlet.instance).vibrate(500);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 23:
            case 27:
            case 29:
                cursorIndex = 0;
                menuDepth = 0;
                menuStateStack[menuDepth] = screenState;
                // The total in bonusValues[23] is recomputed from zero each time this screen is
                // built.
                bonusValues[23] = 0;
                images = new Image[32];
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 0;
                images[0] = createBytesImage(stringTable[45], 0, 20);
                images[2] = createBytesImage(stringTable[48], 0, 20);
                if (screenState != 29) {
                    glyphRenderer.sprite = spriteSets[1];
                    glyphRenderer.palette = 2;
                    images[1] = createTextImage(new StringBuffer().append(new String(stringTable[46])).append(" ").append(new String(stringTable[69 + bonusValues[22]])).toString(), 1, 20, 2);
                } else {
                    glyphRenderer.sprite = spriteSets[1];
                    glyphRenderer.palette = 2;
                    images[1] = renderTextImage(stringTable[51], 1, 20, 2);
                }
                glyphRenderer.sprite = spriteSets[1];
                glyphRenderer.palette = 0;
                for (arrayIndex2 = 0; arrayIndex2 < 8; arrayIndex2++) {
                    // bonusValues[0..15] are eight (count, amount) pairs. Lines with a zero count
                    // stay null and are skipped by the cursor.
                    if (bonusValues[arrayIndex2 * 2] != 0) {
                        if (screenState == 29 && arrayIndex2 == 0) {
                            arrayIndex = 66;
                        } else if (screenState == 29 && arrayIndex2 == 5) {
                            arrayIndex = 67;
                        } else {
                            arrayIndex = 52 + arrayIndex2;
                        }
                        images[4 + (arrayIndex2 * 2)] = createTextImage(new StringBuffer().append(new String(stringTable[arrayIndex])).append(" X ").append(bonusValues[arrayIndex2 * 2]).append(" :").toString(), 1, 20, 2);
                        images[4 + (arrayIndex2 * 2) + 1] = createTextImage(new StringBuffer().append(bonusValues[(arrayIndex2 * 2) + 1]).append(" $").toString(), 1, 20, 2);
                        // Each shown amount is added to the total in bonusValues[23].
                        bonusValues[23] += bonusValues[(arrayIndex2 * 2) + 1];
                    }
                }
                for (arrayIndex2 = 8; arrayIndex2 < 13; arrayIndex2++) {
                    if (bonusValues[16 + (arrayIndex2 - 8)] != 0) {
                        if (screenState == 29 && arrayIndex2 == 12) {
                            arrayIndex = 68;
                        } else {
                            arrayIndex = 60 + (arrayIndex2 - 8);
                        }
                        images[4 + (arrayIndex2 * 2)] = createTextImage(new StringBuffer().append(new String(stringTable[arrayIndex])).append(" :").toString(), 1, 20, 2);
                        images[4 + (arrayIndex2 * 2) + 1] = createTextImage(new StringBuffer().append(bonusValues[16 + (arrayIndex2 - 8)]).append(" $").toString(), 1, 20, 2);
                        bonusValues[23] += bonusValues[16 + (arrayIndex2 - 8)];
                    }
                }
                // bonusValues[21] is shown with a minus sign and subtracted from the total.
                if (bonusValues[21] != 0) {
                    images[30] = createTextImage(new StringBuffer().append(new String(stringTable[65])).append(" :").toString(), 1, 20, 2);
                    images[31] = createTextImage(new StringBuffer().append("-").append(bonusValues[21]).append(" $").toString(), 1, 20, 2);
                    bonusValues[23] -= bonusValues[21];
                }
                glyphRenderer.sprite = spriteSets[2];
                glyphRenderer.palette = 0;
                images[3] = createTextImageSimple(new String(new StringBuffer().append(bonusValues[23]).append(" $").toString()), 2, 20);
                System.gc();
                // The cursor starts on the first line that has an image. This loop ends only if at
                // least one line is non-zero.
                while (images[4 + (cursorIndex * 2)] == null) {
                    cursorIndex = cursorIndex == 13 ? 0 : cursorIndex + 1;
                }
                // The same chosenIndex picks both image slot 52 + chosenIndex and sprite 3 +
                // chosenIndex drawn behind the car.
                chosenIndex = randomRange(0, 3);
                sliceBlockImage(1, 1, 1);
                System.gc();
                sliceBlockImage(52 + chosenIndex, 0, 1);
                System.gc();
                if (screenState != 29) {
                    loadUpgradeImages();
                    System.gc();
                } else {
                    // State 29 loads slot 112 and draws sprite set 41 instead of the player's car.
                    sliceBlockImage(112, 0, 1);
                    System.gc();
                }
                clearKeys();
                if (screenState == 23) {
                    screenState = 24;
                } else if (screenState == 27) {
                    screenState = 28;
                } else if (screenState == 29) {
                    screenState = 30;
                }
            case 24:
            case 28:
            case 30:
                setClipRect(0, 0, 132, 176);
                drawImage(frameImages[1][0], 66, -9, 17);
                try {
                    drawSprite.sprite = spriteSets[4];
                    drawSprite.setAnimation(3 + chosenIndex);
                    drawSprite.draw(66, 90);
                } catch (Exception ee) {
                }
                graphics.setColor(0);
                fillRect(0, 0, 132, 23);
                fillRect(0, 134, 132, 41);
                drawPanel(0, 163);
                drawOptionButtons(-1, 84);
                drawPanel(0, 24);
                drawPanel(0, 106);
                drawPanel(0, 133);
                drawPanel(0, 150);
                graphics.setColor(2894892);
                fillRect(0, 107, 132, 25);
                drawImage(images[0], 66, 0, 17);
                drawImage(images[1], 66, 10, 17);
                drawImage(images[2], 65, 155, 10);
                drawImage(images[3], 67, 156, 6);
                if (screenState != 30) {
                    drawCarSprite(playerData[0], 66, 112);
                } else {
                    drawSprite.sprite = spriteSets[41];
                    drawSprite.setAnimation(1);
                    drawSprite.draw(66, 112);
                }
                drawSprite.sprite = spriteSets[3];
                drawSprite.setAnimation(0);
                drawSprite.draw(7, 141);
                drawSprite.setAnimation(1);
                drawSprite.draw(125, 141);
                drawImage(images[4 + cursorIndex * 2], 8, 140, 6);
                drawImage(images[4 + cursorIndex * 2 + 1], 118, 140, 10);
                if (((inputMask & (~inputMaskPrev)) & 2052) != 0) {
                    cursorIndex = cursorIndex == 0 ? 13 : cursorIndex - 1;
                    while (images[4 + cursorIndex * 2] == null) {
                        cursorIndex = cursorIndex == 0 ? 13 : cursorIndex - 1;
                    }
                    break;
                }
                if (((inputMask & (~inputMaskPrev)) & 0x2008) != 0) {
                    cursorIndex = cursorIndex == 13 ? 0 : cursorIndex + 1;
                    while (images[4 + cursorIndex * 2] == null) {
                        cursorIndex = cursorIndex == 13 ? 0 : cursorIndex + 1;
                    }
                    break;
                }
                if (((inputMask & (~inputMaskPrev)) & 0x201010) != 0) {
                    // Any non-zero count in bonusValues[24..27] leads to the extra screen 31.
                    // Otherwise the menus are rebuilt directly.
                    if (bonusValues[24] == 0 && bonusValues[26] == 0 && bonusValues[27] == 0 && bonusValues[25] == 0) {
                        drawSprite.data = null;
                        drawSprite.sprite = null;
                        // These frees match the slots loaded for this screen: 55 + 2 * car, the
                        // picture 52 + chosenIndex, and 112.
                        clearImageSlots((playerData[0] * 2) + 55);
                        clearImageSlots(52 + chosenIndex);
                        clearImageSlots(112);
                        screenState = 7;
                        pushMenuState();
                        menuDepth = 0;
                        menuStateStack[menuDepth] = screenState;
                        menuCursorStack[menuDepth] = 0;
                        // Mode 0 outside a quick race returns to the mode menu, with the main menu
                        // below it.
                        if (playerData[2] == 0 && !quickRace) {
                            screenState = 9;
                            pushMenuState();
                        }
                    } else {
                        screenState = 31;
                        pushMenuState();
                        menuDepth = 0;
                        menuStateStack[menuDepth] = screenState;
                        menuCursorStack[menuDepth] = 0;
                    }
                }
                break;
            case 25:
                cursorIndex = 0;
                menuDepth = 0;
                menuStateStack[menuDepth] = screenState;
                images = new Image[5];
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 0;
                images[0] = createBytesImage(stringTable[45], 0, 20);
                images[2] = createBytesImage(stringTable[49], 0, 20);
                images[4] = createBytesImage(stringTable[50], 0, 20);
                glyphRenderer.sprite = spriteSets[1];
                glyphRenderer.palette = 2;
                images[1] = createTextImageSimple(new StringBuffer().append(new String(stringTable[46])).append(" ").append(new String(stringTable[69 + bonusValues[22]])).toString(), 1, 20);
                glyphRenderer.sprite = spriteSets[2];
                glyphRenderer.palette = 0;
                // Unlike 23/27/29, this screen shows bonusValues[23] as stored and does not sum
                // it.
                images[3] = createTextImageSimple(new String(new StringBuffer().append(bonusValues[23]).append(" $").toString()), 2, 20);
                chosenIndex = randomRange(0, 3);
                sliceBlockImage(1, 1, 1);
                System.gc();
                sliceBlockImage(52 + chosenIndex, 0, 1);
                System.gc();
                loadUpgradeImages();
                System.gc();
                clearKeys();
                screenState = 26;
            case 26:
                setClipRect(0, 0, 132, 176);
                drawImage(frameImages[1][0], 66, -9, 17);
                try {
                    drawSprite.sprite = spriteSets[4];
                    drawSprite.setAnimation(3 + chosenIndex);
                    drawSprite.draw(66, 90);
                } catch (Exception ee3) {
                }
                graphics.setColor(0);
                fillRect(0, 0, 132, 23);
                fillRect(0, 134, 132, 41);
                drawPanel(0, 163);
                drawOptionButtons(-1, 84);
                drawPanel(0, 24);
                drawPanel(0, 106);
                drawPanel(0, 133);
                drawPanel(0, 150);
                graphics.setColor(2894892);
                fillRect(0, 107, 132, 25);
                drawImage(images[0], 66, 0, 17);
                drawImage(images[1], 66, 10, 17);
                drawImage(images[2], 65, 155, 10);
                drawImage(images[3], 67, 156, 6);
                drawImage(images[4], 66, 134, 17);
                drawCarSprite(playerData[0], 66, 112);
                if (((inputMask & (~inputMaskPrev)) & 0x201010) != 0) {
                    if (bonusValues[24] == 0 && bonusValues[26] == 0 && bonusValues[27] == 0 && bonusValues[25] == 0) {
                        drawSprite.data = null;
                        drawSprite.sprite = null;
                        clearImageSlots((playerData[0] * 2) + 55);
                        clearImageSlots(52 + chosenIndex);
                        screenState = 7;
                        pushMenuState();
                        menuDepth = 0;
                        menuStateStack[menuDepth] = screenState;
                        menuCursorStack[menuDepth] = 0;
                        if (playerData[2] != 0 || quickRace) {
                            break;
                        } else {
                            screenState = 9;
                            pushMenuState();
                            break;
                        }
                    } else {
                        screenState = 31;
                        pushMenuState();
                        menuDepth = 0;
                        menuStateStack[menuDepth] = screenState;
                        menuCursorStack[menuDepth] = 0;
                        break;
                    }
                } else {
                    break;
                }
            case 31:
                images = new Image[7];
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 0;
                images[0] = createBytesImage(stringTable[45], 0, 20);
                images[1] = createBytesImage(stringTable[47], 0, 20);
                glyphRenderer.sprite = spriteSets[2];
                glyphRenderer.palette = 0;
                images[2] = createTextImageSimple(new String(new StringBuffer().append(money).append(" $").toString()), 2, 20);
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 2;
                for (arrayIndex2 = 0; arrayIndex2 < 4; arrayIndex2++) {
                    int unlockCount = bonusValues[24 + arrayIndex2];
                    if (unlockCount != 0) {
                        String displayText = new StringBuffer().append("").append(unlockCount).append(" ").toString();
                        // Counts above 1 use strings 76 + i, and a count of exactly 1 uses 72 + i.
                        if (unlockCount > 1) {
                            displayText = new StringBuffer().append(displayText).append(new String(stringTable[76 + arrayIndex2])).toString();
                        } else {
                            displayText = new StringBuffer().append(displayText).append(new String(stringTable[72 + arrayIndex2])).toString();
                        }
                        images[3 + arrayIndex2] = createTextImageSimple(displayText, 0, 20);
                    }
                }
                playMusic(2, 1);
                clearKeys();
                screenState = 32;
            case 32:
                setClipRect(0, 0, 132, 176);
                drawImage(frameImages[1][0], 66, -9, 17);
                try {
                    drawSprite.sprite = spriteSets[4];
                    drawSprite.setAnimation(3 + chosenIndex);
                    drawSprite.draw(66, 90);
                } catch (Exception ee4) {
                }
                graphics.setColor(0);
                fillRect(0, 0, 132, 23);
                fillRect(0, 134, 132, 41);
                drawPanel(0, 163);
                drawOptionButtons(-1, 84);
                drawPanel(0, 24);
                drawPanel(0, 107);
                drawPanel(0, 149);
                graphics.setColor(2894892);
                fillRect(0, 109, 132, 39);
                drawImage(images[0], 66, 0, 17);
                if ((frameCounter & 2) != 0) {
                    // Only the non-null entries are drawn, one row after another, so a missing
                    // entry leaves no gap.
                    arrayIndex2 = 0;
                    for (arrayIndex = 0; arrayIndex < 4; arrayIndex++) {
                        if (images[3 + arrayIndex] != null) {
                            drawImage(images[3 + arrayIndex], 66, 113 + (fontHeaders[0][1] * arrayIndex2), 3);
                            arrayIndex2++;
                        }
                    }
                }
                drawImage(images[1], 65, 155, 10);
                drawImage(images[2], 67, 156, 6);
                if (((inputMask & (~inputMaskPrev)) & 0x201010) != 0) {
                    playMusic(4, 1);
                    drawSprite.data = null;
                    drawSprite.sprite = null;
                    clearImageSlots((playerData[0] * 2) + 55);
                    clearImageSlots(52 + chosenIndex);
                    clearImageSlots(112);
                    screenState = 7;
                    pushMenuState();
                    menuDepth = 0;
                    menuStateStack[menuDepth] = screenState;
                    menuCursorStack[menuDepth] = 0;
                    if (playerData[2] != 0 || quickRace) {
                        break;
                    } else {
                        screenState = 9;
                        pushMenuState();
                        break;
                    }
                } else {
                    break;
                }
            case 33:
                // graphics is pointed at the off-screen buffer so that the shared draw helpers
                // render into it. backGraphics keeps the screen's Graphics until it is restored.
                backGraphics = graphics;
                if (backBuffer == null) {
                    backBuffer = Image.createImage(132, 176);
                }
                if (backBuffer != null) {
                    graphics = backBuffer.getGraphics();
                    graphics.setClip(0, 0, 132, 176);
                    graphics.setColor(0);
                    fillRect(0, 0, 132, 176);
                }
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 0;
                drawBytesText(stringTable[0], 0, 65, 88, 17);
                drawProgressBarAt(66, 164, 0, 14);
                releaseSprites(false);
                progressStep = 0;
                screenState = 34;
                // The screen Graphics must be restored before the buffer is shown.
                graphics = backGraphics;
                if (backBuffer != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 132, 176);
                    // Anchor 3 is HCENTER | VCENTER, so the 132 x 176 buffer is centred at (66,
                    // 88) and covers the screen exactly.
                    graphics.drawImage(backBuffer, 66, 88, 3);
                }
                break;
            case 34:
                if (fullRepaint) {
                    if (backBuffer != null) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 132, 176);
                        graphics.drawImage(backBuffer, 66, 88, 3);
                    }
                    drawProgressBarAt(66, 164, progressStep, 14);
                }
                // Loading takes 14 steps. The buffer is dropped once the last step is done.
                loadStep(progressStep);
                progressStep++;
                if (progressStep == 14) {
                    clearKeys();
                    screenState = 36;
                    // A value of 2 becomes 1 at the start of the next tick, which triggers the
                    // full repaint of the page.
                    menuSlideTimer = 2;
                    primaryDrawer.sprite = spriteSets[17];
                    primaryDrawer.setAnimation(32);
                    secondaryDrawer.finished = true;
                    cursorIndex = 0;
                    backGraphics = null;
                    backBuffer = null;
                }
                drawProgressBarAt(66, 164, progressStep, 14);
                break;
            case 35:
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 176);
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 0;
                drawBytesText(stringTable[0], 0, 65, 88, 17);
                unloadSprites();
                progressStep = 0;
                // State 3 reloads with loadSpriteGroup(..., false) and then returns to the main menu
                // with cursor 4.
                screenState = 3;
                break;
            case 36:
                setClipRect(0, 0, 132, 176);
                if (menuSlideTimer == 1 || fullRepaint || forceRedraw) {
                    graphics.setColor(0);
                    fillRect(0, 0, 132, 0);
                    fillRect(0, 163, 132, 13);
                    drawImage(frameImages[1][0], 66, 0, 17);
                    drawPanel(0, 163);
                    drawOptionButtons(83, -1);
                    drawPanel(0, 100);
                    drawPanel(0, 143);
                    glyphRenderer.sprite = spriteSets[1];
                    glyphRenderer.palette = 0;
                    drawBytesText(wrapText(stringTable[25 + cursorIndex], 1, 110, 132), 1, 66, 67, 3);
                }
                setClipRect(0, 102, 132, 40);
                graphics.setColor(6579300);
                fillRect(0, 102, 132, 40);
                if (!primaryDrawer.finished) {
                    primaryDrawer.draw(66, 117);
                }
                if (!secondaryDrawer.finished) {
                    secondaryDrawer.draw(66, 117);
                }
                if (menuSlideTimer == 1 || fullRepaint || forceRedraw) {
                    setClipRect(0, 0, 132, 176);
                    drawSprite.sprite = spriteSets[3];
                    if (cursorIndex != 0) {
                        drawSprite.setAnimation(0);
                        drawSprite.draw(11, 69);
                    }
                    if (cursorIndex != 8) {
                        drawSprite.setAnimation(1);
                        drawSprite.draw(121, 69);
                    }
                }
                if (((inputMask & (~inputMaskPrev)) & 10252) != 0) {
                    menuSlideTimer = 2;
                    if (((inputMask & (~inputMaskPrev)) & 2052) != 0) {
                        // Pages are clamped to 0..8 instead of wrapping, and the arrows are hidden
                        // at the ends.
                        cursorIndex = cursorIndex == 0 ? 0 : cursorIndex - 1;
                    } else {
                        cursorIndex = cursorIndex == 8 ? 8 : cursorIndex + 1;
                    }
                    // Pages 0, 4, 6 and 8 set secondaryDrawer.finished, which the drawing code above
                    // checks to skip it.
                    switch (cursorIndex) {
                        case 0:
                            primaryDrawer.sprite = spriteSets[17];
                            primaryDrawer.setAnimation(32);
                            secondaryDrawer.finished = true;
                            break;
                        case 1:
                            primaryDrawer.sprite = spriteSets[17];
                            primaryDrawer.setAnimation(33);
                            secondaryDrawer.sprite = spriteSets[16];
                            secondaryDrawer.setAnimation(6);
                            break;
                        case 2:
                            primaryDrawer.sprite = spriteSets[17];
                            primaryDrawer.setAnimation(34);
                            secondaryDrawer.sprite = spriteSets[15];
                            secondaryDrawer.setAnimation(24);
                            break;
                        case 3:
                            primaryDrawer.sprite = spriteSets[17];
                            primaryDrawer.setAnimation(35);
                            secondaryDrawer.sprite = spriteSets[15];
                            secondaryDrawer.setAnimation(23);
                            break;
                        case 4:
                            primaryDrawer.sprite = spriteSets[30];
                            primaryDrawer.setAnimation(5);
                            secondaryDrawer.finished = true;
                            break;
                        case 5:
                            primaryDrawer.sprite = spriteSets[31];
                            primaryDrawer.setAnimation(39);
                            secondaryDrawer.sprite = spriteSets[31];
                            secondaryDrawer.setAnimation(40);
                            break;
                        case 6:
                            primaryDrawer.sprite = spriteSets[31];
                            primaryDrawer.setAnimation(41);
                            secondaryDrawer.finished = true;
                            break;
                        case 7:
                            primaryDrawer.sprite = spriteSets[31];
                            primaryDrawer.setAnimation(42);
                            secondaryDrawer.sprite = spriteSets[31];
                            secondaryDrawer.setAnimation(43);
                            break;
                        case 8:
                            primaryDrawer.sprite = spriteSets[15];
                            primaryDrawer.setAnimation(25);
                            secondaryDrawer.finished = true;
                            break;
                        default:
                            break;
                    }
                } else if (((inputMask & (~inputMaskPrev)) & 4194304) != 0) {
                    screenState = 35;
                    playMusic(4, 1);
                    break;
                }
                break;
            case 37: {
                clearText();
                System.gc();
                // Text table 1 replaces the usual table while this screen is open, and table 0 is
                // loaded back on exit.
                stringTable = loadText(1);
                int stringIndex = 0;
                // There is one row per line height needed to fill the 112-pixel window, plus one.
                // With a line height of 10 that makes 12 rows.
                images = new Image[112 / fontHeaders[1][1] + 1];
                pickupIds = new int[images.length];
                progressStep = 0;
                glyphRenderer.sprite = spriteSets[1];
                glyphRenderer.palette = 0;
                String[] entryTexts = new String[96];
                for (arrayIndex2 = 0; arrayIndex2 < 96; arrayIndex2++) {
                    try {
                        if (arrayIndex2 == 1) {
                            // Entry 1 gets the application version appended from the
                            // MIDlet-Version property.
                            entryTexts[arrayIndex2] = new StringBuffer().append(new String(stringTable[stringIndex + arrayIndex2])).append(" ").append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString();
                        } else if (stringTable[stringIndex + arrayIndex2][0] != 10) {
                            entryTexts[arrayIndex2] = new String(wrapText(stringTable[stringIndex + arrayIndex2], 1, 125, 176));
                        } else {
                            entryTexts[arrayIndex2] = null;
                        }
                    } catch (Exception ee5) {
                    }
                }
                // count the lines of all texts, an empty entry counting as one line
                length2 = 0;
                for (arrayIndex2 = 0; arrayIndex2 < entryTexts.length; arrayIndex2++) {
                    arrayIndex = 1;
                    if (entryTexts[arrayIndex2] != null) {
                        endIndex = entryTexts[arrayIndex2].length();
                        for (charIndex = 0; charIndex < endIndex; charIndex++) {
                            if ((byte) entryTexts[arrayIndex2].charAt(charIndex) == 10) {
                                arrayIndex++;
                            }
                        }
                    }
                    length2 += arrayIndex;
                }
                infoTexts = new String[length2];
                length2 = 0;
                for (arrayIndex2 = 0; arrayIndex2 < entryTexts.length; arrayIndex2++) {
                    if (entryTexts[arrayIndex2] == null) {
                        infoTexts[length2] = null;
                        length2++;
                    } else {
                        // A text ending in a newline was counted with one more line than this
                        // split stores. The unused slots stay null at the end of infoTexts and
                        // scroll as blank lines.
                        for (charIndex = 0; (endIndex = entryTexts[arrayIndex2].indexOf(10, charIndex)) != -1; charIndex = endIndex + 1) {
                            infoTexts[length2] = entryTexts[arrayIndex2].substring(charIndex, endIndex);
                            length2++;
                        }
                        if (charIndex < entryTexts[arrayIndex2].length()) {
                            endIndex = entryTexts[arrayIndex2].length();
                            infoTexts[length2] = entryTexts[arrayIndex2].substring(charIndex, endIndex);
                            length2++;
                        }
                    }
                }
                for (arrayIndex2 = 0; arrayIndex2 < entryTexts.length; arrayIndex2++) {
                    entryTexts[arrayIndex2] = null;
                }
                System.gc();
                for (arrayIndex2 = 0; arrayIndex2 < images.length; arrayIndex2++) {
                    if (arrayIndex2 == 0) {
                        // pickupIds holds each row's y position. The first row starts at 150, the
                        // bottom edge of the clip window from 38 to 150.
                        pickupIds[arrayIndex2] = 150;
                    } else if (images[arrayIndex2 - 1] != null) {
                        pickupIds[arrayIndex2] = pickupIds[arrayIndex2 - 1] + (images[arrayIndex2 - 1].getHeight() + 1);
                    } else {
                        pickupIds[arrayIndex2] = pickupIds[arrayIndex2 - 1] + (fontHeaders[1][1] + 1);
                    }
                    if (infoTexts[progressStep] != null) {
                        images[arrayIndex2] = createTextImage(infoTexts[progressStep], 1, 17, 1);
                    } else {
                        images[arrayIndex2] = null;
                    }
                    progressStep++;
                }
                clearKeys();
                screenState = 38;
            }
            case 38:
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 0);
                fillRect(0, 163, 132, 13);
                drawImage(frameImages[1][0], 66, 0, 17);
                drawPanel(0, 163);
                drawOptionButtons(97, -1);
                glyphRenderer.sprite = spriteSets[1];
                glyphRenderer.palette = 0;
                setClipRect(0, 38, 132, 112);
                // scroll the lines upwards; a line leaving the top is reused below the last one
                for (arrayIndex2 = 0; arrayIndex2 < images.length; arrayIndex2++) {
                    if (images[arrayIndex2] != null) {
                        drawImage(images[arrayIndex2], 66, pickupIds[arrayIndex2], 17);
                    }
                    pickupIds[arrayIndex2]--;
                    if (images[arrayIndex2] != null) {
                        length2 = pickupIds[arrayIndex2] + (images[arrayIndex2].getHeight() + 1);
                    } else {
                        length2 = pickupIds[arrayIndex2] + (fontHeaders[1][1] + 1);
                    }
                    // A row whose bottom has passed y 38 is placed under the row before it in ring
                    // order and takes the next text.
                    if (length2 < 38) {
                        arrayIndex = arrayIndex2 == 0 ? images.length - 1 : arrayIndex2 - 1;
                        if (images[arrayIndex] != null) {
                            pickupIds[arrayIndex2] = pickupIds[arrayIndex] + (images[arrayIndex].getHeight() + 1);
                        } else {
                            pickupIds[arrayIndex2] = pickupIds[arrayIndex] + (fontHeaders[1][1] + 1);
                        }
                        if (infoTexts[progressStep] != null) {
                            images[arrayIndex2] = createTextImage(infoTexts[progressStep], 1, 17, 1);
                        } else {
                            images[arrayIndex2] = null;
                        }
                        // The text index wraps, so the scrolling repeats.
                        progressStep = progressStep == infoTexts.length - 1 ? 0 : progressStep + 1;
                    }
                }
                if (((inputMask & (~inputMaskPrev)) & 4194304) != 0) {
                    clearText();
                    stringTable = loadText(0);
                    pickupIds = null;
                    popMenuState();
                    playMusic(4, 1);
                    break;
                }
                break;
            case 39:
                if (fullRepaint) {
                    cursorIndex = 0;
                }
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 176);
                drawImage(frameImages[1][0], 66, 0, 17);
                drawPanel(0, 163);
                drawOptionButtons(83, 87);
                drawBytesText(stringTable[92], 0, 66, 44, 17);
                drawSelectionBar(51, 81, fontHeaders[0][1] + 2, true);
                for (arrayIndex2 = 0; arrayIndex2 < 2; arrayIndex2++) {
                    if (arrayIndex2 == cursorIndex) {
                        glyphRenderer.sprite = spriteSets[0];
                        glyphRenderer.palette = 2;
                    } else {
                        glyphRenderer.sprite = spriteSets[0];
                        glyphRenderer.palette = 0;
                    }
                    drawBytesText(stringTable[85 + arrayIndex2], 0, 59, 81 + ((fontHeaders[0][1] + 2) * arrayIndex2), 6);
                }
                navResult = handleNavigation(2, 3);
                if (navResult > 0) {
                    if (cursorIndex == 1) {
                        // Only this quit choice sets screenState to -1, and no case of this switch
                        // handles that value.
                        screenState = -1;
                        break;
                    } else {
                        popMenuState();
                        break;
                    }
                } else if (navResult < 0) {
                    popMenuState();
                    break;
                }
                break;
            case 40:
                // quickRace is set for a quick race, so that after the race the mode menu is not
                // pushed again.
                quickRace = true;
                playerData[2] = 0;
                playerData[0] = randomRange(0, unlockedCars);
                playerData[1] = randomRange(0, unlockedLevels);
                decodeSelections();
                screenState = 41;
            case 41: {
                if (backBuffer == null) {
                    backBuffer = Image.createImage(132, 176);
                }
                if (backBuffer != null) {
                    backGraphics = backBuffer.getGraphics();
                    backGraphics.setClip(0, 0, 132, 176);
                    backGraphics.setColor(0);
                    fillClippedRect(backGraphics, 0, 0, 132, 176);
                }
                // The same random index picks image slot 52 + i, sprite i and caption 42 + i.
                int arrayIndex3 = randomRange(0, 3);
                sliceBlockImage(52 + arrayIndex3, 0, 1);
                for (arrayIndex2 = 0; arrayIndex2 < 96; arrayIndex2++) {
                    arrayIndex = 36 + arrayIndex2;
                    // 96 lines from y 36 to 131 blend with factor i * 255 / 96, which runs from 0
                    // to 252.
                    backGraphics.setColor(blendColors(204940, 0, arrayIndex2 * 255 / 96));
                    backGraphics.drawLine(0, arrayIndex, 132, arrayIndex);
                }
                drawPanel(backGraphics, 0, 34);
                drawPanel(backGraphics, 0, 133);
                try {
                    drawSprite.sprite = spriteSets[4];
                    drawSprite.setAnimation(0 + arrayIndex3);
                    drawSprite.draw(backGraphics, 152, 104);
                } catch (Exception ee6) {
                }
                glyphRenderer.sprite = spriteSets[1];
                glyphRenderer.palette = 1;
                drawTextToGraphics(backGraphics, stringTable[42 + arrayIndex3], 1, 66, 120, 17, 0);
                // Mode 0 shows one of the tips 35..38 at random, and modes 1, 2 and 3 show 39, 40
                // and 41.
                if (playerData[2] == 0) {
                    arrayIndex3 = 35 + randomRange(0, 4);
                } else if (playerData[2] == 1) {
                    arrayIndex3 = 39;
                } else if (playerData[2] == 2) {
                    arrayIndex3 = 40;
                } else if (playerData[2] == 3) {
                    arrayIndex3 = 41;
                }
                byte[] tipText = wrapText(stringTable[arrayIndex3], 1, 94, 62);
                glyphRenderer.sprite = spriteSets[1];
                glyphRenderer.palette = 0;
                drawTextToGraphics(backGraphics, tipText, 1, 47, 71, 3, 1);
                drawProgressBar(backGraphics, 66, 116, 0, 24);
                playMusic(0, 1);
                saveOrLoadRecords(true);
                releaseSprites(true);
                progressStep = 0;
                screenState = 42;
                if (backBuffer != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 132, 176);
                    graphics.drawImage(backBuffer, 66, 88, 3);
                }
                break;
            }
            case 42:
                if ((fullRepaint || forceRedraw) && backBuffer != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 132, 176);
                    graphics.drawImage(backBuffer, 66, 88, 3);
                }
                drawProgressBarAt(66, 116, progressStep, 24);
                // Progress is also drawn into the buffer, so a later full repaint from the buffer
                // shows the current step.
                drawProgressBar(backGraphics, 66, 116, progressStep, 24);
                // Loading continues while runLoadingStage returns true. Before the race starts, every
                // bonusValues entry is zeroed so the results begin from 0.
                if (!runLoadingStage(progressStep++)) {
                    screenState = 45;
                    glyphRenderer.sprite = spriteSets[0];
                    glyphRenderer.palette = 0;
                    for (arrayIndex2 = 0; arrayIndex2 < bonusValues.length; arrayIndex2++) {
                        bonusValues[arrayIndex2] = 0;
                    }
                    clearKeys();
                    backGraphics = null;
                    backBuffer = null;
                }
                break;
            case 43:
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 176);
                glyphRenderer.sprite = spriteSets[0];
                glyphRenderer.palette = 0;
                drawBytesText(stringTable[0], 0, 66, 88, 17);
                releaseResources();
                drawProgressBarAt(66, 164, 0, 19);
                progressStep = 0;
                screenState = 2;
                break;
            case 44:
            case 45:
            case 46:
            case 47:
                updateFrame();
                break;
            default:
                break;
        }
        // fullRepaint requests a full repaint for one frame in every state except 44, 45 and 47.
        if (screenState != 44 && screenState != 47 && screenState != 45) {
            fullRepaint = false;
        }
        // forceRedraw lasts for one tick only.
        forceRedraw = false;
    }


    // Moves the spawn cursor up to the segment ahead of the player and activates the objects placed on the way
    public static final void spawnObjects() {
        int id;
        short segType;
        // Advances while the cursor is at or behind segment segStartIndex[0] by less than half the
        // map, or more than half the map ahead of it, which means it has wrapped. With segmentCount
        // 200 and the player at 150, a cursor at 100 advances, and it stops at 151. With the
        // player at 10, a cursor at 190 advances through 0. A gap of exactly segmentCount / 2 behind
        // the player does not advance.
        while (segStartIndex[0] >= spawnCursor && segStartIndex[0] - spawnCursor < segmentCount / 2
                || spawnCursor - segStartIndex[0] > segmentCount / 2) {
            // currentLap goes up once each time the cursor passes segment 0, as long as it is at
            // most totalLaps, so it can end at totalLaps + 1. Each such pass also
            // restarts lapBannerTimer at 3000.
            if (spawnCursor == 0 && currentLap <= totalLaps) {
                currentLap++;
                lapBannerTimer = 3000;
            }
            segType = segmentTypes[spawnCursor];
            // The segment type is the top four bits. The mask is applied after the short is
            // widened, so even a negative short gives 0..15. On the lap where currentLap equals
            // totalLaps, type 6 entries in the last 50 segments spawn nothing.
            if (((segType & 61440) >> 12) == 6 && (currentLap != totalLaps || spawnCursor + 50 < segmentCount)) {
                int sourceSegment = spawnCursor;
                // The low 11 bits give an id of 0..2047. itemObjects is masked with 0xff so it is
                // read as 0..255 and indexes objectSlotDetails without going negative.
                id = segType & 2047;
                short objectX = itemX[id];
                int objectId = itemObjects[id] & 0xff;
                // objects of kind 1 and 4 are skipped at random, less often as currentLap grows
                if ((objectSlotDetails[objectId][2] == 4 || objectSlotDetails[objectId][2] == 1) && currentLap != totalLaps
                        && randomRange(0, 5) >= currentLap) {
                    spawnCursor++;
                    if (spawnCursor == segmentCount) {
                        spawnCursor = 0;
                    }
                    continue;
                }
                // Only the first inactive actor is reused. If all roadside objects are active, the object on
                // this segment is dropped and the cursor moves on anyway.
                for (int i = 0; i < roadsideObjects.length; i++) {
                    if (!roadsideObjects[i].active) {
                        roadsideObjects[i].active = true;
                        roadsideObjects[i].timer = 0;
                        roadsideObjects[i].flightTime = 0;
                        // Objects are placed 20 segments ahead of the segment they were read from,
                        // wrapping at segmentCount. With segmentCount 80, segment 70 places its object at
                        // 10.
                        roadsideObjects[i].segment = sourceSegment + 20;
                        if (roadsideObjects[i].segment >= segmentCount) {
                            roadsideObjects[i].segment -= segmentCount;
                        }
                        roadsideObjects[i].sideOfPlayer = 0;
                        roadsideObjects[i].x = objectX;
                        roadsideObjects[i].setFrameSlot(objectId + 5);
                        roadsideObjects[i].objectKind = objectSlotDetails[objectId][2];
                        roadsideObjects[i].originSegment = sourceSegment;
                        break;
                    }
                }
            } else if (((segType & 61440) >> 12) == 7 && currentLap == 2 && playerData[2] != 3 && playerData[2] != 1) {
                // Type 7 segments passed by the cursor raise event 8 only when currentLap is 2 and
                // playerData[2] is neither 1 nor 3.
                applyEvent(8);
            }
            spawnCursor++;
            if (spawnCursor == segmentCount) {
                spawnCursor = 0;
            }
        }
        // This is checked on every call. Event 7 fires each time segment segStartIndex[10] is type
        // 7 under the same currentLap and mode conditions.
        id = segStartIndex[10];
        segType = segmentTypes[id];
        if (((segType & 61440) >> 12) == 7 && currentLap == 2 && playerData[2] != 3 && playerData[2] != 1) {
            applyEvent(7);
        }
    }


    /**
     * Runs one frame. It advances timers and the world, draws the road, background and sorted
     * objects, then overlays and menus. Several paths return early.
     */
    public static final void updateFrame() {
        boolean inMenu;
        // States 46 and 47 are the menu and its confirmation dialog. Both stop game time.
        if (screenState == 46 || screenState == 47) {
            inMenu = true;
        } else {
            inMenu = false;
        }
        int mode = playerData[2];
        // The race-end check runs only once progress is 0. It waits until tracks 5 and 6 are
        // silent and more than 5000 ms have built up in raceOverTime.
        if (!inMenu && ((mode == 3 && isRaceOver()) || (mode != 3 && currentLap > totalLaps)) && player.speed == 0) {
            if (!isTrackPlaying(5) && !isTrackPlaying(6) && raceOverTime > 5000L) {
                if (mode == 1) {
                    // Mode 1 pays only for playerPlace 0. It assigns racePurse instead of adding
                    // to it, unlike the other modes.
                    if (playerPlace + 1 == 1) {
                        raceWon = true;
                        // playerData[3] must be 0 to 2 to index duelPrizes.
                        racePurse = duelPrizes[playerData[3]];
                        money += racePurse;
                        bonusValues[23] = racePurse;
                    } else {
                        raceWon = false;
                    }
                } else if (mode == 2) {
                    // These tiers (10, 8, 6) and the tier index in bonusValues[22] must match the
                    // place chosen for the medal below.
                    if (knockoutPoints >= 10) {
                        racePurse += 10000;
                        money += racePurse;
                        raceWon = true;
                        bonusValues[20] = 10000;
                        bonusValues[23] = racePurse;
                        bonusValues[22] = 0;
                    } else if (knockoutPoints >= 8) {
                        racePurse += 5000;
                        money += racePurse;
                        raceWon = true;
                        bonusValues[20] = 5000;
                        bonusValues[23] = racePurse;
                        bonusValues[22] = 1;
                    } else if (knockoutPoints >= 6) {
                        racePurse += 2500;
                        money += racePurse;
                        raceWon = true;
                        bonusValues[20] = 2500;
                        bonusValues[23] = racePurse;
                        bonusValues[22] = 2;
                    } else {
                        raceWon = false;
                    }
                } else if (mode == 0) {
                    // For a non-negative playerPlace, this keeps the index within the three entries
                    // of placeBonus.
                    if (playerPlace + 1 <= 3) {
                        racePurse += placeBonus[playerPlace];
                        money += racePurse;
                        bonusValues[22] = playerPlace;
                        bonusValues[23] = racePurse;
                        bonusValues[20] = placeBonus[playerPlace];
                        raceWon = true;
                    } else {
                        raceWon = false;
                    }
                } else if (mode == 3) {
                    if (Opponents.stats[0][4] <= 0) {
                        racePurse += 5000;
                        money += racePurse;
                        bonusValues[22] = 0;
                        bonusValues[23] = racePurse;
                        bonusValues[20] = 5000;
                        raceWon = true;
                    } else {
                        raceWon = false;
                    }
                } else {
                    raceWon = false;
                }
                // Returning here skips the rest of the frame once the results state is entered.
                screenState = 43;
                return;
            }
            raceOverTime += timeStep;
        }
        if ((!inMenu || forceRedraw || fullRepaint) && crashSequenceActive) {
            if (crashScreenShown && !isMusicPaused() && crashTimer <= 2000) {
                playMusic(20, 1);
            }
            if (crashType != 2) {
                stopVibration();
                setOffset(0, -21);
            }
            if (!inMenu) {
                // The timer only advances outside the menu, so a pause does not use up the
                // sequence.
                crashTimer += timeStep;
            }
            // The sequence lasts at least 3500 ms. It waits for track 20 to finish, but never past
            // 5000 ms.
            if (crashTimer >= 3500 && (!isTrackPlaying(20) || crashTimer >= 5000)) {
                stopMusic();
                setOffset(0, 0);
                graphics.setColor(0);
                setClipRect(0, 0, 132, 176);
                fillRect(0, 0, 132, 176);
                player.setPosition(player.segment, player.offset);
                heatMeter = 0;
                chaseCar.active = false;
                helicopter.active = false;
                roadblock.active = false;
                crashSequenceActive = false;
                // The halved amount is what gets added here. The summary text shows racePurse /
                // 2 while the sequence runs, so both agree. For example, 10000 adds 5000.
                racePurse /= 2;
                bonusValues[21] += racePurse;
                fullRepaint = true;
                for (int i = 0; i < 2; i++) {
                    if (rivalCars[i].active && rivalCars[i].getHealth() > 0 && rivalCars[i].state != 4 && rivalCars[i].state != 3) {
                        // Rivals closer than 10000 are pushed to exactly 10000 from the
                        // player, so play resumes with a gap.
                        if (Math.abs(player.distanceBetween(player, rivalCars[i])) < 10000) {
                            rivalCars[i].setPosition(player.segment, player.offset, 10000);
                            rivalCars[i].waitTimer = 0;
                            if (rivalCars[i].state == 2) {
                                rivalCars[i].state = 0;
                            }
                        }
                    }
                }
                if (mode == 1 && currentLap < 2) {
                    rivalLead += 30;
                    applyEvent(26);
                }
            } else {
                // Zeroing timeStep freezes the whole frame, including dt taken just below, until
                // the sequence ends.
                timeStep = 0;
            }
        }
        int dt = timeStep;
        if (barTimer > 0 && !inMenu) {
            barTimer -= dt;
            if (barTimer <= 0) {
                fullRepaint = true;
                nitroBonusActive = false;
                // The +22 step on each of the three bars is clamped to 86.
                if (nitroTimer > 0) {
                    barMax += 22;
                    barTarget += 22;
                    barValue += 22;
                    if (barMax > 86) {
                        barMax = 86;
                    }
                    if (barTarget > 86) {
                        barTarget = 86;
                    }
                    if (barValue > 86) {
                        barValue = 86;
                    }
                    graphics.setColor(bottomPanelColor);
                    fillRect(0, 165, 10, 12);
                    drawSprite.setAnimation(5 + nitroCharges);
                    drawSprite.draw(66, 98);
                    if (shownNitroCharges < nitroCharges) {
                        hintSprite.setAnimation(3);
                    }
                    shownNitroCharges = nitroCharges;
                }
            } else {
                // Slow the game clock while the nitro effect ramps in and out
                int scale = 8192;
                // Scale is fixed point with 1024 meaning real speed, and dt becomes dt * 1024 /
                // scale. The default 8192 runs the clock at one eighth. From barTimer 1800 down to
                // 1300 it goes from 2048 (half speed) to 2048 + 6144 = 8192. From barTimer 500
                // down to 0 it goes back from 8192 to 2048. The division by 500 comes before the
                // multiply by 6, so the ramp moves in steps.
                if (barTimer >= 1300) {
                    scale = 2048 + ((1800 - barTimer) << 10) / 500 * 6;
                }
                if (barTimer <= 500) {
                    scale = 2048 + (barTimer << 10) / 500 * 6;
                }
                // A barTimer above 1800 makes the ramp term negative. The floor of 1024 keeps dt
                // from ever growing past the real step.
                if (scale < 1024) {
                    scale = 1024;
                }
                // Example: dt 40 at scale 8192 gives 5, and at scale 2048 gives 20.
                dt = (dt << 10) / scale;
                nitroBonusActive = true;
            }
        }
        if (!inMenu && !crashSequenceActive && bonusTimer > 0) {
            bonusTimer -= dt;
        }
        if (!inMenu && !crashSequenceActive && doublePointsTimer > 0) {
            doublePointsTimer -= dt;
        }
        // snapshotRequested redirects drawing into snapshotImage and overrides cameraHeightFixed. Both are put back at
        // the end of that path, so the two steps must stay paired.
        Graphics originalGraphics = graphics;
        int originalTileCount = cameraHeightFixed;
        if (inMenu) {
            timeStep = 0;
            dt = 0;
        } else {
            // In state 45 the world update and the timers below get a zero step. dt is restored
            // from timeStep before it is used later in the frame.
            if (screenState == 45) {
                dt = 0;
            }
            raceTime += dt;
            // infoTextTimer stops counting at -3000. The first time it goes negative, the title index
            // switches to 18.
            if (infoTextTimer > -3000) {
                infoTextTimer -= dt;
                if (infoTextTimer < 0 && infoTextIndex != 18) {
                    infoTextIndex = 18;
                }
            }
            if (lapBannerTimer > 0) {
                lapBannerTimer -= dt;
            }
            updateGame(dt);
            if (!crashSequenceActive) {
                spawnObjects();
                for (int i = 0; i < roadsideObjects.length; i++) {
                    roadsideObjects[i].advance();
                }
            }
            if (snapshotRequested) {
                graphics.setColor(16777215);
                fillRect(0, 33, 132, 119);
                graphics = snapshotImage.getGraphics();
                // This offset is undone by the opposite translate before graphics is restored. The
                // two must match.
                graphics.translate(-(66 - snapshotImage.getWidth() / 2), -(152 - snapshotImage.getHeight() - 30));
                // 46080 >> 8 gives a camera height of 180 for the inset render.
                cameraHeightFixed = 46080;
                cameraHeight = cameraHeightFixed >> 8;
            }
            if (snapshotGrayPending) {
                // snapshotGrayPending is set after the inset has been drawn. The grayscale pass therefore
                // runs on the following frame.
                toGrayscale(snapshotImage);
                snapshotGrayPending = false;
            }
            if (screenState == 45) {
                dt = timeStep;
            }
            projectRoad();
            projectSegments();
            updateGameTimers(timeStep);
        }
        if (!inMenu || fullRepaint || forceRedraw) {
            resetClip();
            intersectClip(0, clipTop, 132, clipBottom - clipTop);
            graphics.setColor(groundColor);
            // The ground band starts no higher than pixel row 33 and no lower than roadTopRow.
            int groundTop = parallaxY + backgroundHeight;
            if (groundTop > roadTopRow) {
                groundTop = roadTopRow;
            }
            if (groundTop < 33) {
                groundTop = 33;
            }
            if (152 - groundTop > 0) {
                // Four bands of 3, 6, 12 and 24 pixels, 45 in total. Blend weights are 64, 128,
                // 192 and 256, ending at full groundColor.
                for (int band = 0; band < 4; band++) {
                    graphics.setColor(blendColors(groundColor, groundHorizonColor, (band + 1) * 256 / 4));
                    fillRect(0, groundTop, 132, 3 << band);
                    groundTop += 3 << band;
                }
            }
            fillRect(0, groundTop, 132, 152 - groundTop);
            graphics.setColor(skyColor);
            resetClip();
            intersectClip(0, 33, 132, 119);
            if (parallaxY > clipTop) {
                fillRect(0, clipTop, 132, parallaxY - clipTop);
            }
            drawRoad();
            resetClip();
            int leftFillEnd = 132;
            int rightFillStart = 0;
            int topFillBottom = roadTopRow;
            int sideFillBottom = roadTopRow;
            if (roadTopRow > parallaxY + backgroundHeight) {
                sideFillBottom = topFillBottom = parallaxY + backgroundHeight;
            }
            int openLeft = 0;
            int openRight = 132;
            int openTop = parallaxY;
            backgroundImage.getWidth();
            backgroundImage.getHeight();
            backgroundImage.getWidth();
            // Fill the background around the road edges segment by segment
            for (int segment = 0; segment < drawnSegments; segment++) {
                if ((edgeFlags[segment] & 3) != 0) {
                    if ((edgeFlags[segment] & 3) == 2) {
                        if (edgeX2[segment] < openRight) {
                            openRight = edgeX2[segment];
                        }
                        if (edgeX1[segment] > openLeft) {
                            openLeft = edgeX1[segment];
                        }
                        if (edgeY2[segment] > openTop) {
                            openTop = edgeY2[segment];
                        }
                    } else if ((edgeFlags[segment] & 3) == 1) {
                        int edgeLeft = edgeX1[segment];
                        int edgeRight = edgeX2[segment];
                        int edgeBottom = edgeY1[segment];
                        int edgeTop = edgeY2[segment];
                        // edgeMargin is a per-mille factor. A 40-pixel edge with edgeMargin 250 widens
                        // by 10 on each side.
                        int sideMargin = (edgeRight - edgeLeft) * edgeMargin / 1000;
                        int dy = (edgeBottom - edgeTop) * edgeOuterHeight / edgeHeight;
                        // The left fill stops at edgeLeft - sideMargin and the right fill starts at
                        // edgeRight + sideMargin. The top fill stops at the strip top.
                        int outerLeft = edgeLeft - sideMargin;
                        int outerRight = edgeRight + sideMargin;
                        int stripTop = edgeBottom - dy;
                        if (outerRight > 0) {
                            rightFillStart = outerRight;
                        }
                        if (outerLeft < 132) {
                            leftFillEnd = outerLeft;
                        }
                        if (stripTop < topFillBottom) {
                            topFillBottom = stripTop;
                        }
                        if (openLeft < leftFillEnd) {
                            drawTiledImage(backgroundImage, mapOffsetX, openTop - parallaxY, openLeft, openTop, leftFillEnd - openLeft, sideFillBottom - openTop);
                        }
                        if (openRight > rightFillStart) {
                            drawTiledImage(backgroundImage, mapOffsetX, openTop - parallaxY, rightFillStart, openTop, openRight - rightFillStart, sideFillBottom - openTop);
                        }
                        if (openTop < topFillBottom) {
                            drawTiledImage(backgroundImage, mapOffsetX, openTop - parallaxY, openLeft, openTop, openRight - openLeft, topFillBottom - openTop);
                        }
                        // After filling, the open window narrows to this segment's edges. It only
                        // ever shrinks as segments go further out.
                        if (edgeX2[segment] < openRight) {
                            openRight = edgeX2[segment];
                        }
                        if (edgeX1[segment] > openLeft) {
                            openLeft = edgeX1[segment];
                        }
                        if (edgeY2[segment] > openTop) {
                            openTop = edgeY2[segment];
                        }
                        // The fill limits reset so the next flagged segment starts from the full
                        // width.
                        leftFillEnd = 132;
                        rightFillStart = 0;
                        topFillBottom = roadTopRow;
                        if (roadTopRow > parallaxY + backgroundHeight) {
                            topFillBottom = parallaxY + backgroundHeight;
                        }
                    }
                }
            }
            // This covers whatever is still open above the last limit. backgroundBottomRow records where
            // that fill stops.
            if (openTop < topFillBottom) {
                backgroundBottomRow = topFillBottom;
                drawTiledImage(backgroundImage, mapOffsetX, openTop - parallaxY, openLeft, openTop, openRight - openLeft, topFillBottom - openTop);
            }
            // drawEnabled starts at 1, so the first full draw forces fullRepaint and moves
            // drawEnabled to 2.
            if (drawEnabled == 1) {
                fullRepaint = true;
                drawEnabled++;
            }
            if ((!inMenu || fullRepaint) && !forceRedraw) {
                // Queue visible objects per road column; an entry packs the frame with the object's array index
                if (!crashSequenceActive) {
                    for (int k = 0; k < roadsideObjects.length; k++) {
                        if (roadsideObjects[k].active) {
                            // Positions wrap around the track. With segmentCount 200, viewStartSegment 190
                            // and posX 5, the column is 15.
                            int column = roadsideObjects[k].segment - viewStartSegment;
                            if (column < 0) {
                                column = roadsideObjects[k].segment + segmentCount - viewStartSegment;
                            }
                            short count;
                            // An object is queued only if its column is among the drawn segments
                            // and the column still has room. Otherwise it is silently left out
                            // this frame.
                            if (column >= 0 && column < drawnSegments && (count = columnCounts[column]) < columnEntries[column].length) {
                                // An entry packs the frame into the low 12 bits and the array
                                // index above them. The frame must stay below 4096 or it spills
                                // into the index bits. Once cast to short, an index of 8 or more
                                // sets the sign bit.
                                columnEntries[column][count] = (short) (roadsideObjects[k].kind + (k << 12));
                                columnDepths[column][count] = roadsideObjects[k].offset;
                                columnCounts[column]++;
                            }
                        }
                    }
                }
                if (currentLap <= totalLaps && roadblock.active) {
                    int column = roadblock.segment - viewStartSegment;
                    if (column < 0) {
                        column = roadblock.segment + segmentCount - viewStartSegment;
                    }
                    short count;
                    if (column >= 0 && column < drawnSegments && (count = columnCounts[column]) < columnEntries[column].length) {
                        columnEntries[column][count] = (short) roadblock.kind;
                        columnDepths[column][count] = roadblock.offset;
                        columnCounts[column]++;
                    }
                }
                for (int k = 0; k < trafficCars.length; k++) {
                    if (trafficCars[k].active) {
                        int column = trafficCars[k].segment - viewStartSegment;
                        if (column < 0) {
                            column = trafficCars[k].segment + segmentCount - viewStartSegment;
                        }
                        short count;
                        if (column >= 0 && column < drawnSegments && (count = columnCounts[column]) < columnEntries[column].length) {
                            columnEntries[column][count] = (short) (trafficCars[k].kind + (k << 12));
                            columnDepths[column][count] = trafficCars[k].offset;
                            columnCounts[column]++;
                        }
                    }
                }
                for (int k = 0; k < rivalCars.length; k++) {
                    if (rivalCars[k].active) {
                        int column = rivalCars[k].segment - viewStartSegment;
                        if (column < 0) {
                            column = rivalCars[k].segment + segmentCount - viewStartSegment;
                        }
                        short count;
                        if (column >= 0 && column < drawnSegments && (count = columnCounts[column]) < columnEntries[column].length) {
                            columnEntries[column][count] = (short) (rivalCars[k].kind + (k << 12));
                            columnDepths[column][count] = rivalCars[k].offset;
                            columnCounts[column]++;
                        }
                    }
                }
                if (currentLap <= totalLaps && chaseCar.active) {
                    int column = chaseCar.segment - viewStartSegment;
                    if (column < 0) {
                        column = chaseCar.segment + segmentCount - viewStartSegment;
                    }
                    short count;
                    if (column >= 0 && column < drawnSegments && (count = columnCounts[column]) < columnEntries[column].length) {
                        columnEntries[column][count] = (short) chaseCar.kind;
                        columnDepths[column][count] = chaseCar.offset;
                        columnCounts[column]++;
                    }
                }
                if (currentLap <= totalLaps && helicopter.active) {
                    int column = helicopter.segment - viewStartSegment;
                    if (column < 0) {
                        column = helicopter.segment + segmentCount - viewStartSegment;
                    }
                    short count;
                    if (column >= 0 && column < drawnSegments && (count = columnCounts[column]) < columnEntries[column].length) {
                        columnEntries[column][count] = (short) helicopter.kind;
                        // The helicopter gets depth 0, so the back-to-front sort moves it behind every
                        // positive-depth entry to the end of its column.
                        columnDepths[column][count] = 0;
                        columnCounts[column]++;
                    }
                }
                int playerColumn = player.segment - viewStartSegment;
                if (playerColumn < 0) {
                    playerColumn = player.segment + segmentCount - viewStartSegment;
                }
                short playerCount;
                if (playerColumn >= 0 && playerColumn < drawnSegments && (playerCount = columnCounts[playerColumn]) < columnEntries[playerColumn].length) {
                    // The player's entry is 0: frame 0 with index 0.
                    columnEntries[playerColumn][playerCount] = 0;
                    columnDepths[playerColumn][playerCount] = player.offset;
                    columnCounts[playerColumn] = (short) (playerCount + 1);
                }
                // Sort each column back to front by depth
                for (int column = 0; column < drawnSegments; column++) {
                    // This is a swap-based selection sort with larger depth first. Each column
                    // costs about n squared over 2 comparisons, so column capacities should stay
                    // small.
                    if (columnCounts[column] > 1) {
                        for (int first = 0; first < columnCounts[column] - 1; first++) {
                            for (int second = first + 1; second < columnCounts[column]; second++) {
                                if (columnDepths[column][first] < columnDepths[column][second]) {
                                    short entry = columnEntries[column][first];
                                    columnEntries[column][first] = columnEntries[column][second];
                                    columnEntries[column][second] = entry;
                                    int depth = columnDepths[column][first];
                                    columnDepths[column][first] = columnDepths[column][second];
                                    columnDepths[column][second] = depth;
                                }
                            }
                        }
                    }
                }
            } else {
                forceRedraw = false;
            }
            drawTrack();
            // The >> 8 removes 8 fractional bits from the sine/cosine products. Lines with an
            // angle index from 78 to 177 use the dark colour.
            if (!crashSequenceActive && player.speed > player.speedLimits[1]) {
                resetClip();
                intersectClip(1, 34, 130, 117);
                for (int k = 0; k < 12; k++) {
                    int dx = -sineAt(speedLines[k][0]);
                    int dy = cosineAt(speedLines[k][0]);
                    int length = (60 - horizonShift + speedLines[k][1]) / 10;
                    if (speedLines[k][0] >= 78 && speedLines[k][0] <= 177) {
                        graphics.setColor(bgColorDark);
                    } else {
                        graphics.setColor(bgColorLight);
                    }
                    graphics.drawLine(66 + (dx * 20 >> 8), 98 + horizonShift + (dy * 20 >> 8), 66 + speedLineShiftX + (dx * length >> 8), 98 + horizonShift + (dy * length >> 8));
                }
                randomizeSpeedLines();
            }
            if (snapshotRequested) {
                snapshotGrayPending = true;
                graphics.translate(66 - snapshotImage.getWidth() / 2, 152 - snapshotImage.getHeight() - 30);
                drawNumberPadded(toDisplaySpeed(player.speed), 0, 0, 0, 20, 4);

                graphics = originalGraphics;
                cameraHeightFixed = originalTileCount;
                cameraHeight = cameraHeightFixed >> 8;
            }
            if (bonusTimer > 0 && !snapshotRequested && !crashSequenceActive) {
                resetClip();
                int slideX = 0;
                int slideY = 0;
                // The popup drops in while bonusTimer is above 3000 and slides right once it is
                // below 1000. At 3500 slideY is 50, and at 500 slideX is 50.
                if (bonusTimer < 1000) {
                    slideX = (1000 - bonusTimer) / 10;
                } else if (bonusTimer > 3000) {
                    slideY = (bonusTimer - 3000) / 10;
                }
                graphics.setColor(16777215);
                fillRect(78 + slideX, 43 - slideY, snapshotImage.getWidth() + 4, snapshotImage.getHeight() + 4);
                drawImage(snapshotImage, 80 + slideX, 45 - slideY, 20);
                fillRect(78 + slideX, 43 - slideY + snapshotImage.getHeight() + 4, 55, 10);
                drawTextAt(new StringBuffer().append("+ ").append(snapshotBonus).append(" $").toString(), 0, 78 + (4 + snapshotImage.getWidth() >> 1) + slideX, 43 + snapshotImage.getHeight() + 2 + 10 - slideY, 33);
            }
            snapshotRequested = false;
            if (screenState == 45 || (!briefingDismissed && fullRepaint) || (!briefingDismissed && forceRedraw)) {
                if (forceRedraw && drawEnabled == 1 && backBuffer != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 132, 176);
                    graphics.drawImage(backBuffer, 66, 88, 3);
                    forceRedraw = false;
                    return;
                }
                int titleIndex = quickRace ? 4 : mode;
                resetClip();
                drawTextAt(new StringBuffer().append(" -- ").append(new String(stringTable[56 + titleIndex])).append(" -- ").toString(), 0, 66, 38, 3);
                if (briefingDismissed) {
                    int countdownFrame = -1;
                    if (raceStartTimer < 600) {
                        cameraHeight = 300;
                        // Quadratic ease-out for the camera as raceStartTimer goes from 0 to 600. At
                        // 0 the height is 300 + 800 = 1100. At 300, falloff 512 gives eased 256,
                        // so the height is 500. At 600 it reaches 300.
                        int falloff = 1024 - (raceStartTimer << 10) / 600;
                        int eased = falloff * falloff >> 10;
                        cameraHeight += 800 * eased >> 10;
                        // cameraHeightFixed is kept as cameraHeight << 8, because other code derives
                        // cameraHeight as cameraHeightFixed >> 8.
                        cameraHeightFixed = cameraHeight << 8;
                    } else if (raceStartTimer >= 800) {
                        // Countdown frames 11 to 14 each last 900 ms, from 800 to 4400.
                        if (raceStartTimer < 1700) {
                            if (drawEnabled != 0) {
                                playMusic(7, 1);
                            }
                            countdownFrame = 11;
                        } else if (raceStartTimer < 2600) {
                            countdownFrame = 12;
                        } else if (raceStartTimer < 3500) {
                            countdownFrame = 13;
                        } else if (raceStartTimer < 4400) {
                            countdownFrame = 14;
                        } else {
                            // When drawEnabled is 0, state 45 starts with the camera raised to
                            // 1100 and the countdown restarted. Any other value goes straight to
                            // state 44.
                            if (drawEnabled == 0) {
                                screenState = 45;
                                if (mode != 0) {
                                    briefingDismissed = false;
                                }
                                cameraHeight = 1100;
                                raceStartTimer = 0;
                                drawEnabled++;
                            } else {
                                cameraHeight = 300;
                                screenState = 44;
                            }
                            briefingSeen = true;
                        }
                    }
                    if (countdownFrame != -1) {
                        resetClip();
                        statusSprite.setAnimation(countdownFrame);
                        statusSprite.draw(66, 88);
                    }
                    if (raceStartTimer >= 800) {
                        if (mode == 3) {
                            if (frameCounter % 4 < 2) {
                                resetClip();
                                drawTextAt(new StringBuffer().append(" $$ ").append(formatNumber(10000)).append(" $$ ").toString(), 0, 66, 128, 3);
                            }
                        } else if (mode == 1 && frameCounter % 4 < 2) {
                            resetClip();
                            drawTextAt(new StringBuffer().append(new String(stringTable[52])).append("\n").append(new String(stringTable[61 + duelRivalCars[playerData[0] * 2 + 1]])).toString(), 0, 66, 118, 3);
                        }
                    }
                    // In state 45 dt was restored from timeStep, so the countdown advances there
                    // even though the world update got 0.
                    raceStartTimer += dt;
                } else {
                    nitroTimer = -1;
                    int lineCount = 0;
                    int firstLine = 0;
                    if (mode == 0) {
                        lineCount = 3;
                        firstLine = 84;
                    }
                    if (mode == 2) {
                        lineCount = 5;
                        firstLine = 73;
                    } else if (mode == 1) {
                        lineCount = 3;
                        firstLine = 81;
                    } else if (mode == 3) {
                        lineCount = 3;
                        firstLine = 78;
                    }
                    resetClip();
                    int lineY = 54;
                    for (int k = 0; k < lineCount; k++) {
                        String line = new StringBuffer().append("- ").append(new String(stringTable[firstLine + k])).toString();
                        // Text with one newline gets 10 extra pixels before it, and text with two
                        // or more newlines gets 20.
                        if (line.indexOf(10) != -1) {
                            lineY += 10;
                        }
                        if (line.lastIndexOf(10) != line.indexOf(10)) {
                            lineY += 10;
                        }
                        drawTextAt(line, 0, 7, lineY, 36);
                        lineY += 10;
                    }
                    // On a forced full redraw the prompt keeps its last blink state, so it does
                    // not flicker.
                    if (frameCounter % 4 < 2 && !fullRepaint || fullRepaint && blinkOn) {
                        drawBytesText(stringTable[72], 0, 66, 150, 33);
                        blinkOn = true;
                    } else {
                        blinkOn = false;
                    }
                    // Only keys newly pressed this frame count. Bit 262144 alone does not start
                    // play, and nothing starts from state 46.
                    if ((inputMask & ~inputMaskPrev & 262144) == 0 && (inputMask & ~inputMaskPrev) != 0 && screenState != 46) {
                        briefingDismissed = true;
                    }
                }
            } else {
                if (nitroTimer >= 0) {
                    if (nitroTimer == 0) {
                        nitroTimer--;
                    } else if (nitroTimer > 3500) {
                        int span = nitroTimer - 3500;
                        if (span < timeStep) {
                            span = timeStep;
                        }
                        // Each step moves the value timeStep/span of the way to its target. Span
                        // shrinks as nitroTimer counts down, so the last step lands on the target.
                        // Flooring span at timeStep also keeps the divisor above zero and stops
                        // overshoot.
                        cameraHeightFixed -= timeStep * (cameraHeightFixed - nitroCameraHeights[player.nitroStage]) / span;
                        focalLengthFixed -= timeStep * (focalLengthFixed - focalLengthPresets[player.nitroStage]) / span;
                        horizonShiftFixed -= timeStep * (horizonShiftFixed - horizonShiftPresets[player.nitroStage]) / span;
                    } else if (nitroTimer < 1500) {
                        int span = nitroTimer;
                        if (span < timeStep) {
                            span = timeStep;
                        }
                        // This eases back to nitro stage 0 over the final 1500 ms, by the same
                        // remaining-span rule.
                        cameraHeightFixed += timeStep * (nitroCameraHeights[0] - cameraHeightFixed) / span;
                        focalLengthFixed += timeStep * (focalLengthPresets[0] - focalLengthFixed) / span;
                        horizonShiftFixed += timeStep * (horizonShiftPresets[0] - horizonShiftFixed) / span;
                    } else {
                        // Between 1500 and 3500 ms the camera holds the nitro stage preset.
                        cameraHeightFixed = nitroCameraHeights[player.nitroStage];
                        focalLengthFixed = focalLengthPresets[player.nitroStage];
                        horizonShiftFixed = horizonShiftPresets[player.nitroStage];
                    }
                    nitroTimer -= timeStep;
                    if (nitroTimer < 0) {
                        cameraHeight = 300;
                        // These values are fixed point with 8 fractional bits. 76800 >> 8 = 300,
                        // which matches the cameraHeight set above.
                        cameraHeightFixed = 76800;
                        focalLength = 128;
                        horizonShift = 0;
                        player.nitroStage = 0;
                    } else {
                        // The pixel values are always re-derived from their fixed-point sources,
                        // so the two stay in step.
                        cameraHeight = cameraHeightFixed >> 8;
                        focalLength = focalLengthFixed >> 8;
                        horizonShift = horizonShiftFixed >> 8;
                    }
                }
            }
            if (crashSequenceActive) {
                if (translateY == -21 || crashType == 2) {
                    crashScreenShown = true;
                    setOffset(0, 0);
                    // Mode 1 shows no summary line.
                    String summary = mode == 1 ? "" : new StringBuffer().append(new String(stringTable[46])).append("\n").append(racePurse / 2).append(" ").append(new String(stringTable[47])).toString();
                    if (crashType != 2) {
                        setClipRect(0, 0, 132, 176);
                        graphics.setColor(0);
                        fillRect(0, 0, 132, 49);
                        fillRect(0, 127, 132, 176);
                        drawBytesText(stringTable[45], 0, 66, 24, 3);
                        drawTextAt(summary, 0, 66, 152, 3);
                    } else {
                        setClipRect(0, 0, 132, 176);
                        graphics.setColor(0);
                        fillRect(0, 0, 132, 41);
                        fillRect(0, 144, 132, 32);
                        drawBytesText(stringTable[45], 0, 66, 20, 3);
                        drawTextAt(summary, 0, 66, 160, 3);
                    }
                }
                drawSprite.sprite = spriteSets[31];
                drawSprite.setAnimation(38);
                drawSprite.draw(66, 98);
            }
            if (nitroBonusActive) {
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 40);
                fillRect(0, 136, 132, 40);
                drawBytesText(stringTable[infoTextIndex], 0, 66, 24, 3);
                drawTextAt("NITRO + 2", 0, 66, 155, 3);
                // The red dot is on for 30 ms out of every 50 ms of lastFrameTime.
                if (lastFrameTime % 50L < 30L) {
                    graphics.setColor(16711680);
                    graphics.fillArc(120, 44, 7, 7, 0, 360);
                }
                drawSprite.sprite = spriteSets[31];
                drawSprite.setAnimation(38);
                drawSprite.draw(66, 98);
                drawSprite.setAnimation(44);
                drawSprite.draw(64, 98);
                int range = barEnd - barStart;
                // The bar fills as barTimer counts down from 1800. With a range of 60 and barTimer
                // 900, filled is 30. The clamp below stops it past barEnd, and the clip width is
                // capped at 84.
                int filled = (1800 - barTimer) * range / 1800;
                if (filled > 0) {
                    if (barStart + filled > barEnd) {
                        filled = barEnd - barStart;
                    }
                    setClipRect(11, 136, barStart + filled > 84 ? 84 : barStart + filled, 40);
                    drawSprite.setAnimation(45);
                    drawSprite.draw(62, 98);
                }
            }
            if (currentLap > totalLaps || (mode == 3 && isRaceOver())) {
                boolean won = false;
                if (mode == 1) {
                    won = playerPlace == 0;
                } else if (mode == 2) {
                    won = knockoutPoints >= 6;
                } else if (mode == 0) {
                    won = playerPlace <= 2;
                } else if (mode == 3) {
                    won = Opponents.stats[0][4] <= 0;
                }
                // This music plays once, because currentLap moves past totalLaps + 2 on the
                // same frame. The increment stops at totalLaps + 3.
                if (currentLap == totalLaps + 2) {
                    if (won) {
                        playMusic(6, 1);
                    } else {
                        playMusic(5, 1);
                    }
                }
                if (currentLap < totalLaps + 3) {
                    currentLap++;
                }
                resetClip();
                if (won) {
                    byte place = playerPlace;
                    if (mode == 2) {
                        if (knockoutPoints >= 10) {
                            place = 0;
                        } else if (knockoutPoints >= 8) {
                            place = 1;
                        } else if (knockoutPoints >= 6) {
                            place = 2;
                        }
                    }
                    if (mode != 3) {
                        // place must be 0 to 2. Place 0 uses frame 13 and place 2 uses frame 11.
                        placeSprite.setAnimation(11 + (2 - place));
                        placeSprite.draw(66, 91);
                    }
                }
                graphics.setColor(0);
                // Every other row from 81 to 93 is blacked out behind the result text.
                for (int row = 81; row < 95; row += 2) {
                    fillRect(0, row, 132, 1);
                }
                if (won) {
                    drawBytesText(stringTable[48], 0, 66, 86, 3);
                } else if (mode == 1) {
                    drawBytesText(stringTable[51], 0, 66, 86, 3);
                } else {
                    drawBytesText(stringTable[49], 0, 66, 86, 3);
                }
                if (player.speed == 0) {

                    if (mode == 2) {
                        drawTextAt(new StringBuffer().append(knockoutPoints).append(" ").append(new String(stringTable[53])).toString(), 0, 66, 48, 3);
                    } else if (mode == 3) {
                        drawBytesText(stringTable[won ? 54 : 55], 0, 66, 48, 3);
                        if (won && frameCounter % 4 < 2) {
                            drawTextAt(new StringBuffer().append("$$ ").append(formatNumber(racePurse)).append(" $$").toString(), 0, 66, 69, 3);
                        }
                    }
                }
            }
            if (!(crashSequenceActive || nitroBonusActive)) {
                drawRaceOverlays();
            }
            // State 47 keeps fullRepaint so that its first frame can reset the cursor.
            if (screenState != 47) {
                fullRepaint = false;
            }
            forceRedraw = false;
        }
        if (screenState == 46) {
            resetClip();
            for (int row = 0; row < 75; row++) {
                int y = row + 51;
                graphics.setColor(blendColors(7698565, 3356485, row * 255 / 75));
                graphics.drawLine(7, y, 124, y);
            }
            graphics.setColor(0);
            graphics.drawRect(7, 50, 118, 76);
            graphics.drawLine(7, 113, 124, 113);
            graphics.drawLine(7, 115, 124, 115);
            graphics.setColor(16777215);
            graphics.drawRect(6, 49, 120, 78);
            graphics.drawLine(7, 114, 125, 114);
            drawSprite.sprite = spriteSets[31];
            drawSprite.setAnimation(37);
            drawSprite.draw(123, 126);
            drawBytesText(stringTable[18], 0, 111, 124, 40);
            drawRowHighlight(58, fontHeaders[0][1]);
            for (int item = 0; item < 5; item++) {
                String itemText;
                switch (item) {
                    case 1:
                        itemText = new StringBuffer().append(new String(stringTable[2 + item])).append(" ").append(new String(stringTable[7 + soundVolume])).toString();
                        break;
                    case 2:
                        itemText = new StringBuffer().append(new String(stringTable[2 + item])).append(" ").append(new String(stringTable[11 + (vibrationOn ? 1 : 0)])).toString();
                        break;
                    default:
                        itemText = new String(stringTable[2 + item]);
                        break;
                }
                drawTextAt(itemText, 0, 66, 58 + fontHeaders[0][1] * item, 3);
            }
            int selection;
            // A positive handleNavigation result is a selection and a negative one is a back
            // action. Keys in mask 10252 also reach the switch, so items 1 and 2 change without a
            // selection.
            if ((selection = handleNavigation(5, 0)) > 0 || (inputMask & ~inputMaskPrev & 10252) != 0) {
                switch (cursorIndex) {
                    case 0:
                        if (selection > 0) {
                            screenState = previousScreen;
                            fullRepaint = true;
                        }
                        break;
                    case 1:
                        // Keys in mask 2052 step soundVolume backwards. Both directions wrap within 0
                        // to 3, and the change is saved straight away.
                        if ((inputMask & ~inputMaskPrev & 2052) != 0) {
                            soundVolume = soundVolume == 0 ? 3 : soundVolume - 1;
                        } else {
                            soundVolume = soundVolume == 3 ? 0 : soundVolume + 1;
                        }
                        stopMusic();
                        saveOrLoadRecords(true);
                        break;
                    case 2:
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            // Turning the setting on vibrates once for half a second.
                            Display.getDisplay(cMIDlet.instance).vibrate(500);
                        }
                        saveOrLoadRecords(true);
                        break;
                    case 3:
                    case 4:
                        if (selection > 0) {
                            // The chosen item is kept so the confirmation screen knows which
                            // question to show.
                            optionIndex = cursorIndex;
                            cursorIndex = 0;
                            screenState = 47;
                            fullRepaint = true;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            if (selection < 0) {
                screenState = previousScreen;
                fullRepaint = true;
                return;
            }
        } else if (screenState == 47) {
            // fullRepaint serves as a one-shot here. The first frame of the dialog resets the
            // cursor.
            if (fullRepaint) {
                fullRepaint = false;
                cursorIndex = 0;
            }
            resetClip();
            for (int row = 0; row < 60; row++) {
                int y = row + 59;
                graphics.setColor(blendColors(7698565, 3356485, row * 255 / 60));
                graphics.drawLine(7, y, 124, y);
            }
            graphics.setColor(0);
            graphics.drawRect(7, 58, 118, 61);
            graphics.drawLine(7, 105, 124, 105);
            graphics.drawLine(7, 107, 124, 107);
            graphics.setColor(16777215);
            graphics.drawRect(6, 57, 120, 63);
            graphics.drawLine(7, 106, 125, 106);
            drawSprite.sprite = spriteSets[31];
            drawSprite.setAnimation(37);
            drawSprite.draw(123, 119);
            drawBytesText(stringTable[18], 0, 114, 117, 40);
            drawRowHighlight(79, fontHeaders[0][1]);
            drawBytesText(stringTable[13], 0, 66, 66, 3);
            for (int item = 0; item < 2; item++) {
                int textIndex;
                // Item 3 lists its two texts in reverse order.
                if (optionIndex == 3) {
                    textIndex = 15 - item;
                } else {
                    textIndex = 14 + item;
                }
                drawBytesText(stringTable[textIndex], 0, 66, 79 + fontHeaders[0][1] * item, 3);
            }
            if (!(crashSequenceActive || nitroBonusActive)) {
                drawStatusPanel();
            }
            if (handleNavigation(2, 0) > 0) {
                // For item 3, choice 0 goes to state 43 with quickRace set. For item 4, choice 1 sets
                // state -1. Any other choice returns to the menu.
                if (optionIndex == 3) {
                    if (cursorIndex == 0) {
                        previousScreen = screenState;
                        screenState = 43;
                        raceWon = false;
                        quickRace = true;
                        return;
                    }
                    screenState = 46;
                    cursorIndex = 0;
                    return;
                }
                if (cursorIndex == 1) {
                    screenState = -1;
                    return;
                }
                screenState = 46;
                cursorIndex = 0;
                return;
            }
        } else if ((inputMask & ~inputMaskPrev & 2097152) != 0) {
            previousScreen = screenState;
            screenState = 46;
            cursorIndex = 0;
        }
    }


    /**
     * Bits 0-2 of shakeDirections hold directionX and bits 3-5 hold directionY, so each must be 0..7 or it
     * spills into the other field. Each is later used as a pair index into shakeProfiles. Random
     * start phases in 0..126 keep two shakes from lining up. The device only vibrates when vibrationOn
     * is set and isMusicPaused() is false.
     */
    public static final void startVibration(int duration, int directionX, int directionY) {
        shakeDuration = (short) duration;
        shakeDirections = (byte)(directionX << 0 | directionY << 3);
        shakeElapsed = 0;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        shakeBaseX = (short)randomRange(0, 127);
        shakeBaseY = (short)randomRange(0, 127);
        if (!isMusicPaused() && vibrationOn) Display.getDisplay(cMIDlet.instance).vibrate(shakeDuration);
    }

    /**
     * The offset is reset through setOffset so the last shake translation is removed from
     * graphics.
     */
    public static final void stopVibration() {
        shakeDirections = 0;
        shakeElapsed = 0;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        if (!isMusicPaused()) Display.getDisplay(cMIDlet.instance).vibrate(0);
        setOffset(shakeOffsetX, shakeOffsetY);
    }

    public static final void advanceShake(int elapsed) {
        if (nitroBonusActive) return;
        if (crashSequenceActive) return;
        if (shakeDirections == 0) return;
        if (shakeElapsed > shakeDuration) {
            shakeDirections = 0;
            return;
        }
        // Converts elapsed ms to a 0..255 angle scale, e.g. 500 ms gives (500 << 8) / 1000 = 128.
        int step = (shakeElapsed << 8) / 1000;
        int directionX = shakeDirections & 7;
        int directionY = (shakeDirections & 56) >> 3;
        // shakeProfiles is read in pairs per direction: the odd entry scales angle speed and the
        // even entry is the peak offset.
        int angleX = step * shakeProfiles[(directionX * 2) + 1] + shakeBaseX;
        int angleY = step * shakeProfiles[(directionY * 2) + 1] + shakeBaseY;
        // Masking to 0..255 wraps the angle so sineAt always gets an index within one turn.
        int wrappedX = angleX & 255;
        int wrappedY = angleY & 255;
        // remaining strength of the shake, 10-bit fixed point
        int decay = ((shakeDuration - 1 - shakeElapsed << 10) / shakeDuration);
        int amplitudeX = shakeProfiles[(directionX * 2) + 0] * decay >> 10;
        shakeOffsetX = (byte)(sineAt(wrappedX) * amplitudeX >> 12);
        int amplitudeY = shakeProfiles[(directionY * 2) + 0] * decay >> 10;
        shakeOffsetY = (byte)(sineAt(wrappedY) * amplitudeY >> 12);
        setOffset(shakeOffsetX, shakeOffsetY);
        // On screen 44 the clip is reapplied so it tracks the new translation.
        if (screenState == 44) resetClip();
        shakeElapsed += elapsed;
    }

    public static final void setOffset(int offsetX, int offsetY) {
        // Undoes the previous offset before applying the new one, so translations never pile up on
        // the shared Graphics.
        graphics.translate(-translateX, -translateY);
        translateX = (byte)offsetX;
        translateY = (byte)offsetY;
        graphics.translate(translateX, translateY);
    }


    public static final void resetClip() { setClipRect(0, 33  , 132, 119); }

    public static final void setClipRect(int x, int y, int width, int height) {
        // Subtracting the current shake offset keeps the clip fixed on screen while the content
        // moves.
        graphics.setClip(x - translateX, y - translateY, width, height);
    }

    public static final void intersectClip(int x, int y, int width, int height) {
        graphics.clipRect(x - translateX, y - translateY, width, height);
    }


    public GameScreen() {
        super(false);
        // While constructing is true, paint returns at once, so no frame draws half-built state
        // during construction.
        constructing = true;
        Opponents.stats = null;
        screenState = 0;
        pendingResume = false;
        // random stays null until the end of the constructor, so randomRange must not run before
        // then.
        random = null;
        randomValue = 0;
        lastFrameTime = System.currentTimeMillis();
        blinkFlag = true;
        fullRepaint = false;
        briefingSeen = false;
        barTimer = 0;
        nitroBonusActive = false;
        glyphRenderer = new SpriteDrawer();
        drawSprite = new SpriteDrawer();
        effectPlayer = new SpriteDrawer();
        statusSprite = new SpriteDrawer();
        placeSprite = new SpriteDrawer();
        hintSprite = new SpriteDrawer();
        bannerFont = new SpriteDrawer();
        raceWon = false;
        briefingSeen = false;
        playerData = new int[12];
        menuStateStack = new int[8];
        menuCursorStack = new int[8];
        infoTexts = new String[4];
        vibrationOn = true;
        metricUnits = true;
        soundVolume = 1;
        bonusValues = new int[28];
        unlockedParts = new int[10];
        partChoices = new int[10];
        newParts = new int[10];
        money = 0;
        unlockedCars = 3;
        unlockedLevels = 2;
        unlockedModes = 2;
        newCars = 0;
        newTracks = 0;
        newModes = 0;
        nitroTimer = 0;
        blinkOn = false;
        for (int level = 0; level < 10; level++) {
            // Sets bits 0-3 and every fourth bit from 4 to 28, giving 0x1111111F for each level.
            for (int bit = 0; bit < 4; bit++) { unlockedParts[level] |= (1 << bit); }
            for (int bit = 4; bit < 32; bit += 4) { unlockedParts[level] |= (1 << bit); }
            newParts[level] = 0;
            // Sets every fourth bit from 0 to 28, giving 0x11111111 for each level.
            for (int bit = 0; bit < 32; bit += 4) { partChoices[level] |= (1 << bit); }
        }
        cheatStep = 0;
        cheatUsed = false;
        initResources();
        constructing = false;
        random = new Random(System.currentTimeMillis());
    }

    public final void showNotify() {
        forceRedraw = true;
        if (pendingResume) {
            pendingResume = false;
            fullRepaint = true;
        }
    }

    public final void hideNotify() {
        // Moves a running screen (44 or 45) to the pause screen 46. previousScreen is kept if
        // already 46, so a second hide does not overwrite where to return.
        if (screenState == 44 || (screenState == 45)) if (drawEnabled != 0) {
            if (previousScreen != 46) previousScreen = screenState;
            screenState = 46;
            cursorIndex = 0;
        }
        clearKeys();
        stopMusic();
        if (screenState == 39) cursorIndex = 0;
        if (screenState == 47) if (optionIndex == 3) cursorIndex = 1; else cursorIndex = 0;
    }

    public final void refreshScreen() {
        if (pendingResume) {
            pendingResume = false;
            fullRepaint = true;
            setFullScreenMode(true);
        }
        repaint();
    }

    public static final void pauseGame() {
        // pendingResume blocks painting and frame pacing until showNotify or refreshScreen clears
        // it.
        if (drawEnabled != 0) pendingResume = true;
        if (screenState == 44 || (screenState == 45)) {
            if (previousScreen != 46) previousScreen = screenState;
            screenState = 46;
            cursorIndex = 0;
        }
        clearKeys();
        stopMusic();
    }

    public static final void randomizeSpeedLines() {
        for (int lineIndex = 0; lineIndex < 12; lineIndex++) {
            // Fills 12 rows of speedLines with an angle in 0..255 and a length offset in 0..49.
            speedLines[lineIndex][0] = randomRange(0, 256);
            speedLines[lineIndex][1] = randomRange(0, 50);
        }
    }

    public final void run() {
        setFullScreenMode(true);
        // Runs until screenState is -1, then closes the MIDlet. Each frame busy-yields until at
        // least 100 ms have passed since frameStart.
        while(screenState != -1) {
            frameStart = System.currentTimeMillis();
            if (!pendingResume) {
                Thread.yield();
                repaint();
                Thread.yield();
                try {
                    while(System.currentTimeMillis() - frameStart < 100L) {
                        Thread.yield();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        cMIDlet.instance.destroyApp(true);
    }

    public final void paint(Graphics screenGraphics) {
        try {
            if (constructing) return;
            if (pendingResume) return;
            // Graphics is stored statically so the static drawing helpers and setOffset can use it
            // during tick. Any exception from the frame is swallowed.
            graphics = screenGraphics;
            tick();
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * For max > min the result lies in min..max-1. When max equals min it returns max without
     * drawing a number.
     */
    public static final int randomRange(int min, int max) {
        if (max != min) {
            randomValue = random.nextInt();
            if (randomValue < 0) randomValue *= -1;
            return min + randomValue % (max - min);
        } else return max;
    }


    public static final void saveProfile() {
        saveOrLoadRecords(true);
    }


    /**
     * A single 143-byte record with id 1 in store "Asphalt2"; read and write offsets must match.
     * Ints are big-endian at 6-45 unlockedParts, 46 newModes, 50 newCars, 54 newTracks, 58-97
     * newParts, 98-137 partChoices, 138 money. Byte 142 is briefingSeen. Nothing is read or
     * written when cheatUsed is set.
     */
    public static final boolean saveOrLoadRecords(boolean write) {
        if (cheatUsed) return false;
        if (!write) {
            try {
                RecordStore store = RecordStore.openRecordStore("Asphalt2", true);
                // An empty store means nothing was saved yet and leaves all defaults in place.
                if (store.getNumRecords() == 0) {
                    store.closeRecordStore();
                    return false;
                }
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                metricUnits = record[0] != 0;
                soundVolume = record[1];
                vibrationOn = record[2] != 0;
                unlockedModes = record[3];
                unlockedCars = record[4];
                unlockedLevels = record[5];
                for (int i = 0; i < 10; i++) {
                    unlockedParts[i] = (record[6 + i * 4 + 3] & 255 | (record[6 + i * 4 + 2] & 255) << 8 | (record[6 + i * 4 + 1] & 255) << 16 | (record[6 + i * 4] & 255) << 24);
                }
                newModes = (record[49] & 255 | (record[48] & 255) << 8 | (record[47] & 255) << 16 | (record[46] & 255) << 24);
                newCars = (record[53] & 255 | (record[52] & 255) << 8 | (record[51] & 255) << 16 | (record[50] & 255) << 24);
                newTracks = (record[57] & 255 | (record[56] & 255) << 8 | (record[55] & 255) << 16 | (record[54] & 255) << 24);
                for (int i = 0; i < 10; i++) {
                    newParts[i] = (record[58 + i * 4 + 3] & 255 | (record[58 + i * 4 + 2] & 255) << 8 | (record[58 + i * 4 + 1] & 255) << 16 | (record[58 + i * 4] & 255) << 24);
                }
                for (int i = 0; i < 10; i++) {
                    partChoices[i] = (record[98 + i * 4 + 3] & 255 | (record[98 + i * 4 + 2] & 255) << 8 | (record[98 + i * 4 + 1] & 255) << 16 | (record[98 + i * 4] & 255) << 24);
                }
                money = (record[141] & 255 | (record[140] & 255) << 8 | (record[139] & 255) << 16 | (record[138] & 255) << 24);
                briefingSeen = record[142] != 0;
            } catch (Exception ignored) {
                return false;
            }
        } else {
            try {
                byte[] data = new byte[143];
                RecordStore store = RecordStore.openRecordStore("Asphalt2", true);
                data[0] = (byte)(metricUnits ? 1 : 0);
                // These fields are stored as one signed byte each, so only -128..127 survives a
                // round trip.
                data[1] = (byte) soundVolume;
                data[2] = (byte)(vibrationOn ? 1 : 0);
                data[3] = (byte) unlockedModes;
                data[4] = (byte) unlockedCars;
                data[5] = (byte) unlockedLevels;
                for (int i = 0; i < 10; i++) {
                    data[6 + i * 4] = (byte)(unlockedParts[i] >>> 24);
                    data[6 + i * 4 + 1] = (byte)(unlockedParts[i] >>> 16 & 255);
                    data[6 + i * 4 + 2] = (byte)(unlockedParts[i] >>> 8 & 255);
                    data[6 + i * 4 + 3] = (byte)(unlockedParts[i] & 255);
                }
                data[46] = (byte)(newModes >>> 24);
                data[47] = (byte)(newModes >>> 16 & 255);
                data[48] = (byte)(newModes >>> 8 & 255);
                data[49] = (byte)(newModes & 255);
                data[50] = (byte)(newCars >>> 24);
                data[51] = (byte)(newCars >>> 16 & 255);
                data[52] = (byte)(newCars >>> 8 & 255);
                data[53] = (byte)(newCars & 255);
                data[54] = (byte)(newTracks >>> 24);
                data[55] = (byte)(newTracks >>> 16 & 255);
                data[56] = (byte)(newTracks >>> 8 & 255);
                data[57] = (byte)(newTracks & 255);
                for (int i = 0; i < 10; i++) {
                    data[58 + i * 4] = (byte)(newParts[i] >>> 24);
                    data[58 + i * 4 + 1] = (byte)(newParts[i] >>> 16 & 255);
                    data[58 + i * 4 + 2] = (byte)(newParts[i] >>> 8 & 255);
                    data[58 + i * 4 + 3] = (byte)(newParts[i] & 255);
                }
                for (int i = 0; i < 10; i++) {
                    data[98 + i * 4] = (byte)(partChoices[i] >>> 24);
                    data[98 + i * 4 + 1] = (byte)(partChoices[i] >>> 16 & 255);
                    data[98 + i * 4 + 2] = (byte)(partChoices[i] >>> 8 & 255);
                    data[98 + i * 4 + 3] = (byte)(partChoices[i] & 255);
                }
                data[138] = (byte)(money >>> 24);
                data[139] = (byte)(money >>> 16 & 255);
                data[140] = (byte)(money >>> 8 & 255);
                data[141] = (byte)(money & 255);
                data[142] = (byte)(briefingSeen ? 1 : 0);
                // The first save adds the record, which then takes id 1; later saves overwrite it.
                if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
                else store.setRecord(1, data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception ignored) { return false; }
        }
        System.gc();
        return true;
    }


    public static final void initResources() {
        frameImages = new Image[113][];
        for (int i = 0; i < 113; i++) frameImages[i] = new Image[4];
        blockData = new byte[113][];
        spriteSets = new Sprite[42];
        buildSineTable();
        loadFontTables();
    }

    public static final void drawProgressBarAt(int x, int y, int value, int max) {
        drawProgressBar(graphics, x, y, value, max);
    }

    public static final void drawProgressBar(Graphics g, int x, int y, int value, int max) {
        // The 50-pixel bar is centred on x; y is shifted up one row. Colours are black outline,
        // grey 0x484848 track and red 0xFF0000 fill. max must not be zero when value > 0.
        x -= 25; y--;
        g.setColor(0);
        g.drawRect(x - 1, y - 1, 51, 3);
        g.setColor(4737096);
        fillClippedRect(g, x, y, 50, 2);
        if (value > 0) {
            g.setColor(16711680);
            fillClippedRect(g, x, y, value * 50 / max, 2);
        }
    }

    public static final void drawTiledImage(Image image, int scrollX, int srcY, int destX, int destY, int regionWidth, int regionHeight) {
        int imageHeight = image.getHeight();
        int imageWidth = image.getWidth();
        while (regionWidth < 0) regionWidth += imageWidth;
        int firstWidth = regionWidth;
        int secondWidth = regionWidth;
        int clippedHeight = regionHeight;
        int transform = 0;
        int srcX = scrollX + destX;
        while (srcX >= imageWidth) srcX -= imageWidth;
        // split the region where it wraps past the right edge of the image
        if (imageWidth < srcX + regionWidth) {
            firstWidth = imageWidth - srcX;
            secondWidth = regionWidth - firstWidth;
        }
        if (imageHeight < srcY + regionHeight) clippedHeight = imageHeight - srcY;
        // Anchor 20 is TOP | LEFT.
        drawImageRegion(image, srcX, srcY, firstWidth, clippedHeight, transform, destX, destY, 20);
        if (firstWidth == regionWidth) return;
        drawImageRegion(image, 0, srcY, secondWidth, clippedHeight, transform, destX + firstWidth, destY, 20);
    }

    public static final void toGrayscale(Image image) {
        Graphics imageGraphics = image.getGraphics();
        // pixelBuffer serves as the scratch pixel buffer. It must hold at least one row, or
        // rowsPerChunk is 0 and the loop never advances.
        int rowsPerChunk = pixelBuffer.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int chunkEnd = 0;
        for (int chunkStart = 0; chunkStart < height; chunkStart = chunkEnd) {
            chunkEnd += rowsPerChunk;
            if (chunkEnd > height) chunkEnd = height;
            image.getRGB(pixelBuffer, 0, width, 0, chunkStart, width, chunkEnd - chunkStart);
            for (int pixel = 0; pixel < (chunkEnd - chunkStart) * width; pixel++) {
                // Averages the three colour channels. The written pixel has no alpha bits and is
                // drawn with alpha processing off.
                int gray = ((pixelBuffer[pixel] & 255) + (pixelBuffer[pixel] >> 8 & 255) + (pixelBuffer[pixel] >> 16 & 255)) / 3;
                pixelBuffer[pixel] = gray + (gray << 8) + (gray << 16);
            }
            imageGraphics.drawRGB(pixelBuffer, 0, width, 0, chunkStart, width, chunkEnd - chunkStart, false);
        }
    }

    public static final int toDisplaySpeed(int value) {
        if (value == 0) return 0;
        // E.g. value 2560 gives 36 when metricUnits is set and 22 otherwise.
        if (metricUnits) return (value * 36 + 18) / 2560;
        else return (value * 22 + 11) / 2560;
    }

    public static final String formatNumber(int value) {
        String digits;
        String result = digits = "" + value;
        // Only the last three digits are split off, e.g. 1234567 becomes "1234 567".
        if (digits.length() > 3) result = digits.substring(0, digits.length() - 3) + " " + digits.substring(digits.length() - 3, digits.length());
        return result;
    }

    public static final boolean isRaceOver() {
        if (currentLap <= totalLaps && (Opponents.stats[0][4] > 0 || infoTextIndex != 18)) return false;
        return true;
    }
}
