import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int drawEnabled = 1;
    public static Graphics graphics;
    public static int frameCounter;
    public static long lastFrameTime;
    public static int timeStep;
    public static int cameraX3;
    public static boolean blinkFlag;
    public static boolean hudVisible;
    public static int frameDelay;
    public static boolean hardMode;
    public static int cursorIndex;
    public static int bonusPoints;
    public static int carIndex;
    public static boolean fadeIn;
    public static int[] playerData;
    public static int[] dropTable;
    public static int[] animFrame;
    public static String[] infoTexts;
    public static int chosenIndex;
    public static boolean bonusShown;
    public static int[] bonusValues;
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
    public static int clearCount;
    public static int currentLevel;
    public static int cooldown;
    public static int depthScale;
    public static int brakeTimer;
    public static int animStep;
    public static int currentScreen;
    public static int carStyle;
    public static byte carClass;
    public static long lastFrameTime2;
    public static Image logoImage;
    public static SpriteSet[] spriteSets;
    public static Image[][] frameImages;
    public static byte[][] frameData2;
    public static int[] meshVertices;
    public static int[][] entityData;
    public static int[][][] frameKeys;
    public static SpriteDrawer glyphRenderer;
    public static SpriteDrawer drawSprite;
    public static SpriteDrawer effectPlayer;
    public static SpriteDrawer actionButton;
    public static SpriteDrawer statusSprite;
    public static SpriteDrawer hintSprite;
    public static SpriteDrawer bannerFont;
    public static int barTimer;
    public static boolean flipped;
    public static boolean isLoading;
    public static int bonusThreshold;
    public static byte[] offsetTable;
    public static byte byteF;
    public static byte byteG;
    public static byte byteH;
    public static short shakeDuration;
    public static short shakeElapsed;
    public static short shakeBaseX;
    public static short shakeBaseY;
    public static byte byteI;
    public static byte byteJ;
    private static boolean debugFlag;
    public static int screenState;
    public static int previousScreen;
    public static boolean pendingResume;
    public static Random random;
    public static int randomSeed;
    public static long frameStart;
    public static int idleTimer;
    public static boolean blinkOn;
    public static int[][] gridCells;
    public static boolean forceRedraw;

    /**
     * Bits 0-2 of byteH hold directionX and bits 3-5 hold directionY, so each must be 0..7 or it
     * spills into the other field. Each is later used as a pair index into offsetTable. Random
     * start phases in 0..126 keep two shakes from lining up. The device only vibrates when flagD
     * is set and isMusicPaused() is false.
     */
    public static final void startVibration(int duration, int directionX, int directionY) {
        shakeDuration = (short) duration;
        byteH = (byte)(directionX << 0 | directionY << 3);
        shakeElapsed = 0;
        byteF = 0;
        byteG = 0;
        shakeBaseX = (short)randomRange(0, 127);
        shakeBaseY = (short)randomRange(0, 127);
        if (!isMusicPaused() && flagD) Display.getDisplay(cMIDlet.instance).vibrate(shakeDuration);
    }
    /**
     * The offset is reset through setOffset so the last shake translation is removed from
     * graphics.
     */
    public static final void stopVibration() {
        byteH = 0;
        shakeElapsed = 0;
        byteF = 0;
        byteG = 0;
        if (!isMusicPaused()) Display.getDisplay(cMIDlet.instance).vibrate(0);
        setOffset(byteF, byteG);
    }
    public static final void advanceShake(int elapsed) {
        if (flipped) return;
        if (isLoading) return;
        if (byteH == 0) return;
        if (shakeElapsed > shakeDuration) {
            byteH = 0;
            return;
        }
        // Converts elapsed ms to a 0..255 angle scale, e.g. 500 ms gives (500 << 8) / 1000 = 128.
        int step = (shakeElapsed << 8) / 1000;
        int directionX = (byteH & 7) >> 0;
        int directionY = (byteH & 56) >> 3;
        // offsetTable is read in pairs per direction: the odd entry scales angle speed and the
        // even entry is the peak offset.
        int angleX = step * offsetTable[(directionX * 2) + 1] + shakeBaseX;
        int angleY = step * offsetTable[(directionY * 2) + 1] + shakeBaseY;
        // Masking to 0..255 wraps the angle so sineAt always gets an index within one turn.
        int wrappedX = angleX & 255;
        int wrappedY = angleY & 255;
        // remaining strength of the shake, 10-bit fixed point
        int decay = ((shakeDuration - 1 - shakeElapsed << 10) / shakeDuration);
        int amplitudeX = offsetTable[(directionX * 2) + 0] * decay >> 10;
        byteF = (byte)(sineAt(wrappedX) * amplitudeX >> 12);
        int amplitudeY = offsetTable[(directionY * 2) + 0] * decay >> 10;
        byteG = (byte)(sineAt(wrappedY) * amplitudeY >> 12);
        setOffset(byteF, byteG);
        // On screen 44 the clip is reapplied so it tracks the new translation.
        if (screenState == 44) resetClip();
        shakeElapsed += (short)elapsed;
    }
    public static final void setOffset(int offsetX, int offsetY) {
        // Undoes the previous offset before applying the new one, so translations never pile up on
        // the shared Graphics.
        graphics.translate(-byteI, -byteJ);
        byteI = (byte)offsetX;
        byteJ = (byte)offsetY;
        graphics.translate((int)byteI, (int)byteJ);
    }

    public static final void resetClip() { setClipRect(0, 33  , 132, 119); }
    public static final void setClipRect(int x, int y, int width, int height) {
        // Subtracting the current shake offset keeps the clip fixed on screen while the content
        // moves.
        graphics.setClip(x - byteI, y - byteJ, width, height);
    }
    public static final void intersectClip(int x, int y, int width, int height) {
        graphics.clipRect(x - byteI, y - byteJ, width, height);
    }

    public GameScreen() {
        super(false);
        // While debugFlag is true, paint returns at once, so no frame draws half-built state
        // during construction.
        debugFlag = true;
        World.actorTable = null;
        screenState = 0;
        pendingResume = false;
        // random stays null until the end of the constructor, so randomRange must not run before
        // then.
        random = null;
        randomSeed = 0;
        lastFrameTime = System.currentTimeMillis();
        blinkFlag = true;
        hudVisible = false;
        flagC = false;
        barTimer = 0;
        flipped = false;
        glyphRenderer = new SpriteDrawer();
        drawSprite = new SpriteDrawer();
        effectPlayer = new SpriteDrawer();
        statusSprite = new SpriteDrawer();
        actionButton = new SpriteDrawer();
        hintSprite = new SpriteDrawer();
        bannerFont = new SpriteDrawer();
        bonusShown = false;
        flagC = false;
        playerData = new int[12];
        dropTable = new int[8];
        animFrame = new int[8];
        infoTexts = new String[4];
        flagD = true;
        flagE = true;
        cursorX = 1;
        bonusValues = new int[28];
        levelFlags = new int[10];
        achievementBits = new int[10];
        collectedMask = new int[10];
        bestScore = 0;
        levelCount = 3;
        unlockedLevels = 2;
        phase = 2;
        coins = 0;
        distance = 0;
        bonusMask = 0;
        idleTimer = 0;
        blinkOn = false;
        for (int level = 0; level < 10; level++) {
            // Sets bits 0-3 and every fourth bit from 4 to 28, giving 0x1111111F for each level.
            for (int bit = 0; bit < 4; bit++) { levelFlags[level] |= (1 << bit); }
            for (int bit = 4; bit < 32; bit += 4) { levelFlags[level] |= (1 << bit); }
            collectedMask[level] = 0;
            // Sets every fourth bit from 0 to 28, giving 0x11111111 for each level.
            for (int bit = 0; bit < 32; bit += 4) { achievementBits[level] |= (1 << bit); }
        }
        frameDelay = 0;
        hardMode = false;
        initResources();
        debugFlag = false;
        random = new Random(System.currentTimeMillis());
    }
    public final void showNotify() {
        forceRedraw = true;
        if (pendingResume) {
            pendingResume = false;
            hudVisible = true;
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
        if (screenState == 47) if (bonusPoints == 3) cursorIndex = 1; else cursorIndex = 0;
    }
    public final void refreshScreen() {
        if (pendingResume) {
            pendingResume = false;
            hudVisible = true;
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
    public static final void randomizeStars() {
        for (int star = 0; star < 12; star++) {
            // Fills 12 rows of gridCells with x in 0..255 and y in 0..49.
            gridCells[star][0] = randomRange(0, 256);
            gridCells[star][1] = randomRange(0, 50);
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
            if (debugFlag) return;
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
            randomSeed = random.nextInt();
            if (randomSeed < 0) randomSeed *= -1;
            return min + randomSeed % (max - min);
        } else return max;
    }

    /**
     * A single 143-byte record with id 1 in store "Asphalt2"; read and write offsets must match.
     * Ints are big-endian at 6-45 levelFlags, 46 bonusMask, 50 coins, 54 distance, 58-97
     * collectedMask, 98-137 achievementBits, 138 bestScore. Byte 142 is flagC. Nothing is read or
     * written when hardMode is set.
     */
    public static final boolean saveOrLoadRecords(boolean write) {
        if (hardMode) return false;
        if (!write) {
            try {
                RecordStore store = RecordStore.openRecordStore("Asphalt2", true);
                // An empty store means nothing was saved yet and leaves all defaults in place.
                if (store.getNumRecords() == 0) return false;
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                flagE = record[0] != 0;
                cursorX = record[1];
                flagD = record[2] != 0;
                phase = record[3];
                levelCount = record[4];
                unlockedLevels = record[5];
                for (int i = 0; i < 10; i++) {
                    levelFlags[i] = (record[6 + i * 4 + 3] & 255 | (record[6 + i * 4 + 2] & 255) << 8 | (record[6 + i * 4 + 1] & 255) << 16 | (record[6 + i * 4] & 255) << 24);
                }
                bonusMask = (record[49] & 255 | (record[48] & 255) << 8 | (record[47] & 255) << 16 | (record[46] & 255) << 24);
                coins = (record[53] & 255 | (record[52] & 255) << 8 | (record[51] & 255) << 16 | (record[50] & 255) << 24);
                distance = (record[57] & 255 | (record[56] & 255) << 8 | (record[55] & 255) << 16 | (record[54] & 255) << 24);
                for (int i = 0; i < 10; i++) {
                    collectedMask[i] = (record[58 + i * 4 + 3] & 255 | (record[58 + i * 4 + 2] & 255) << 8 | (record[58 + i * 4 + 1] & 255) << 16 | (record[58 + i * 4] & 255) << 24);
                }
                for (int i = 0; i < 10; i++) {
                    achievementBits[i] = (record[98 + i * 4 + 3] & 255 | (record[98 + i * 4 + 2] & 255) << 8 | (record[98 + i * 4 + 1] & 255) << 16 | (record[98 + i * 4] & 255) << 24);
                }
                bestScore = (record[141] & 255 | (record[140] & 255) << 8 | (record[139] & 255) << 16 | (record[138] & 255) << 24);
                flagC = record[142] != 0;
            } catch (Exception ignored) {
                return false;
            }
        } else {
            try {
                byte[] data = new byte[143];
                RecordStore store = RecordStore.openRecordStore("Asphalt2", true);
                data[0] = (byte)(flagE ? 1 : 0);
                // These fields are stored as one signed byte each, so only -128..127 survives a
                // round trip.
                data[1] = (byte) cursorX;
                data[2] = (byte)(flagD ? 1 : 0);
                data[3] = (byte) phase;
                data[4] = (byte) levelCount;
                data[5] = (byte) unlockedLevels;
                for (int i = 0; i < 10; i++) {
                    data[6 + i * 4] = (byte)(levelFlags[i] >>> 24);
                    data[6 + i * 4 + 1] = (byte)(levelFlags[i] >>> 16 & 255);
                    data[6 + i * 4 + 2] = (byte)(levelFlags[i] >>> 8 & 255);
                    data[6 + i * 4 + 3] = (byte)(levelFlags[i] & 255);
                }
                data[46] = (byte)(bonusMask >>> 24);
                data[47] = (byte)(bonusMask >>> 16 & 255);
                data[48] = (byte)(bonusMask >>> 8 & 255);
                data[49] = (byte)(bonusMask & 255);
                data[50] = (byte)(coins >>> 24);
                data[51] = (byte)(coins >>> 16 & 255);
                data[52] = (byte)(coins >>> 8 & 255);
                data[53] = (byte)(coins & 255);
                data[54] = (byte)(distance >>> 24);
                data[55] = (byte)(distance >>> 16 & 255);
                data[56] = (byte)(distance >>> 8 & 255);
                data[57] = (byte)(distance & 255);
                for (int i = 0; i < 10; i++) {
                    data[58 + i * 4] = (byte)(collectedMask[i] >>> 24);
                    data[58 + i * 4 + 1] = (byte)(collectedMask[i] >>> 16 & 255);
                    data[58 + i * 4 + 2] = (byte)(collectedMask[i] >>> 8 & 255);
                    data[58 + i * 4 + 3] = (byte)(collectedMask[i] & 255);
                }
                for (int i = 0; i < 10; i++) {
                    data[98 + i * 4] = (byte)(achievementBits[i] >>> 24);
                    data[98 + i * 4 + 1] = (byte)(achievementBits[i] >>> 16 & 255);
                    data[98 + i * 4 + 2] = (byte)(achievementBits[i] >>> 8 & 255);
                    data[98 + i * 4 + 3] = (byte)(achievementBits[i] & 255);
                }
                data[138] = (byte)(bestScore >>> 24);
                data[139] = (byte)(bestScore >>> 16 & 255);
                data[140] = (byte)(bestScore >>> 8 & 255);
                data[141] = (byte)(bestScore & 255);
                data[142] = (byte)(flagC ? 1 : 0);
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
        frameData2 = new byte[113][];
        spriteSets = new SpriteSet[42];
        buildSineTable();
        loadFonts();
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
        // meshVertices serves as the scratch pixel buffer. It must hold at least one row, or
        // rowsPerChunk is 0 and the loop never advances.
        int rowsPerChunk = meshVertices.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int chunkEnd = 0;
        for (int chunkStart = 0; chunkStart < height; chunkStart = chunkEnd) {
            chunkEnd += rowsPerChunk;
            if (chunkEnd > height) chunkEnd = height;
            image.getRGB(meshVertices, 0, width, 0, chunkStart, width, chunkEnd - chunkStart);
            for (int pixel = 0; pixel < (chunkEnd - chunkStart) * width; pixel++) {
                // Averages the three colour channels. The written pixel has no alpha bits and is
                // drawn with alpha processing off.
                int gray = ((meshVertices[pixel] & 255) + (meshVertices[pixel] >> 8 & 255) + (meshVertices[pixel] >> 16 & 255)) / 3;
                meshVertices[pixel] = gray + (gray << 8) + (gray << 16);
            }
            imageGraphics.drawRGB(meshVertices, 0, width, 0, chunkStart, width, chunkEnd - chunkStart, false);
        }
    }
    public static final int scaleForScreen(int value) {
        if (value == 0) return 0;
        // E.g. value 2560 gives 36 when flagE is set and 22 otherwise.
        if (flagE) return (value * 36 + 18) / 2560;
        else return (value * 22 + 11) / 2560;
    }
    public static final String formatNumber(int value) {
        String digits;
        String result = digits = "" + value;
        // Only the last three digits are split off, e.g. 1234567 becomes "1234 567".
        if (digits.length() > 3) result = digits.substring(0, digits.length() - 3) + " " + digits.substring(digits.length() - 3, digits.length());
        return result;
    }
    public static final boolean hasMoreStages() {
        if (carClass <= bonusThreshold && (World.actorTable[0][4] > 0 || currentScreen != 18)) return false;
        return true;
    }
}
