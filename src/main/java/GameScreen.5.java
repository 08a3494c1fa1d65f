import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas: prepares the scaled row images, builds the fixed-point sine table,
 * draws the menus and keeps track of unlocks and score bonuses.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static Graphics graphics;
    public static int frameDelay;
    public static long lastFrameTime;
    public static int timeStep;
    public static int cameraX3;
    public static boolean running;
    public static boolean paused;
    public static int gameState;
    public static boolean soundEnabled;
    public static int cursorIndex;
    public static int bonusPoints;
    public static int carIndex;
    public static boolean gameOver;
    public static int[] playerData;
    public static int[] dropTable;
    public static int[] animFrame;
    public static int[][][] carStats;
    public static String[] infoTexts;
    public static Image[] images;
    public static int selectedItem;
    public static int[] bonusValues;
    public static boolean metricUnits;
    public static int money;
    public static int bestScore;
    public static int levelCount;
    public static int unlockedLevels;
    public static int phase;
    public static int[] challengeMask;
    public static int coins;
    public static int unlockMask;
    public static int bonusMask;
    public static int[] newChallengeMask;
    public static int[] achievementBits;
    public static int bonusMeter;
    public static int baseBonus;
    public static int score;
    public static int coinCount;
    public static int currentLevel;
    public static int gearTimer;
    public static int cooldown;
    public static int depthScale;
    public static int brakeTimer;
    public static int animStep;
    public static int currentScreen;
    public static byte carClass;
    public static int bonusTimer;
    public static boolean drawHud;
    public static short boostAmount;
    public static SpriteSheet[] spriteSets;
    public static Image[][] frameImages;
    /**
     * 2048 entries per turn, sine scaled to 2048 per unit.
     */
    public static short[] sineTable;
    public static SpriteRenderer glyphRenderer;
    public static SpriteRenderer drawSprite;
    public static boolean flipped;
    public static short[][] fontHeaders;
    public static byte[][] stringTable;
    public static int[] pickupIds;
    public static int topTintColor;
    public static int bottomTintColor;
    public static Image[][] cachedImages;
    public static int clipMaxX;
    public static int clipMinX;
    public static int imageBaseHeight;
    public static byte[][] rawImages;
    public static PlayerCar player;
    /**
     * Each threshold table must ascend for updateUnlocks to count correctly.
     */
    public static int[] levelThresholds = {0, 0, 5000, 60000, 120000, 200000, 300000, 500000};
    public static int[] thresholdsB = {0, 0, 0, 50000, 100000, 150000, 225000, 300000, 400000, 600000};
    public static int[] rankThresholds = {0, 0, 20000, 90000};
    public static String[] classLetters = {"V", "I", "L"};
    /**
     * One row per car, indexed by playerData[0].
     */
    public static byte[][] buttonCodes = {
        {
            55, 56, 57, 58
        },
        {
            59, 60, 61, 62
        },
        {
            63, 64
        },
        {
            65, 66, 67, 68
        },
        {
            69, 70, 71, 72
        },
        {
            73, 74, 75, 76
        },
        {
            77, 78, 79
        },
        {
            81, 80
        },
        {
            83, 82
        },
        {
            84, 85
        }
    };
    public static int currentFlag;
    public static int previousFlag;
    /** Pi in 16.16 fixed point. */
    public static int circleUnits = 205887;
    public static int screenState;
    /** Half of circleUnits. */
    public static int halfCircle = circleUnits / 2;

    public static final void preloadFrames() {
        clipMinX = 4;
        clipMaxX = 512;
        cachedImages = new Image[2][1024];
        imageBaseHeight = 2;
        byte[][] images2 = new byte[2][];
        expandTiles(images2, rawImages);
        buildScaledImages(images2, cachedImages, clipMaxX, clipMinX, 0,
                imageBaseHeight, topTintColor, bottomTintColor, pickupIds[5], pickupIds[4], pickupIds[3]);
        // The source data and pickupIds are released after use, so this can run only once per
        // load.
        rawImages[1] = null;
        rawImages[0] = null;
        rawImages = null;
        images2[1] = null;
        images2[0] = null;
        pickupIds = null;
        System.gc();
    }

    /**
     * Copies both tile sets into buffers of double width; the left half of each row
     * is mirrored into the right half.
     */
    public static final void expandTiles(byte[][] images2, byte[][] rawImages) {
        for (int r = 0; r < 2; r++) {
            int width = rawImages[r][0] & 0xff;
            int height = rawImages[r][1] & 0xff;
            int doubledWidth = width * 2;
            // Layout: 2 header bytes, 768 palette bytes, then one palette index per pixel.
            images2[r] = new byte[770 + doubledWidth * height];
            // The width is kept in one byte, so source tiles must be at most 127 pixels wide for
            // the doubled value to fit.
            images2[r][0] = (byte) doubledWidth;
            images2[r][1] = (byte) height;
            // two header bytes are followed by a 256 entry RGB palette
            System.arraycopy(rawImages[r], 2, images2[r], 2, 768);
            int indexInSlice2 = 770;
            int rowIndex2 = 770;
            for (int l1 = 0; l1 < height; l1++) {
                System.arraycopy(rawImages[r], indexInSlice2, images2[r], rowIndex2, width);
                indexInSlice2 += width;
                rowIndex2 += doubledWidth;
            }
            int readIndex = 770;
            int writeIndex = 770 + doubledWidth - 1;
            for (int l1 = 0; l1 < height; l1++) {
                // Copies the left half reversed into the right half, so every row becomes mirror
                // symmetric.
                for (int k = doubledWidth >> 1; k != 0; k--) {
                    images2[r][writeIndex--] = images2[r][readIndex++];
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
     * Builds one image for every width from clipMinX to clipMaxX (in steps of 2) for both
     * tile sets. Widths beyond the effect limits get their palette tinted towards the given colours.
     */
    public static final void buildScaledImages(byte[][] rawImages, Image[][] frameImages5, int clipMaxX, int clipMinX,
            int lowerEffectLimit, int imageHeight, int lowerStartColor, int upperStartColor,
            int lowerEffectStart, int upperEffectEnd, int heightStep) {
        // Holds two lines of the widest image.
        int[] finalImage = new int[clipMaxX * 2];
        int[] largeColorPalette = new int[256];
        for (int currHeight = 0; currHeight < 2; currHeight++) {
            int rowCount = rawImages[currHeight][1] & 0xff;
            int level = 0;
            int yRoad = clipMinX;
            int colorScale = 0;
            while (yRoad <= clipMaxX) {
                int colorAdd = 0;
                if (yRoad >= lowerEffectStart) {
                    // The tint grows from 0 at lowerEffectStart to 256, the pure colour, at
                    // clipMaxX; e.g. start 384 and width 448 give 128, a half tint.
                    // lowerEffectStart must differ from clipMaxX, and upperEffectEnd from
                    // clipMinX, or these divisions fail.
                    colorAdd = ((yRoad - lowerEffectStart) << 8) / (clipMaxX - lowerEffectStart);
                    colorScale = lowerStartColor;
                } else if (yRoad <= upperEffectEnd) {
                    colorAdd = ((upperEffectEnd - yRoad) << 8) / (upperEffectEnd - clipMinX);
                    colorScale = upperStartColor;
                }
                if (colorAdd != 0) {
                    fillTintedPalette(largeColorPalette, rawImages[currHeight], colorScale, colorAdd, -1);
                } else {
                    fillPalette(largeColorPalette, rawImages[currHeight], -1);
                }
                // The source row comes from the reciprocal of the width, so narrow images sample
                // further down the tile; e.g. width 4 gives rowStep 64000. heightStep must not be
                // zero.
                int rowStep = 256000 / yRoad;
                int scaledRow = rowStep * (rowCount - 1) / heightStep;
                int row = scaledRow % rowCount;
                blendRow(finalImage, largeColorPalette, rawImages[currHeight], 0, yRoad, row);
                // second line of the image is a copy of the first
                System.arraycopy(finalImage, 0, finalImage, yRoad, yRoad);
                // With clipMinX 4 and clipMaxX 512 this fills levels 0 to 254, each image yRoad
                // wide and imageHeight rows high.
                frameImages5[currHeight][level] = Image.createRGBImage(finalImage, yRoad, imageHeight, false);
                yRoad += 2;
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
        int segment = (rowWidth << 8) / width;
        position += (segment >> 1);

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
                int s3 = s2 | ((co0 & 0xff0000) * (255 - fraction) + (co1 & 0xff0000) * fraction) / 255 & 0xff0000;
                int finalColor = s3 | ((co0 & ~0xffffff) * (255 - fraction) + (co1 & ~0xffffff) * fraction) / 255 & ~0xffffff;
                colors[start++] = finalColor;
                colors[width] = finalColor;
            } else {
                colors[start++] = palette[rowData[position >> 8] & 0xff];
                colors[width] = palette[rowData[position >> 8] & 0xff];
            }
            position += segment;
        }
    }

    /**
     * Loads the palette of rowData, blended towards color by intensity/256.
     */
    public static final void fillTintedPalette(int[] palette, byte[] rowData, int color, int intensity, int inverse) {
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
            // The entry equal to inverse becomes fully transparent and -1 matches none. The three
            // bytes are read first so c stays aligned.
            if (k == inverse) {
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

    public static final void fillPalette(int[] palette, byte[] rowData, int inverse) {
        // the palette starts after the two header bytes
        int c = 2;
        int k = 0;
        while (k < 256) {
            final int r = rowData[c++] & 0xff;
            final int g = rowData[c++] & 0xff;
            final int b = rowData[c++] & 0xff;
            if (k == inverse) {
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
        final long tempLong = (long) a * b;
        return (int) (tempLong >> 16);
    }

    /** Sine of a 16.16 fixed point angle in radians, by a short polynomial. */
    public static final int computeSine(int x) {
        int sign = 1;
        // fold the angle into the first quarter
        if (x > halfCircle && x <= circleUnits) {
            x = circleUnits - x;
        } else if (x > circleUnits && x <= circleUnits + halfCircle) {
            x -= circleUnits;
            sign = -1;
        } else if (x > circleUnits + halfCircle) {
            x = (circleUnits << 1) - x;
            sign = -1;
        }
        int x2 = multiplyFixed(x, x);
        int sina = multiplyFixed(498, x2);
        sina = multiplyFixed(sina - 10882, x2);
        return sign * multiplyFixed(sina + 65536, x);
    }

    public static final void buildSineTable() {
        try {
            int l = 0;
            sineTable = new short[2048 + 512];
            for (int i = 0; i < 2048 + 512; i++) {
                l = 0;
                // i * 2 * circleUnits stays under the int limit up to i = 2559, about 1.05e9;
                // dividing by 2048 makes 2048 entries one full turn.
                l = (i * 2 * circleUnits) / 2048;
                // Keeps sine at 2048 per unit: 65536 >> 4 is 4096, halved to 2048, which fits a
                // short. Entry 512 is a quarter turn, about 2048.
                sineTable[i] = (short) ((computeSine(l) >> 4) / 2);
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
        drawSprite.sheet = spriteSets[3];
        drawSprite.setFrame(1);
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
        drawSprite.sheet = spriteSets[3];
        glyphRenderer.sheet = spriteSets[1];
        glyphRenderer.flags = 0;
        if (leftText != -1) {
            drawSprite.setFrame(2);
            drawSprite.draw(0, 176);
            drawBytesText(stringTable[leftText], 1, 5, 171, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightText != -1) {
            drawSprite.setFrame(3);
            drawSprite.draw(132, 176);
            drawBytesText(stringTable[rightText], 1, 127, 171, Graphics.BOTTOM | Graphics.RIGHT);
        }
        glyphRenderer.sheet = spriteSets[0];
        glyphRenderer.flags = 0;
    }

    /**
     * Moves the cursor on newly pressed keys. Returns 1 on select, -1 on back, else 0;
     * bit 0 and bit 1 of flag enable the sound for select and back.
     */
    public static final int handleNavigation(int optionsCount, int flag) {
        int selectionState = 0;
        // Only keys pressed since the previous frame count, so a held key moves once. When several
        // are new, the earlier test wins. The cursor wraps at both ends; optionsCount must be at
        // least 1.
        if ((currentFlag & ~previousFlag & 0x201) != 0) {
            cursorIndex = cursorIndex == 0 ? optionsCount - 1 : cursorIndex - 1;
        } else if ((currentFlag & ~previousFlag & 0x8002) != 0) {
            cursorIndex = cursorIndex == optionsCount - 1 ? 0 : cursorIndex + 1;
        } else if ((currentFlag & ~previousFlag & 0x201010) != 0) {
            selectionState = 1;
            if ((flag & 1) != 0) {
                playMusic(4, 1);
            }
        } else if ((currentFlag & ~previousFlag & 0x400000) != 0) {
            selectionState = -1;
            if ((flag & 2) != 0) {
                playMusic(4, 1);
            }
        }
        return selectionState;
    }

    public static final void pushMenuState() {
        glyphRenderer.sheet = spriteSets[0];
        glyphRenderer.flags = 0;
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
        // carIndex is the depth of a menu stack: animFrame keeps the cursor of each level and
        // dropTable its screenState. Pushing past the array length throws.
        animFrame[carIndex] = cursorIndex;
        images = null;
        gameOver = false;
        cursorIndex = 0;
        bonusPoints = 0;
        carIndex++;
        dropTable[carIndex] = screenState;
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
        // gameOver records the direction of the last change, which scrollOffset uses for its sign.
        gameOver = true;
        cursorIndex = 0;
        bonusPoints = 0;
        // Popping at depth 0 would index -1. The cursor restored below overrides the reset above.
        dropTable[carIndex] = 0;
        carIndex--;
        screenState = dropTable[carIndex];
        cursorIndex = animFrame[carIndex];
        System.gc();
    }

    public static final int scrollOffset(int spacing) {
        int min = 0;
        if (gameOver) {
            // E.g. cameraX3 4 and spacing 1 give 2 rows, so -40.
            min = cameraX3 - 1 - spacing;
            min = min < 0 ? 0 : min;
            return min * -20;
        }
        min = spacing - 5 + (cameraX3 - 1);
        min = min < 0 ? 0 : min;
        return min * 20;
    }

    /**
     * Decodes the selected car's upgrade bitmask into the 8 selections of playerData.
     */
    public static final void decodeSelections() {
        int carId = playerData[0];
        // One bit per choice, four per slot: bit k sets slot k / 4 to k % 4. A slot with no bit
        // keeps its old value; with several bits, the highest wins.
        for (int k = 0; k < 32; k++) {
            if ((achievementBits[carId] & (1 << k)) != 0) {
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
            achievementBits[carId] &= ~(0xf << (k * 4));
            achievementBits[carId] |= (1 << (k * 4 + value));
        }
    }

    public static final void drawUpgradeSlots() {
        int carId = playerData[0];
        for (int slot = 0; slot < buttonCodes[carId].length; slot++) {
            if (slot == 0) {
                int currLevel;
                if (carId >= levelCount) {
                    currLevel = carStats[carId][0][6];
                } else {
                    currLevel = playerData[4];
                }
                // Locked cars take the first slot's level from their stats instead of the player's
                // choice.
                sliceBlockImage(buttonCodes[carId][slot], currLevel, 1);
            } else if (slot == 1) {
                sliceBlockImage(buttonCodes[carId][slot], 0, 1);
            } else if (slot == 2 && playerData[7] != 0) {
                // A stored 0 means nothing fitted; other values pick frame value - 1.
                sliceBlockImage(buttonCodes[carId][slot], playerData[7] - 1, 1);
            } else if (slot == 3 && playerData[6] != 0) {
                sliceBlockImage(buttonCodes[carId][slot], playerData[6] - 1, 1);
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
        // Cars at or past levelCount are locked and show placeholders.
        if (carId < levelCount) {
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
        drawSprite.sheet = spriteSets[5 + carID];
        drawSprite.setFrame(0);
        drawSprite.draw(carX, carY);
        if (playerData[6] != 0) {
            drawSprite.setFrame(5);
            drawSprite.draw(carX, carY);
        }
        drawSprite.setFrame(2 + playerData[5]);
        drawSprite.draw(carX, carY);
        if (playerData[7] != 0) {
            drawSprite.setFrame(6);
            drawSprite.draw(carX, carY);
        }
    }

    /**
     * Unlocks ranks, levels, cars and challenges reached by the best score.
     */
    public static final void updateUnlocks() {
        int index;
        // Each loop counts entries reached and stops at the first one not met. Bits are added only
        // beyond the previous count, and the increase is stored in bonusValues. E.g. bestScore
        // 70000 reaches 3 ranks, 4 levels and 4 cars.
        for (index = 0; index < 4 && bestScore >= rankThresholds[index]; index++) {
            if (index >= phase) {
                bonusMask = bonusMask | (1 << index);
            }
        }
        if (phase < index) {
            bonusValues[24] = index - phase;
            phase = index;
        }
        for (index = 0; index < 8 && bestScore >= levelThresholds[index]; index++) {
            if (index >= unlockedLevels) {
                unlockMask = unlockMask | (1 << index);
            }
        }
        if (unlockedLevels < index) {
            bonusValues[25] = index - unlockedLevels;
            unlockedLevels = index;
        }
        for (index = 0; index < 10 && bestScore >= thresholdsB[index]; index++) {
            if (index >= levelCount) {
                coins = coins | (1 << index);
            }
        }
        if (levelCount < index) {
            bonusValues[26] = index - levelCount;
            levelCount = index;
        }

        for (int k = 0; k < 10; k++) {
            for (int s = 0; s < 32; s++) {
                int tempInt;
                // 65535 marks an unused challenge
                if (carStats[k][1 + s][1] != 65535 && (challengeMask[k] & (1 << s)) == 0
                        && (tempInt = carStats[k][1 + s][1] * 1000) < bestScore) {
                    bonusValues[27]++;
                    challengeMask[k] |= (1 << s);
                    newChallengeMask[k] |= (1 << s);
                }
            }
        }
    }

    public static final void addScore(boolean idown, int speedFactor, int speedFactor2,
            int multiBonus, int statIndex, int counterIndex) {
        int tempInt;
        // Points double while coinCount is positive.
        tempInt = speedFactor * (coinCount > 0 ? 2 : 1);

        bonusMeter += speedFactor2;
        baseBonus += multiBonus;
        // In mode 3 the score falls and stays at least 0, but the stat entry falls by the full
        // amount.
        if (playerData[2] == 3 && idown) {
            score -= tempInt;
            if (score < 0) {
                score = 0;
            }
            if (Math.abs(speedFactor) != 2000) {
                Math.abs(speedFactor);
            }
            bonusValues[statIndex] += -tempInt;
        } else {
            score += tempInt;
            bonusValues[statIndex] += tempInt;
        }
        if (counterIndex != -1) {
            bonusValues[counterIndex]++;
        }
    }

    public static final void applyEvent(int event) {
        int car = playerData[2];
        switch (event) {
            case 1:
                // Timers gather milliseconds and pay once per full second, keeping the rest; e.g.
                // 1500 ms pays once and leaves 500. At most one payment per call, and exactly 1000
                // waits for the next step.
                depthScale += timeStep;
                if (depthScale > 1000) {
                    depthScale -= 1000;
                    addScore(false, 25, 2, 3, 13, 12);
                }
                break;
            case 2:
                brakeTimer += timeStep;
                if (brakeTimer > 1000) {
                    brakeTimer -= 1000;
                    addScore(false, 50, 3, 4, 15, 14);
                }
                break;
            case 3:
                addScore(false, 10, 2, 1, 17, -1);
                break;
            case 4:
                if (player.speed > 0) {
                    gearTimer += timeStep;
                    if (gearTimer > 1000) {
                        gearTimer -= 1000;
                        addScore(true, 10, 2, 2, 16, -1);
                    }
                }
                break;
            case 5:
                if (player.speed > 0) {
                    cooldown += timeStep;
                    if (cooldown > 1000) {
                        cooldown -= 1000;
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
                if (car != 3 && player.speed > 10667) {
                    // 10 points per 256 speed units above 10667, plus 50; e.g. speed 13227 gives
                    // 150.
                    boostAmount = (short) (((player.speed - 10667) >> 8) * 10 + 50);
                    addScore(true, boostAmount, 5, 2, 19, -1);
                    playMusic(19, 1);
                    drawHud = true;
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
                int tempRemainder = 250;
                // Event 27 scores negative and then counts as 14 for the screen choice below.
                if (event == 27) {
                    tempRemainder = -250;
                    event = 14;
                }
                addScore(true, tempRemainder, 5, 15, 7, 6);
                break;
            }
            case 15:
            case 16:
                addScore(true, 250, 5, 6, 7, 6);
                break;
            case 18:
            case 19:
            case 24: {
                int tempRemainder = 2000;
                if (event == 24) {
                    tempRemainder = -2000;
                }
                addScore(true, tempRemainder, 15, 200, 5, 4);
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
                if (carClass >= 2) {
                    // Leaves before the caps and the screen choice.
                    return;
                }
                break;
            default:
                break;
        }
        if (bonusMeter > 500) {
            bonusMeter = 500;
        }
        if (currentLevel >= 8) {
            baseBonus = 0;
            currentLevel = 8;
        } else if (baseBonus >= 100) {
            // Every 100 of baseBonus raises currentLevel by one and the rest is dropped; e.g. 250
            // gives +2 and 50 is lost. Capped at 8.
            baseBonus /= 100;
            currentLevel += baseBonus;
            baseBonus = 0;
            if (currentLevel > 8) {
                currentLevel = 8;
            }
        }
        // A new screen replaces the current one when none is running, when its number is higher,
        // or when flipped is set; events 1 to 5 wait until animStep has fallen to -3000.
        if (event >= 1 && (animStep <= 0 || event + 19 - 1 > currentScreen || flipped)) {
            if (event <= 5 && animStep > -3000) {
                return;
            }
            currentScreen = event + 19 - 1;
            animStep = 1000;
        }
    }
}
