import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game screen keeps all level and rendering state in static fields, so only one level is
 * loaded at a time and every stage reads what earlier stages left.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int drawEnabled = 1;
    public static Graphics graphics;
    public static InputStream resourceStream;
    public static int frameCounter;
    public static long elapsedTime;
    public static int timeStep;
    public static int cameraX3;
    public static boolean hudVisible;
    public static int cursorIndex;
    public static int countdown;
    public static int stateTimer;
    public static int stateValue;
    public static int[] playerData;
    public static boolean bonusShown;
    public static boolean flagC;
    public static int bonusMeter;
    public static int clearCount;
    public static int baseBonus;
    public static int bonusPoints2;
    public static int currentLevel;
    public static int gearTimer;
    public static int cooldown;
    public static int depthScale;
    public static int brakeTimer;
    public static int screenTimer;
    public static int currentScreen;
    public static byte carClass;
    public static long lastFrameTime2;
    public static boolean drawHud;
    public static Image logoImage;
    public static Sprite[] spriteSets;
    public static Image[][] frameImages;
    public static byte[][] frameData2;
    public static int[] drawLayerTable;
    public static int[][] frameOffsets;
    public static int[][] entityData;
    public static int[][] frameFlags;
    public static int[][] frameOffsetsY;
    public static int[][] frameHeights;
    public static int[][][] frameKeys;
    public static SpriteDrawer glyphRenderer;
    public static SpriteDrawer drawSprite;
    public static SpriteDrawer effectPlayer;
    public static SpriteDrawer actionButton;
    public static SpriteDrawer statusSprite;
    public static SpriteDrawer hintSprite;
    public static SpriteDrawer bannerFont;
    public static byte bonusLevel;
    public static byte byteB;
    public static int barTarget;
    public static int barValue;
    public static int barMax;
    public static byte[][] stringTable;
    public static int focalLength;
    public static int mapHeight;
    public static int cameraHeight;
    public static int tileCount;
    public static int headingAngle;
    public static int spawnX;
    public static int segmentIndex;
    public static int exitX;
    public static int cameraX2;
    public static int prevSegmentIndex;
    public static int prevSegmentFrac;
    public static int endX;
    public static int horizonCenter;
    public static int[] pickupIds;
    public static int hazardCount;
    public static Image backgroundImage;
    public static int mapOffsetX;
    public static int parallaxY;
    public static int layerCount;
    public static int halfWidth;
    public static int textX;
    public static Image[][] cachedImages;
    public static byte[] objectTimers;
    public static byte[] curveTable;
    public static byte[] effectData;
    public static byte[] phaseTable;
    public static byte[][] rawImages;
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
    public static byte[] packedBytes;
    public static short[] shortTable;
    public static short[] segmentTypes;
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
    public static int[] pointX;
    public static int[] pointY;
    public static int[] pointZ;
    public static int[] pointU;
    public static int[] pointV;
    public static int[] pointW;
    public static int[] baseColors;
    public static short[] dxTable;
    public static short[] dyTable;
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
    public static Actor[] billboards;
    public static boolean bonusReady;
    public static Actor enemy;
    public static Actor boss;
    public static Actor[] enemies;
    public static Actor bonusObject;
    public static Actor[] crowds;
    public static int pickupTimer;
    public static byte animFrame2;
    public static int bonusTally;
    public static boolean skipAllowed;
    public static boolean isLoading;
    public static int bonusPoints;
    public static int bonusThreshold;
    public static boolean[] flagsArrayA = null;
    public static boolean[] flagValues = null;
    public static byte[] byteTable = null;
    public static boolean[] flagsArrayC = null;
    public static SpriteDrawer[][] slotLists = (SpriteDrawer[][]) null;
    /**
     * Pairs of car numbers, looked up by handleStage as controlTable[variant*2+1] in mode 1.
     */
    public static byte[] controlTable = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
    public static int idleTimer;

    /**
     * Runs one step of level loading per call; stages are numbered 1 to 23. Stages 12 and 13 each
     * work through the 113 block slots one per call using fpsTimer.
     */
    public static final boolean handleStage(int stage) {
        switch (stage) {
            case 1:
                stringTable = loadText(2);
                return true;
            case 2:
                segStartIndex = new int[20];
                segX = new int[20];
                segY = new int[20];
                heights = new int[20];
                angles = new int[20];
                segDY = new int[20];
                colors = new int[20];
                lifetimes = new int[20];
                columnCounts = new short[20];
                columnEntries = new short[20][10];
                columnDepths = new int[20][10];
                pointX = new int[20];
                pointY = new int[20];
                pointZ = new int[20];
                pointV = new int[20];
                pointU = new int[20];
                pointW = new int[20];
                edgeFlags = new int[8];
                edgeX1 = new int[8];
                edgeX2 = new int[8];
                edgeY1 = new int[8];
                edgeY2 = new int[8];
                logoImage = Image.createImage(52, 52);
                // 113 block slots and 42 sprite sets. Stages 12, 13 and 14 loop over exactly these
                // counts.
                flagsArrayA = new boolean[113];
                byteTable = new byte[113];
                flagValues = new boolean[113];
                flagsArrayC = new boolean[42];
                slotLists = new SpriteDrawer[42][];
                focalLength = 128;
                mapHeight = 32768;
                cameraHeight = 1100;
                // 1100 << 8 gives 281600.
                tileCount = cameraHeight << 8;
                halfWidth = 0;
                textX = 0;
                bonusShown = false;
                return true;
            case 3:
                // This fills pickupIds. Its entries 0 to 2 are used by stages 3 to 6 and 21.
                loadTrackData(playerData[1]);
                hazardCount = pickupIds[0];
                return true;
            case 4:
                setFlagEntry(pickupIds[0], false, 0);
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
                setFlagEntry(86, false, 0);
                setFlagEntry(87, false, 0);
                return true;
            case 10:
                setFlagEntry(102, false, 0);
                setFlagEntry(103, false, 0);
                setFlagEntry(103, false, 0);
                addSlotListener(31, null);
                addSlotListener(32, effectPlayer);
                addSlotListener(32, actionButton);
                addSlotListener(32, statusSprite);
                return true;
            case 11: {
                int[] tmp1 = new int[2];
                player = new Actor(0, 5);
                // In mode 3 the player first loads car 10's stats without the flag, then car 0's
                // with it. Only car 0's output slots are registered.
                if (playerData[2] == 3) {
                    loadCarStats(10, player, tmp1, false);
                } else {
                    loadCarStats(playerData[0], player, tmp1, true);
                }
                player.state = 0;
                player.phase = 0;
                if (playerData[2] == 3) {
                    int[] tmp12 = new int[2];
                    loadCarStats(0, player, tmp12, true);
                    projScale = tmp12[0];
                    frameSkip = tmp12[1];
                    setFlagEntry(projScale, true, -1);
                    addSlotListener(frameSkip, null);
                    setFlagEntry(98, false, 0);
                    addSlotListener(27, player.slots[0]);
                } else {
                    projScale = tmp1[0];
                    frameSkip = tmp1[1];
                    setFlagEntry(projScale, true, -1);
                    addSlotListener(frameSkip, player.slots[0]);
                }
                addSlotListener(15, player.slots[1]);
                addSlotListener(16, player.slots[2]);
                addSlotListener(16, player.slots[4]);
                // Each car owns four consecutive part slots starting at 12. For example, car 2
                // gives baseIndex 20: option5 of 1 marks slot 20, option7 marks 22 and option6
                // marks 23. A value of 0 means the part is not fitted.
                int baseIndex = 12 + (playerData[0] * 4);
                int option5 = playerData[5];
                if (option5 > 0) {
                    setFlagEntry(baseIndex + option5 - 1, true, -1);
                }
                int option6 = playerData[6];
                if (option6 > 0) {
                    setFlagEntry(baseIndex + 3, true, -1);
                }
                int option7 = playerData[7];
                if (option7 > 0) {
                    setFlagEntry(baseIndex + 2, true, -1);
                }
                crowds = new Actor[6];
                for (int i = 0; i < 6; i++) {
                    crowds[i] = new Actor(4, 0);
                }
                setFlagEntry(100, true, -1);
                addSlotListener(29, null);
                billboards = new Actor[1];
                for (int i = 0; i < 1; i++) {
                    billboards[i] = new Actor(2, 0);
                    billboards[i].spriteFrames = new short[10];
                    billboards[i].spriteFrames[5] = 187;
                    billboards[i].spriteFrames[6] = 301;
                }
                int variant = playerData[0];
                if (playerData[2] == 1) {
                    // controlTable holds pairs, and index variant*2+1 takes the second of car
                    // variant's pair. For example, variant 2 reads index 5, giving 7. In mode 1
                    // the enemies therefore use the paired car instead of the player's.
                    variant = controlTable[(variant * 2) + 1];
                }
                if (playerData[2] == 3) {
                    variant = 0;
                }
                enemies = new Actor[2];
                for (int i = 0; i < 2; i++) {
                    enemies[i] = new Actor(1, 1);
                    // tmp1 is overwritten on every call, so only the values from the last enemy
                    // remain for frameRate and fpsCounter below.
                    loadCarStats(variant, enemies[i], tmp1, false);
                }
                if (playerData[2] == 1 || playerData[2] == 3) {
                    frameRate = tmp1[0];
                    fpsCounter = tmp1[1];
                    setFlagEntry(frameRate, true, -1);
                    addSlotListener(fpsCounter, null);
                }
                enemy = new Actor(3, 2);
                loadCarStats(10, enemy, tmp1, false);
                if (playerData[2] != 3) {
                    setFlagEntry(98, false, 0);
                    addSlotListener(27, enemy.slots[0]);
                }
                boss = new Actor(5, 1);
                setFlagEntry(99, false, 0);
                addSlotListener(28, boss.slots[0]);
                addSlotListener(15, bannerFont);
                bonusObject = new Actor(6, 0);
                bonusObject.spriteFrames = new short[10];
                bonusObject.spriteFrames[5] = 375;
                bonusObject.spriteFrames[6] = 301;
                setFlagEntry(112, true, -1);
                addSlotListener(41, null);
                System.gc();
                fpsTimer = 0;
                return true;
            }
            case 12: {
                // One slot per call: fpsTimer is the cursor over the 113 block slots. It wraps to
                // 0 after the last slot so the next stage starts again from slot 0.
                int slot = fpsTimer;
                if (flagsArrayA[slot]) {
                    loadPakBlock("/SPRITE.pak", slot);
                }
                int next = fpsTimer + 1;
                fpsTimer = next;
                // The sprite pak stays open across calls and is closed only after slot 112.
                // countdown is lowered only while slots remain.
                if (next >= 113) {
                    fpsTimer = 0;
                    closeResource();
                } else {
                    countdown--;
                }
                return true;
            }
            case 13: {
                int slot = fpsTimer;
                if (flagsArrayA[slot]) {
                    // Slots marked in flagValues are skipped here. A negative byteTable entry
                    // means the slot has no variant to slice.
                    if (!flagValues[slot]) {
                        byte variant = byteTable[slot];
                        if (variant >= 0) {
                            sliceBlockImage(slot, variant, 1);
                            // The raw bytes are no longer needed once the block is sliced into
                            // images.
                            frameData2[slot] = null;
                            System.gc();
                        }
                    }
                }
                int next = fpsTimer + 1;
                fpsTimer = next;
                if (next >= 113) {
                    fpsTimer = 0;
                } else {
                    countdown--;
                }
                return true;
            }
            case 14:
                for (int i = 0; i < 42; i++) {
                    if (flagsArrayC[i]) {
                        // One Sprite is built per set marked in flagsArrayC, and up to four
                        // drawers registered for it share that Sprite.
                        spriteSets[i] = new Sprite(i);
                        for (int j = 0; j < 4; j++) {
                            if (slotLists[i][j] != null) {
                                slotLists[i][j].sprite = spriteSets[i];
                                slotLists[i][j].frame = 0;
                                slotLists[i][j].setPosition(200, 200);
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
                int n = playerData[4];
                // The range from randomRange(0, player.timer) must hold some value other than
                // playerData[4], or this loop does not end.
                while (n == playerData[4]) {
                    n = randomRange(0, player.timer);
                }
                int[] tmp4 = new int[3];
                tmp4[0] = 7;
                tmp4[1] = 6;
                tmp4[2] = 30;
                // Modes 1 and 3 use the enemy blocks returned by the last enemy loadCarStats call
                // with variant 0. The other modes reuse the player's body slot with a different
                // paint index n.
                if (playerData[2] != 1 && playerData[2] != 3) {
                    sliceBlockImage(projScale, n, 1);
                    loadSpriteFrames(1, frameSkip, projScale, tmp4, n);
                    for (int i = 0; i < 2; i++) {
                        enemies[i].setAnimation(1);
                    }
                    clearImageSlots(projScale);
                    System.gc();
                    return true;
                }
                sliceBlockImage(frameRate, 0, 1);
                loadSpriteFrames(1, fpsCounter, frameRate, tmp4, 0);
                for (int i = 0; i < 2; i++) {
                    enemies[i].setAnimation(1);
                }
                clearImageSlots(frameRate);
                System.gc();
                return true;
            }
            case 16:
                if (playerData[2] == 3) {
                    sliceBlockImage(projScale, 0, 1);
                } else {
                    // compose the car body with its parts on a magenta key, then make the key transparent
                    sliceBlockImage(projScale, playerData[4], 1);
                    int w = frameImages[projScale][0].getWidth();
                    int h = frameImages[projScale][0].getHeight();
                    Image temp = Image.createImage(w, h);
                    // Drawing helpers go through the static graphics field, so it is pointed at
                    // the offscreen image while the car is composed. It must be restored before
                    // this stage returns, or later frames would draw into the discarded buffer.
                    Graphics backupGraphics = graphics;
                    graphics = temp.getGraphics();
                    // Fill with opaque magenta (0xFFFF00FF) so pixels that no part covers can be
                    // found and cleared after composing.
                    graphics.setColor(-65281);
                    fillRect(0, 0, w, h);
                    drawImage(frameImages[projScale][0], 0, 0, 20);
                    clearImageSlots(projScale);
                    System.gc();
                    // Same four-slot layout per car as in stage 11: parts at baseIndex+2 and
                    // baseIndex+3 are pasted first. Each part's bytes are dropped right after use
                    // to keep peak memory down.
                    int baseIndex = 12 + (playerData[0] * 4);
                    int option7 = playerData[7];
                    if (option7 > 0) {
                        int slot = baseIndex + 2;
                        sliceBlockImage(slot, option7 - 1, 1);
                        drawImage(frameImages[slot][0], 0, 0, 20);
                        clearImageSlots(slot);
                        frameData2[slot] = null;
                        System.gc();
                    }
                    int option6 = playerData[6];
                    if (option6 > 0) {
                        int slot = baseIndex + 3;
                        sliceBlockImage(slot, option6 - 1, 1);
                        drawImage(frameImages[slot][0], 0, 0, 20);
                        clearImageSlots(slot);
                        frameData2[slot] = null;
                        System.gc();
                    }
                    // This part is drawn last, so it sits on top of the body and the other two
                    // parts. It is built with composeBlockImage from the body slot and paint index
                    // rather than sliced alone.
                    int option5 = playerData[5];
                    if (option5 > 0) {
                        int slot = (baseIndex + option5) - 1;
                        composeBlockImage(slot, projScale, playerData[4], 1);
                        drawImage(frameImages[slot][0], 0, 0, 20);
                        clearImageSlots(slot);
                        frameData2[slot] = null;
                        System.gc();
                    }
                    int[] colorArr = new int[w * h];
                    temp.getRGB(colorArr, 0, w, 0, 0, w, h);
                    System.gc();
                    // Compare against the color the device actually stores for magenta, since
                    // getRGB can return a reduced-depth value instead of exactly 0xFF00FF.
                    int keyColor = graphics.getDisplayColor(16711935);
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
                    frameImages[projScale][0] = Image.createRGBImage(colorArr, w, h, true);
                    graphics = backupGraphics;
                    System.gc();
                }
                frameData2[projScale] = null;
                return true;
            case 17:
                updateTrackSprites(true);
                return true;
            case 18: {
                sliceBlockImage(112, 0, 1);
                int[] tmp5 = new int[1];
                tmp5[0] = 0;
                loadSpriteFrames(4, 41, 112, tmp5, 0);
                bonusObject.setAnimation(4);
                clearImageSlots(112);
                frameData2[112] = null;
                System.gc();
                return true;
            }
            case 19: {
                int[] tmp52 = new int[2];
                tmp52[0] = 2;
                tmp52[1] = 19;
                loadSpriteFrames(0, 15, 86, tmp52, 0);
                sliceBlockImage(100, 0, 1);
                int[] tmp6 = new int[2];
                tmp6[0] = 1;
                tmp6[1] = 0;
                loadSpriteFrames(2, 29, 100, tmp6, 0);
                for (int i = 0; i < 1; i++) {
                    billboards[i].setAnimation(2);
                }
                frameData2[100] = null;
                clearImageSlots(100);
                System.gc();
                System.gc();
                return true;
            }
            case 20: {
                // size the shared buffer for the largest frame
                int maxSize = 0;
                // A frame's size is taken as frameOffsets[k][j] * entityData[k][j]. For example, a
                // 40 by 30 frame needs 1200 ints. Only keyed frames are counted.
                for (int k = 0; k < frameKeys.length; k++) {
                    if (frameKeys[k] != null) {
                        for (int j = 0; j < frameKeys[k].length; j++) {
                            int width = frameOffsets[k][j];
                            int height = entityData[k][j];
                            if (width * height > maxSize) {
                                maxSize = width * height;
                            }
                        }
                    }
                }
                // With no frames, drawLayerTable keeps whatever it held before.
                if (maxSize != 0) {
                    drawLayerTable = new int[maxSize];
                }
                return true;
            }
            case 21:
                // hazardCount holds pickupIds[0] from stage 3, which is the block whose first
                // frame serves as the background.
                backgroundImage = frameImages[hazardCount][0];
                layerCount = backgroundImage.getHeight();
                headingAngle = 0;
                spawnX = 0;
                segmentIndex = 0;
                exitX = 200;
                cameraX2 = 0;
                // The previous segment position starts equal to the current one (segment 0, offset
                // 200), so the first frame sees no movement.
                prevSegmentIndex = segmentIndex;
                prevSegmentFrac = exitX;
                mapOffsetX = 0;
                parallaxY = 50;
                endX = 500;
                horizonCenter = 116;
                animFrame2 = -1;
                bonusMeter = 0;
                gearTimer = 0;
                cooldown = 0;
                baseBonus = 0;
                currentLevel = 2;
                idleTimer = 0;
                bonusPoints2 = 0;
                carClass = 0;
                bonusTally = 0;
                if (playerData[2] == 0 && flagC) {
                    skipAllowed = true;
                } else {
                    skipAllowed = false;
                }
                isLoading = false;
                // This overrides the 0 set earlier in this stage.
                cameraX2 = player.trackOffset;
                bonusLevel = 0;
                byteB = 0;
                currentScreen = 18;
                screenTimer = 0;
                barTarget = 0;
                barValue = 0;
                barMax = 0;
                hintSprite.sprite = spriteSets[31];
                hintSprite.visible = true;
                bonusReady = true;
                pickupTimer = 0;
                Actor.reset();
                randomizeStars();
                lastFrameTime2 = 0L;
                bonusThreshold = 3;
                if (playerData[2] == 1) {
                    bonusPoints = 20;
                    bonusThreshold = 2;
                } else if (playerData[2] == 3) {
                    // Mode 3 starts at level 8 with 10000 points, and mode 1 lowers the bonus
                    // threshold from 3 to 2.
                    bonusPoints2 = 10000;
                    currentLevel = 8;
                }
                // These assignments override the 0 values set for cooldown and gearTimer above.
                depthScale = 1000;
                brakeTimer = 1000;
                cooldown = 1000;
                gearTimer = 1000;
                drawHud = false;
                return true;
            case 22:
                stopMusic();
                return true;
            case 23:
                if (frameData2 != null) {
                    for (int n2 = 0; n2 < frameData2.length; n2++) {
                        frameData2[n2] = null;
                    }
                }
                hudVisible = true;
                drawEnabled = 1;
                // false is returned only here and marks the last loading stage. Every other stage,
                // including unknown numbers, returns true.
                return false;
            default:
                return true;
        }
    }

    /**
     * Drops everything loaded by handleStage. The null checks let it run after a load that stopped
     * partway.
     */
    public static final void releaseResources() {
        pickupIds = null;
        logoImage = null;
        flagsArrayA = null;
        byteTable = null;
        flagValues = null;
        flagsArrayC = null;
        if (slotLists != null) {
            for (int i = 0; i < slotLists.length; i++) {
                slotLists[i] = null;
            }
            slotLists = (SpriteDrawer[][]) null;
        }
        segStartIndex = null;
        segX = null;
        segY = null;
        heights = null;
        angles = null;
        segDY = null;
        colors = null;
        lifetimes = null;
        columnCounts = null;
        if (columnEntries != null) {
            for (int i = 0; i < columnEntries.length; i++) {
                columnEntries[i] = null;
            }
            columnEntries = (short[][]) null;
        }
        if (columnDepths != null) {
            for (int i = 0; i < columnDepths.length; i++) {
                columnDepths[i] = null;
            }
            columnDepths = (int[][]) null;
        }
        pointX = null;
        pointY = null;
        pointZ = null;
        pointV = null;
        pointU = null;
        pointW = null;
        edgeFlags = null;
        edgeX1 = null;
        edgeX2 = null;
        edgeY1 = null;
        edgeY2 = null;
        backgroundImage = null;
        curveTable = null;
        effectData = null;
        phaseTable = null;
        objectTimers = null;
        baseColors = null;
        dxTable = null;
        dyTable = null;
        heightOffsets = null;
        nodeY = null;
        nodeZ = null;
        codeBytes = null;
        keyBytes = null;
        if (carSlots != null) {
            for (int i = 0; i < carSlots.length; i++) {
                carSlots[i] = null;
            }
            carSlots = (byte[][]) null;
        }
        if (carSlotDetails != null) {
            for (int i = 0; i < carSlotDetails.length; i++) {
                carSlotDetails[i] = null;
            }
            carSlotDetails = (byte[][]) null;
        }
        packedBytes = null;
        shortTable = null;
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
            cachedImages = (Image[][]) null;
        }
        partOffsets = null;
        objectPartCounts = null;
        if (objectParts != null) {
            for (int i = 0; i < objectParts.length; i++) {
                if (objectParts[i] != null) {
                    for (int j = 0; j < objectParts[i].length; j++) {
                        objectParts[i][j] = null;
                    }
                    objectParts[i] = (short[][]) null;
                }
            }
            objectParts = (short[][][]) null;
        }
        presetScale = null;
        powerCurve = null;
        brakeCurve = null;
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
        if (actionButton != null) {
            actionButton.data = null;
            actionButton.sprite = null;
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
        drawLayerTable = null;
        if (player != null) {
            // Actors are released before the shared sprite sets and image slots below are cleared.
            player.release();
            player = null;
        }
        if (bonusObject != null) {
            bonusObject.release();
            bonusObject = null;
        }
        if (boss != null) {
            boss.release();
            boss = null;
        }
        if (enemy != null) {
            enemy.release();
            enemy = null;
        }
        if (billboards != null) {
            for (int i = 0; i < billboards.length; i++) {
                if (billboards[i] != null) {
                    billboards[i].release();
                    billboards[i] = null;
                }
            }
            billboards = null;
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemies[i].release();
                    enemies[i] = null;
                }
            }
            enemies = null;
        }
        if (crowds != null) {
            for (int i = 0; i < crowds.length; i++) {
                if (crowds[i] != null) {
                    crowds[i].release();
                    crowds[i] = null;
                }
            }
            crowds = null;
        }
        if (Actor.entityData != null) {
            for (int i = 0; i < Actor.entityData.length; i++) {
                Actor.entityData[i] = null;
            }
            Actor.entityData = (int[][]) null;
        }
        if (frameKeys != null) {
            for (int i = 0; i < frameKeys.length; i++) {
                if (frameKeys[i] != null) {
                    for (int j = 0; j < frameKeys[i].length; j++) {
                        frameKeys[i][j] = null;
                    }
                    frameKeys[i] = (int[][]) null;
                }
            }
            frameKeys = (int[][][]) null;
        }
        if (frameOffsets != null) {
            for (int i = 0; i < frameOffsets.length; i++) {
                frameOffsets[i] = null;
            }
            frameOffsets = (int[][]) null;
        }
        if (entityData != null) {
            for (int i = 0; i < entityData.length; i++) {
                entityData[i] = null;
            }
            entityData = (int[][]) null;
        }
        if (frameFlags != null) {
            for (int i = 0; i < frameFlags.length; i++) {
                frameFlags[i] = null;
            }
            frameFlags = (int[][]) null;
        }
        if (frameOffsetsY != null) {
            for (int i = 0; i < frameOffsetsY.length; i++) {
                frameOffsetsY[i] = null;
            }
            frameOffsetsY = (int[][]) null;
        }
        if (frameHeights != null) {
            for (int i = 0; i < frameHeights.length; i++) {
                frameHeights[i] = null;
            }
            frameHeights = (int[][]) null;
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
        if (frameData2 != null) {
            for (int i = 0; i < frameData2.length; i++) {
                frameData2[i] = null;
            }
        }
        System.gc();
    }
}
