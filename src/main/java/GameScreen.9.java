import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game and menu state is static, and tick() advances it by one frame. Every screen assumes a
 * 132 x 176 drawing area, so centred items sit at x 66 and the vertical centre is y 88.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public static int mode = 1;
    public static Graphics graphics;
    public static InputStream inputStream;
    /**
     * Counts ticks. Bit 1 drives the blinking markers, two ticks on and two off.
     */
    public static int frameCounter;
    public static long elapsedTime;
    public static long lastFrameTime;
    public static int timeStep;
    /**
     * Transition countdown, decremented once per tick while it is >= 0 and so resting at -1.
     */
    public static int cameraX3;
    public static boolean blinkFlag;
    public static boolean hudVisible;
    public static int frameDelay;
    public static boolean hardMode;
    public static int countdown;
    public static int animStep2;
    public static int cursorIndex;
    public static int optionIndex;
    public static int carIndex;
    public static boolean scrollUp;
    public static boolean fadeIn;
    /**
     * [0] car, [1] track, [2] mode 0..3, [3] price choice, [4..11] one option per upgrade
     * category. All 12 entries are zeroed when the menus are rebuilt.
     */
    public static int[] playerData;
    /**
     * Menu stack of states. dropTable[carIndex] is the top, and index 0 is reset whenever the
     * stack is rebuilt.
     */
    public static int[] dropTable;
    public static int[] animFrame;
    public static int[][][] carStats;
    public static String[] infoTexts;
    public static Image[] images;
    public static int chosenIndex;
    public static boolean bonusShown;
    /**
     * [0..15] (count, amount) pairs, [16..20] single amounts, [21] deduction, [22] name offset
     * from 69, [23] total, [24..27] counts for screen 31.
     */
    public static int[] bonusValues;
    public static boolean flagB;
    public static boolean flagD;
    public static boolean flagE;
    public static int cursorX;
    public static int bestScore;
    public static int levelCount;
    public static int unlockedLevels;
    public static int phase;
    /**
     * Per car, one owned bit for each category * 4 + option.
     */
    public static int[] levelFlags;
    public static int coins;
    public static int distance;
    public static int bonusMask;
    /**
     * Per car, a blink bit in the same layout as levelFlags, cleared when the part is selected.
     */
    public static int[] collectedMask;
    public static int clearCount;
    public static int actionCounter;
    public static int gearTimer;
    public static int currentLevel;
    public static byte carClass;
    public static long savedTime;
    public static int delayTimer;
    public static int bonusTimer;
    public static boolean drawHud;
    public static Image logoImage;
    public static byte[] frameData;
    public static String playerName;
    public static Sprite[] spriteSets;
    public static Image[][] frameImages;
    public static SpriteDrawer glyphRenderer;
    public static SpriteDrawer drawSprite;
    public static SpriteDrawer leftCache;
    public static SpriteDrawer bottomPainter;
    public static short[][] fontHeaders;
    public static byte[][] stringTable;
    /**
     * In the scrolling-text screen, each row's y position.
     */
    public static int[] pickupIds;
    public static int mapWidth;
    public static byte[][] carSlotDetails;
    public static byte[] packedBytes;
    public static short[] shortTable;
    public static short[] segmentTypes;
    public static int[] segStartIndex;
    public static Actor[] crowds;
    public static int spawnCursor;
    public static int bonusThreshold;
    /**
     * Track tier 0, 1 or 2, selecting entry 80 + tier.
     */
    public static byte[] difficultyIndex = new byte[8];
    /**
     * Price text for each car; the first three cars have 0.
     */
    public static int[] thresholdsB = new int[10];
    public static int[] bonusPrices;
    /**
     * Per car, the image slot ids freed and loaded by the garage. Rows have between 2 and 4
     * entries.
     */
    public static byte[][] buttonCodes;
    /**
     * The current key bits. A bit set here but not in inputMaskPrev is a new press.
     */
    public static int inputMask;
    public static int inputMaskPrev;
    public static int menuOffsetX;
    public static Image backBuffer;
    /**
     * Holds the screen Graphics in state 33 and the buffer's Graphics in state 41.
     */
    public static Graphics nullGraphics;
    public static int gameState;
    public static boolean forceRedraw;

    static {
        // Gives tracks 0..2 tier 0, tracks 3..5 tier 1, and tracks 6..7 tier 2.
        for (int i = 0; i < difficultyIndex.length; i++) {
            if (i < 3) difficultyIndex[i] = 0;
            else if (i < 6) difficultyIndex[i] = 1;
            else difficultyIndex[i] = 2;
        }
        thresholdsB[0] = 0;
        thresholdsB[1] = 0;
        thresholdsB[2] = 0;
        thresholdsB[3] = 50000;
        thresholdsB[4] = 100000;
        thresholdsB[5] = 150000;
        thresholdsB[6] = 225000;
        thresholdsB[7] = 300000;
        thresholdsB[8] = 400000;
        thresholdsB[9] = 600000;
        bonusPrices = new int[3];
        bonusPrices[0] = 10000;
        bonusPrices[1] = 20000;
        bonusPrices[2] = 50000;
        buttonCodes = new byte[10][];
        buttonCodes[0] = new byte[4];
        buttonCodes[0][0] = 55;
        buttonCodes[0][1] = 56;
        buttonCodes[0][2] = 57;
        buttonCodes[0][3] = 58;
        buttonCodes[1] = new byte[4];
        buttonCodes[1][0] = 59;
        buttonCodes[1][1] = 60;
        buttonCodes[1][2] = 61;
        buttonCodes[1][3] = 62;
        buttonCodes[2] = new byte[2];
        buttonCodes[2][0] = 63;
        buttonCodes[2][1] = 64;
        buttonCodes[3] = new byte[4];
        buttonCodes[3][0] = 65;
        buttonCodes[3][1] = 66;
        buttonCodes[3][2] = 67;
        buttonCodes[3][3] = 68;
        buttonCodes[4] = new byte[4];
        buttonCodes[4][0] = 69;
        buttonCodes[4][1] = 70;
        buttonCodes[4][2] = 71;
        buttonCodes[4][3] = 72;
        buttonCodes[5] = new byte[4];
        buttonCodes[5][0] = 73;
        buttonCodes[5][1] = 74;
        buttonCodes[5][2] = 75;
        buttonCodes[5][3] = 76;
        buttonCodes[6] = new byte[3];
        buttonCodes[6][0] = 77;
        buttonCodes[6][1] = 78;
        buttonCodes[6][2] = 79;
        buttonCodes[7] = new byte[2];
        buttonCodes[7][0] = 81;
        buttonCodes[7][1] = 80;
        buttonCodes[8] = new byte[2];
        buttonCodes[8][0] = 83;
        buttonCodes[8][1] = 82;
        buttonCodes[9] = new byte[2];
        buttonCodes[9][0] = 84;
        buttonCodes[9][1] = 85;
    }

    // Per-frame update of the loading screens and menus; each menu state builds its images once and then
    // falls through to the state that draws it and handles its keys.
    public static final void tick() {
        int arrayIndex;
        int arrayIndex2;
        int length;
        int length2;
        int length3;
        int key;
        // The frame step is fixed at 110 ms. elapsedTime grows by exactly that much per tick
        // whatever the real time was, and lastFrameTime is only recorded.
        blinkFlag = !blinkFlag;
        timeStep = 110;
        lastFrameTime = System.currentTimeMillis();
        elapsedTime += ((long) timeStep);
        frameCounter += 1;
        // cameraX3 is a transition countdown that stops at -1. Menus set it to 6 to run a slide,
        // draw the selection bar once it is below 1, and some screens ignore keys until it is
        // negative.
        if (cameraX3 >= 0) {
            cameraX3--;
        }
        updateKeys();
        // Music 0 is restarted for states 5..39 except the garage states 11..16 and the result
        // states 31 and 32. Music 1 is restarted for 11..16. Neither restarts while a sound is
        // playing or a transition is running.
        if (gameState < 40 && gameState > 4 && (gameState < 11 || gameState > 16) && gameState != 31
                && gameState != 32 && !isSoundPlaying() && cameraX3 < 0) {
            playMusic(0, 1);
        }
        if (gameState >= 11 && gameState <= 16 && !isSoundPlaying() && cameraX3 < 0) {
            playMusic(1, 1);
        }
        switch (gameState) {
            case 0:
                gameState = 1;
                animStep2 = 0;
                // A false result from the call with false is followed by a call with true.
                if (!saveOrLoadRecords(false)) {
                    saveOrLoadRecords(true);
                }
            case 1:
            case 2:
            case 3: {
                drawHud = false;
                bonusTimer = 0;
                if (hudVisible) {
                    setClipRect(0, 0, 132, 176);
                    graphics.setColor(0);
                    fillRect(0, 0, 132, 176);
                }
                if (gameState == 1 && (animStep2 == 0 || forceRedraw)) {
                    if (frameImages[0][0] == null) {
                        loadPack("/SPRITE.pak", 0, 0, 1);
                    }
                    setClipRect(0, 0, 132, 176);
                    graphics.setColor(0);
                    fillRect(0, 0, 132, 176);
                    drawImage(frameImages[0][0], 66, 88, 3);
                }
                // Loading takes 19 steps, one per tick. State 3 passes false to loadResources and
                // the other loading states pass true.
                if (animStep2 < 19) {
                    if (gameState == 3) {
                        loadResources(animStep2++, false);
                    } else {
                        loadResources(animStep2++, true);
                    }
                    if (gameState == 2) {
                        glyphRenderer.frame = spriteSets[0];
                        glyphRenderer.state = 0;
                        drawBytesText(stringTable[0], 0, 65, 88, 17);
                    }
                    drawProgressBarAt(66, 164, animStep2, 19);
                }
                // In state 1 the countdown is set to 3000 once step 2 is reached, and it loses 110
                // per tick. It goes negative after 28 ticks, about 3 s, and only then can the
                // step-19 branch run, so the logo stays up even if loading finishes first. States
                // 2 and 3 never consult the countdown.
                if (gameState == 1 && animStep2 == 2) {
                    countdown = 3000;
                } else if (gameState == 1 && countdown >= 0) {
                    countdown -= timeStep;
                } else if (animStep2 == 19) {
                    int menuStart = 0;
                    if (gameState == 1) {
                        gameState = 4;
                        cursorIndex = 0;
                    } else if (gameState == 3) {
                        gameState = 7;
                        // Row 4 of the main menu is the entry that leads to state 33, so returning
                        // from that reload puts the cursor back on it.
                        menuStart = 4;
                    } else if (gameState == 2) {
                        glyphRenderer.frame = spriteSets[1];
                        glyphRenderer.state = 0;
                        // After a race, the result screen is chosen by playerData[2]: modes 0, 1,
                        // 2 and 3 go to 23, 25, 27 and 29.
                        if (bonusShown) {
                            if (playerData[2] == 0) {
                                gameState = 23;
                            } else if (playerData[2] == 1) {
                                gameState = 25;
                            } else if (playerData[2] == 2) {
                                gameState = 27;
                            } else if (playerData[2] == 3) {
                                gameState = 29;
                            }
                            cameraX3 = 1;
                        } else if (!flagB) {
                            gameState = 7;
                            pushMenuState();
                            carIndex = 0;
                            dropTable[carIndex] = gameState;
                            animFrame[carIndex] = 0;
                            gameState = 9;
                            pushMenuState();
                            for (arrayIndex = 0; arrayIndex < 12; arrayIndex++) {
                                playerData[arrayIndex] = 0;
                            }
                            sliceBlockImage(1, 1, 1);
                        } else {
                            gameState = 7;
                        }
                        bonusShown = false;
                    }
                    // The images that only the loading screen used are released before the menus
                    // allocate their own.
                    clearImageSlots(0);
                    System.gc();
                    if (gameState == 7) {
                        cursorIndex = menuStart;
                        carIndex = 0;
                        dropTable[carIndex] = gameState;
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
                drawSoftKeys(-1, 87);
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
                    // Row 0 gives cursorX 1 and row 1 gives 0. cursorX is later the 0..3 value
                    // stepped in the options screen.
                    if (cursorIndex == 0) {
                        cursorX = 1;
                    } else {
                        cursorX = 0;
                    }
                    glyphRenderer.frame = spriteSets[1];
                    glyphRenderer.state = 0;
                    gameState = 5;
                    cursorIndex = 0;
                    break;
                } else {
                    break;
                }
            case 5:
                sliceBlockImage(1, 0, 1);
                clearKeys();
                gameState = 6;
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
                    gameState = 7;
                    cursorIndex = 0;
                    carIndex = 0;
                    dropTable[carIndex] = gameState;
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
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 0;
                for (arrayIndex2 = 0; arrayIndex2 < 7; arrayIndex2++) {
                    try {
                        images[arrayIndex2] = createBytesImage(stringTable[2 + arrayIndex2], 0, 20);
                    } catch (Exception ee) {
                        new StringBuffer().append("1st i=").append(arrayIndex2).append(" ").append(ee).toString();
                    }
                }
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 2;
                for (arrayIndex2 = 7; arrayIndex2 < 14; arrayIndex2++) {
                    try {
                        images[arrayIndex2] = createBytesImage(stringTable[2 + (arrayIndex2 - 7)], 0, 20);
                    } catch (Exception ee2) {
                        new StringBuffer().append("2nd i=").append(arrayIndex2).append(" ").append(ee2).toString();
                    }
                }
                clearKeys();
                gameState = 8;
                // A value of 6 starts the slide-in. The selection bar appears when cameraX3 drops
                // below 1.
                cameraX3 = 6;
                flagB = false;
            case 8:
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 0);
                fillRect(0, 163, 132, 13);
                drawImage(frameImages[1][0], 66, 0, 17);
                drawPanel(0, 163);
                drawSoftKeys(-1, 87);
                if (cameraX3 < 1) {
                    drawSelectionBar(20, 52, fontHeaders[0][1] + 2, true);
                }
                for (arrayIndex2 = 0; arrayIndex2 < 7; arrayIndex2++) {
                    arrayIndex = arrayIndex2 == cursorIndex ? arrayIndex2 + 7 : arrayIndex2;
                    try {
                        drawImage(images[arrayIndex], 28 + slideOffset(arrayIndex2),
                                52 + (fontHeaders[0][1] + 2) * arrayIndex2, 6);
                    } catch (Exception ee) {
                        new StringBuffer().append("3rd i=").append(arrayIndex).append(" ").append(ee).toString();
                    }
                }
                key = handleNavigation(7, 1);
                if (key > 0) {
                    // Rows map to states as follows: 0 quick race 40, 1 mode menu 9, 2 garage 11,
                    // 3 options 21, 4 loading 33, 5 scrolling text 37, 6 quit prompt 39.
                    switch (cursorIndex) {
                        case 0:
                            gameState = 40;
                            break;
                        case 1:
                            gameState = 9;
                            break;
                        case 2:
                            gameState = 11;
                            break;
                        case 3:
                            gameState = 21;
                            break;
                        case 4:
                            gameState = 33;
                            break;
                        case 5:
                            gameState = 37;
                            break;
                        case 6:
                            gameState = 39;
                            break;
                        default:
                            break;
                    }
                    pushMenuState();
                    break;
                }
                if (key == 0) {
                    // hidden key sequence; its last key either unlocks everything or adds money
                    switch (frameDelay) {
                        case 0:
                            if (((inputMask & (~inputMaskPrev)) & 0x4000) != 0) {
                                frameDelay++;
                                break;
                            }
                            if (((inputMask & (~inputMaskPrev)) & 0x10500) != 0) {
                                frameDelay = 0;
                            }
                            break;
                        case 1:
                            if (((inputMask & (~inputMaskPrev)) & 0x400) != 0) {
                                frameDelay++;
                                break;
                            }
                            if (((inputMask & (~inputMaskPrev)) & 0x14100) != 0) {
                                frameDelay = 0;
                            }
                            break;
                        case 2:
                            if (((inputMask & (~inputMaskPrev)) & 0x10000) != 0) {
                                frameDelay++;
                                break;
                            }
                            if (((inputMask & (~inputMaskPrev)) & 0x4500) != 0) {
                                frameDelay = 0;
                            }
                            break;
                        case 3:
                            if (((inputMask & (~inputMaskPrev)) & 0x100) != 0) {
                                frameDelay++;
                                break;
                            }
                            if (((inputMask & (~inputMaskPrev)) & 0x14400) != 0) {
                                frameDelay = 0;
                            }
                            break;
                        case 4:
                            // The sequence is 0x4000, 0x400, 0x10000, 0x100, then a fifth key. A
                            // fifth 0x100 sets everything to its maximum, and a fifth 0x400 adds
                            // 10000 to bestScore. At every step only the other keys of the
                            // sequence reset progress; unrelated keys leave it as it is.
                            if (((inputMask & (~inputMaskPrev)) & 0x100) != 0) {
                                playMusic(4, 1);
                                hardMode = true;
                                frameDelay = 0;
                                // These values reach the top of every menu: levelCount 10 cars,
                                // unlockedLevels 8 tracks, phase 4 modes, and all 32 bits set in
                                // each car's levelFlags.
                                bestScore = 10000000;
                                levelCount = 10;
                                unlockedLevels = 8;
                                phase = 4;
                                for (arrayIndex2 = 0; arrayIndex2 < 10; arrayIndex2++) {
                                    levelFlags[arrayIndex2] = -1;
                                }
                                saveProfile();
                                break;
                            }
                            if (((inputMask & (~inputMaskPrev)) & 0x400) != 0) {
                                playMusic(4, 1);
                                frameDelay = 0;
                                bestScore += 10000;
                                saveProfile();
                                break;
                            }
                            if (((inputMask & (~inputMaskPrev)) & 0x14000) != 0) {
                                frameDelay = 0;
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
                    // Modes below phase are selectable. The rest are built from a "~ " prefix and
                    // glyph state 1.
                    if (arrayIndex2 < phase) {
                        glyphRenderer.frame = spriteSets[0];
                        glyphRenderer.state = 0;
                    } else {
                        glyphRenderer.frame = spriteSets[0];
                        glyphRenderer.state = 1;
                    }
                    arrayIndex = 10 + arrayIndex2;
                    if (arrayIndex2 < phase) {
                        images[arrayIndex2] = createBytesImage(stringTable[arrayIndex], 0, 20);
                    } else {
                        images[arrayIndex2] = createTextImageSimple(new StringBuffer().append("~ ").append(new String(stringTable[arrayIndex])).toString(), 0, 20);
                    }
                }
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 2;
                for (arrayIndex2 = 4; arrayIndex2 < 8; arrayIndex2++) {
                    images[arrayIndex2] = createBytesImage(stringTable[10 + (arrayIndex2 - 4)], 0, 20);
                }
                glyphRenderer.frame = spriteSets[1];
                glyphRenderer.state = 0;
                for (arrayIndex2 = 8; arrayIndex2 < 12; arrayIndex2++) {
                    images[arrayIndex2] = renderTextImage(wrapText(stringTable[38 + (arrayIndex2 - 8)], 1, 120, 41), 1, 17, 1);
                }
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 0;
                // The loop above leaves arrayIndex2 at 12, so this header goes into the last slot,
                // which is drawn as images[12].
                images[arrayIndex2] = createBytesImage(stringTable[9], 0, 20);
                clearKeys();
                gameState = 10;
                cameraX3 = 6;
            case 10:
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 0);
                fillRect(0, 163, 132, 13);
                drawImage(frameImages[1][0], 66, 0, 17);
                drawPanel(0, 125);
                fillRect(0, 126, 132, 36);
                drawPanel(0, 163);
                drawSoftKeys(83, 87);
                drawImage(images[12], 66, 42, 17);
                if (cameraX3 < 1) {
                    drawSelectionBar(20, 67, fontHeaders[0][1] + 2, true);
                    drawImage(images[8 + cursorIndex], 66, 126, 17);
                }
                // A mode's bonusMask bit makes its marker blink until the cursor first rests on
                // that row.
                if ((bonusMask & 1 << cursorIndex) != 0) {
                    bonusMask &= ~(1 << cursorIndex);
                }
                for (arrayIndex2 = 0; arrayIndex2 < 4; arrayIndex2++) {
                    arrayIndex = arrayIndex2 == cursorIndex ? arrayIndex2 + 4 : arrayIndex2;
                    if ((bonusMask & 1 << arrayIndex2) != 0 && (frameCounter & 2) != 0) {
                        drawSprite.frame = spriteSets[3];
                        drawSprite.draw(14);
                        drawSprite.draw(23, 67 + (fontHeaders[0][1] + 2) * arrayIndex2);
                    }
                    // Rows for unavailable modes start 9 pixels further left to make room for
                    // their prefix.
                    drawImage(images[arrayIndex], 28 + slideOffset(arrayIndex2) - (arrayIndex2 < phase ? 0 : 9),
                            67 + (fontHeaders[0][1] + 2) * arrayIndex2, 6);
                }
                key = handleNavigation(phase, 3);
                if (key > 0) {
                    // playerData[2] records the mode. Modes 1 and 3 draw a random track here, and
                    // mode 3 goes straight to loading.
                    switch (cursorIndex) {
                        case 0:
                            gameState = 17;
                            playerData[2] = 0;
                            break;
                        case 1:
                            gameState = 19;
                            playerData[2] = 1;
                            playerData[1] = randomRange(0, unlockedLevels);
                            break;
                        case 2:
                            gameState = 17;
                            playerData[2] = 2;
                            break;
                        case 3:
                            gameState = 41;
                            playerData[2] = 3;
                            playerData[1] = randomRange(0, unlockedLevels);
                            break;
                        default:
                            break;
                    }
                    pushMenuState();
                    break;
                }
                if (key < 0) {
                    popMenuState();
                }
                break;
            case 11:
                images = new Image[17];
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 0;
                for (arrayIndex2 = 0; arrayIndex2 < 10; arrayIndex2++) {
                    // Cars at or above levelCount show the stringTable[93] text with their
                    // thresholdsB price. Cars 0..2 have a price of 0.
                    if (arrayIndex2 < levelCount) {
                        images[arrayIndex2] = createBytesImage(stringTable[94 + arrayIndex2], 0, 20);
                    } else {
                        images[arrayIndex2] = createTextImageSimple(new StringBuffer().append(new String(stringTable[93])).append(" ").append(thresholdsB[arrayIndex2]).append(" $").toString(), 0, 20);
                    }
                }
                glyphRenderer.frame = spriteSets[1];
                glyphRenderer.state = 0;
                for (arrayIndex2 = 10; arrayIndex2 < 13; arrayIndex2++) {
                    // arrayIndex covers only 104..106 here.
                    arrayIndex = (104 + arrayIndex2) - 10;
                    if (arrayIndex == 107 && !flagE) {
                        arrayIndex++;
                    }
                    images[arrayIndex2] = createBytesImage(stringTable[arrayIndex], 1, 20);
                }
                glyphRenderer.frame = spriteSets[2];
                glyphRenderer.state = 0;
                images[16] = createTextImageSimple(new String(new StringBuffer().append(bestScore).append(" $").toString()), 2, 20);
                // The stored car and its first option are read only after decodeSelections has
                // run.
                decodeSelections();
                cursorIndex = playerData[0];
                optionIndex = playerData[4];
                drawUpgradeSlots();
                clearKeys();
                gameState = 12;
            case 12:
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 11);
                drawImage(frameImages[1][0], 66, 11, 17);
                fillRect(0, 171, 132, 5);
                graphics.setColor(0);
                drawPanel(0, 163);
                if (cursorIndex < levelCount) {
                    drawSoftKeys(83, 87);
                } else {
                    drawSoftKeys(83, -1);
                }
                drawPanel(0, 5);
                drawPanel(0, 21);
                drawPanel(0, 28);
                drawPanel(0, 69);
                drawPanel(0, 112);
                drawPanel(0, 150);
                graphics.setColor(2894892);
                fillRect(0, 30, 132, 39);
                if (cursorIndex < levelCount) {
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
                if (cursorIndex < levelCount) {
                    drawSprite.frame = spriteSets[5 + cursorIndex];
                    drawSprite.draw(1);
                    drawSprite.draw(0, 14);
                }
                drawSprite.frame = spriteSets[3];
                // The neighbour arrows wrap, so car 0 shows car 9 on the left and car 9 shows car
                // 0 on the right. Locked neighbours use drawSprite state 2.
                arrayIndex2 = cursorIndex == 0 ? 9 : cursorIndex - 1;
                // An arrow is always drawn unless that car's bit in coins is set, and in that case
                // it blinks.
                if ((coins & 1 << arrayIndex2) != 0 && (frameCounter & 2) != 0 || (coins & 1 << arrayIndex2) == 0) {
                    drawSprite.state = (byte) (arrayIndex2 < levelCount ? 0 : 2);
                    drawSprite.draw(0);
                    drawSprite.draw(7, 49);
                }
                arrayIndex = cursorIndex == 9 ? 0 : cursorIndex + 1;
                if ((coins & 1 << arrayIndex) != 0 && (frameCounter & 2) != 0 || (coins & 1 << arrayIndex) == 0) {
                    drawSprite.state = (byte) (arrayIndex < levelCount ? 0 : 2);
                    drawSprite.draw(1);
                    drawSprite.draw(81, 49);
                }
                drawSprite.state = 0;
                if (infoTexts[0] == null) {
                    buildStatTexts(cursorIndex);
                    glyphRenderer.frame = spriteSets[1];
                    glyphRenderer.state = 0;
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
                    if (cursorIndex < levelCount) {
                        playerData[0] = cursorIndex;
                        playerData[4] = optionIndex;
                        saveSelections();
                    }
                    if ((coins & 1 << cursorIndex) != 0) {
                        coins &= ~(1 << cursorIndex);
                    }
                    // The image slots listed in buttonCodes for the car being left are freed
                    // before the next car's images are loaded.
                    for (arrayIndex2 = 0; arrayIndex2 < buttonCodes[cursorIndex].length; arrayIndex2++) {
                        clearImageSlots(buttonCodes[cursorIndex][arrayIndex2]);
                    }
                    if (((inputMask & (~inputMaskPrev)) & 2052) != 0) {
                        cursorIndex = cursorIndex == 0 ? 9 : cursorIndex - 1;
                    } else {
                        cursorIndex = cursorIndex == 9 ? 0 : cursorIndex + 1;
                    }
                    playerData[0] = cursorIndex;
                    decodeSelections();
                    optionIndex = playerData[4];
                    drawUpgradeSlots();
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
                    if (cursorIndex >= levelCount) {
                        break;
                    }
                    optionIndex = optionIndex == 0 ? carStats[cursorIndex][0][6] - 1 : optionIndex - 1;
                    playerData[4] = optionIndex;
                    sliceBlockImage(buttonCodes[cursorIndex][0], optionIndex, 1);
                    break;
                }
                if (((inputMask & (~inputMaskPrev)) & 32770) != 0) {
                    if (cursorIndex >= levelCount) {
                        break;
                    }
                    optionIndex = optionIndex == carStats[cursorIndex][0][6] - 1 ? 0 : optionIndex + 1;
                    playerData[4] = optionIndex;
                    sliceBlockImage(buttonCodes[cursorIndex][0], optionIndex, 1);
                    break;
                }
                if (((inputMask & (~inputMaskPrev)) & 0x201010) != 0) {
                    if (cursorIndex >= levelCount) {
                        break;
                    }
                    // dropTable[carIndex - 1] is the state one level down the stack. Coming from
                    // the main menu (7) the garage goes straight to upgrades (15), and otherwise
                    // it goes to the race-or-tune choice (13). This needs carIndex >= 1.
                    if (dropTable[carIndex - 1] == 7) {
                        gameState = 15;
                    } else {
                        gameState = 13;
                    }
                    coins &= ~(1 << cursorIndex);
                    saveSelections();
                    pushMenuState();
                    playMusic(4, 1);
                    break;
                }
                if (((inputMask & (~inputMaskPrev)) & 4194304) != 0) {
                    // Backing out never leaves a locked car in playerData[0].
                    if (playerData[0] >= levelCount) {
                        playerData[0] = 0;
                    }
                    for (arrayIndex2 = 0; arrayIndex2 < buttonCodes[cursorIndex].length; arrayIndex2++) {
                        clearImageSlots(buttonCodes[cursorIndex][arrayIndex2]);
                    }
                    System.gc();
                    popMenuState();
                    playMusic(4, 1);
                }
                break;
            case 13:
                images = new Image[12];
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 0;
                for (arrayIndex2 = 0; arrayIndex2 < 2; arrayIndex2++) {
                    images[arrayIndex2] = createBytesImage(stringTable[109 + arrayIndex2], 0, 20);
                }
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 2;
                for (arrayIndex2 = 2; arrayIndex2 < 4; arrayIndex2++) {
                    images[arrayIndex2] = createBytesImage(stringTable[109 + (arrayIndex2 - 2)], 0, 20);
                }
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 0;
                // Car names are stringTable[94 + car].
                images[4] = createBytesImage(stringTable[94 + playerData[0]], 0, 20);
                glyphRenderer.frame = spriteSets[1];
                glyphRenderer.state = 0;
                for (arrayIndex2 = 5; arrayIndex2 < 8; arrayIndex2++) {
                    arrayIndex = (104 + arrayIndex2) - 5;
                    if (arrayIndex == 107 && !flagE) {
                        arrayIndex++;
                    }
                    images[arrayIndex2] = createBytesImage(stringTable[arrayIndex], 1, 20);
                }
                glyphRenderer.frame = spriteSets[2];
                glyphRenderer.state = 0;
                images[11] = createTextImageSimple(new String(new StringBuffer().append(bestScore).append(" $").toString()), 2, 20);
                clearKeys();
                gameState = 14;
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
                drawSoftKeys(83, 87);
                drawPanel(0, 5);
                drawPanel(0, 21);
                drawPanel(0, 28);
                drawPanel(0, 69);
                drawPanel(0, 112);
                drawPanel(0, 150);
                graphics.setColor(2894892);
                fillRect(0, 30, 132, 39);
                drawCarSprite(playerData[0], 58, 50);
                drawSprite.frame = spriteSets[5 + playerData[0]];
                drawSprite.draw(1);
                drawSprite.draw(0, 14);
                drawImage(images[4], 16, 13, 6);
                drawSelectionBar(24, 119, fontHeaders[0][1] + 2, true);
                for (arrayIndex2 = 0; arrayIndex2 < 2; arrayIndex2++) {
                    arrayIndex = arrayIndex2 == cursorIndex ? arrayIndex2 + 2 : arrayIndex2;
                    drawImage(images[arrayIndex], 32, 119 + (fontHeaders[0][1] + 2) * arrayIndex2, 6);
                }
                if (infoTexts[0] == null) {
                    buildStatTexts(playerData[0]);
                    glyphRenderer.frame = spriteSets[1];
                    glyphRenderer.state = 0;
                    for (arrayIndex2 = 8; arrayIndex2 < 11; arrayIndex2++) {
                        images[arrayIndex2] = createTextImageSimple(infoTexts[0 + arrayIndex2 - 8], 1, 20);
                    }
                }
                for (arrayIndex2 = 0; arrayIndex2 < 3; arrayIndex2++) {
                    drawImage(images[5 + arrayIndex2], 87, 79 + fontHeaders[1][1] * arrayIndex2, 10);
                    drawImage(images[8 + arrayIndex2], 87 + fontHeaders[0][2], 79 + fontHeaders[1][1] * arrayIndex2, 6);
                }
                drawImage(images[11], 132, 152, 24);
                key = handleNavigation(2, 3);
                if (key > 0) {
                    switch (cursorIndex) {
                        case 0:
                            gameState = 15;
                            break;
                        case 1:
                            gameState = 41;
                            break;
                        default:
                            break;
                    }
                    pushMenuState();
                    break;
                }
                if (key < 0) {
                    popMenuState();
                }
                break;
            case 15:
                images = new Image[22];
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 2;
                for (arrayIndex2 = 0; arrayIndex2 < 8; arrayIndex2++) {
                    images[arrayIndex2] = createBytesImage(stringTable[111 + arrayIndex2], 0, 20);
                }
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 0;
                images[8] = createBytesImage(stringTable[94 + playerData[0]], 0, 20);
                glyphRenderer.frame = spriteSets[1];
                glyphRenderer.state = 0;
                for (arrayIndex2 = 13; arrayIndex2 < 17; arrayIndex2++) {
                    // This covers 104..107. Entry 107 is swapped for 108 while flagE is off.
                    arrayIndex = (104 + arrayIndex2) - 13;
                    if (arrayIndex == 107 && !flagE) {
                        arrayIndex++;
                    }
                    images[arrayIndex2] = createBytesImage(stringTable[arrayIndex], 1, 20);
                }
                glyphRenderer.frame = spriteSets[2];
                glyphRenderer.state = 0;
                images[21] = createTextImageSimple(new String(new StringBuffer().append(bestScore).append(" $").toString()), 2, 20);
                clearKeys();
                optionIndex = playerData[4];
                scrollUp = false;
                fadeIn = true;
                gameState = 16;
                cameraX3 = 6;
                hudVisible = true;
            case 16: {
                setClipRect(0, 0, 132, 176);
                // Between full repaints, only the top strip is restored from a region of
                // frameImages[1][0].
                if (cameraX3 != 5 && !hudVisible && !fadeIn) {
                    drawImageRegion(frameImages[1][0], 0, 69, 132, 31, 0, 0, 82, 20);
                } else {
                    graphics.setColor(0);
                    fillRect(0, 0, 132, 13);
                    drawImage(frameImages[1][0], 66, 13, 17);
                    fillRect(0, 171, 132, 5);
                }
                // The full screen is repainted only on the first slide frame (cameraX3 5), on a
                // one-frame hudVisible or forceRedraw, or after a change flagged by fadeIn.
                if (cameraX3 == 5 || hudVisible || fadeIn || forceRedraw) {
                    graphics.setColor(0);
                    drawPanel(0, 163);
                    if (dropTable[carIndex - 1] == 13) {
                        drawSoftKeys(83, 89);
                    } else {
                        drawSoftKeys(83, -1);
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
                    drawSprite.frame = spriteSets[5 + playerData[0]];
                    drawSprite.draw(1);
                    drawSprite.draw(0, 6);
                    drawImage(images[8], 14, 5, 6);
                    drawSprite.frame = spriteSets[3];
                    for (arrayIndex2 = 0; arrayIndex2 < 8; arrayIndex2++) {
                        if (arrayIndex2 == cursorIndex) {
                            drawSprite.state = 0;
                        } else if (carStats[playerData[0]][arrayIndex2 * 4 + 1 + 0][0] != 65535) {
                            drawSprite.state = 1;
                        } else {
                            drawSprite.state = 2;
                        }
                        drawSprite.draw(4 + arrayIndex2);
                        // Icons are spaced 17 pixels apart, starting at x 8.
                        drawSprite.draw(8 + (arrayIndex2 * 16 + arrayIndex2 * 1), 61);
                    }
                    drawImage(images[cursorIndex], 66, 71, 3);
                    drawSprite.state = 0;
                    drawSprite.draw(0);
                    // The arrows sit one glyph gap outside the centred title. For a 40-pixel title
                    // they go at 46 - gap and 86 + gap.
                    drawSprite.draw((132 - images[cursorIndex].getWidth()) / 2 - fontHeaders[0][2], 72);
                    drawSprite.draw(1);
                    drawSprite.draw((132 + images[cursorIndex].getWidth()) / 2 + fontHeaders[0][2], 72);
                    // Rows 9..12 are built once per category, and building stops at the first
                    // 65535 entry, so a category can show fewer than four rows.
                    if (images[9] == null && carStats[playerData[0]][cursorIndex * 4 + 1 + 0][0] != 65535) {
                        glyphRenderer.frame = spriteSets[1];
                        glyphRenderer.state = 0;
                        menuOffsetX = 132;
                        int partId;
                        for (int slot = 9; slot < 13
                                && (partId = carStats[playerData[0]][cursorIndex * 4 + 1 + slot - 9][0]) != 65535; slot++) {
                            int car = playerData[0];
                            // levelFlags[car] and collectedMask[car] hold one bit per part, at
                            // category * 4 + option. Eight categories of four fill the 32 bits of
                            // an int.
                            if ((levelFlags[car] & 1 << cursorIndex * 4 + (slot - 9)) != 0) {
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
                if (cameraX3 < 1) {
                    graphics.setColor(16095010);
                    // The highlight covers the row under optionIndex, three pixels wider than its
                    // text image.
                    fillRect(menuOffsetX, 80 + fontHeaders[1][1] * optionIndex, images[9 + optionIndex].getWidth() + 3,
                            images[9 + optionIndex].getHeight() - 1);
                }
                for (arrayIndex2 = 0; arrayIndex2 < 4 && images[9 + arrayIndex2] != null; arrayIndex2++) {
                    // A part whose collectedMask bit is set blinks once the slide has ended.
                    if (cameraX3 >= 0 || (frameCounter & 2) == 0
                            || (collectedMask[playerData[0]] & 1 << cursorIndex * 4 + arrayIndex2) == 0) {
                        drawImage(images[9 + arrayIndex2], menuOffsetX + slideOffset(arrayIndex2),
                                78 + fontHeaders[1][1] * arrayIndex2, 20);
                    }
                }
                if (cameraX3 == 5 || hudVisible || fadeIn || forceRedraw) {
                    if (infoTexts[0] == null) {
                        buildStatTexts(playerData[0]);
                        glyphRenderer.frame = spriteSets[1];
                        glyphRenderer.state = 0;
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
                // fadeIn requests only one full repaint.
                fadeIn = false;
                // Keys are ignored until the slide countdown goes negative.
                if (cameraX3 >= 0) {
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
                    cameraX3 = 6;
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
                            if (optionIndex <= 0 || (levelFlags[car] & 1 << cursorIndex * 4 + optionIndex - 1) == 0) {
                                // wrap to the highest owned upgrade
                                optionIndex = 3;
                                // This ends only if an owned, present option exists among 3..0.
                                while (true) {
                                    if (carStats[playerData[0]][cursorIndex * 4 + 1 + optionIndex][0] != 65535
                                            && (levelFlags[car] & 1 << cursorIndex * 4 + optionIndex) != 0) {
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
                                    && (levelFlags[car] & 1 << cursorIndex * 4 + optionIndex + 1) != 0) {
                                optionIndex++;
                            } else {
                                optionIndex = 0;
                            }
                        }
                    }
                    // Selecting a part clears its blink bit.
                    playerData[4 + cursorIndex] = optionIndex;
                    collectedMask[car] &= ~(1 << cursorIndex * 4 + optionIndex);
                    // Category 0 swaps the colour slot. Categories 2 and 3 load option - 1 from
                    // buttonCodes[car][3] and [2]. Rows 2, 6, 7, 8 and 9 of buttonCodes have fewer
                    // than four entries.
                    if (cursorIndex == 0) {
                        sliceBlockImage(buttonCodes[car][0], optionIndex, 1);
                    } else if (cursorIndex == 2 && optionIndex != 0) {
                        sliceBlockImage(buttonCodes[car][3], optionIndex - 1, 1);
                    } else if (cursorIndex == 3 && optionIndex != 0) {
                        sliceBlockImage(buttonCodes[car][2], optionIndex - 1, 1);
                    }
                    fadeIn = true;
                    for (arrayIndex2 = 0; arrayIndex2 < infoTexts.length; arrayIndex2++) {
                        infoTexts[arrayIndex2] = null;
                    }
                    System.gc();
                    break;
                }
                if (((inputMask & (~inputMaskPrev)) & 0x200000) != 0) {
                    // Starting the race is offered only when this screen was entered from the
                    // race-or-tune choice (13).
                    if (dropTable[carIndex - 1] == 13) {
                        gameState = 41;
                        saveSelections();
                        pushMenuState();
                        playMusic(4, 1);
                    }
                    break;
                }
                if (((inputMask & (~inputMaskPrev)) & 4194304) != 0) {
                    saveSelections();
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
                        glyphRenderer.frame = spriteSets[0];
                        glyphRenderer.state = 0;
                    } else {
                        glyphRenderer.frame = spriteSets[0];
                        glyphRenderer.state = 1;
                    }
                    arrayIndex = 119 + arrayIndex2;
                    if (arrayIndex2 < unlockedLevels) {
                        images[arrayIndex2] = createBytesImage(stringTable[arrayIndex], 0, 20);
                    } else {
                        images[arrayIndex2] = createTextImageSimple(new StringBuffer().append("~ ").append(new String(stringTable[arrayIndex])).toString(), 0, 20);
                    }
                }
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 2;
                for (arrayIndex2 = 8; arrayIndex2 < 16; arrayIndex2++) {
                    images[arrayIndex2] = createBytesImage(stringTable[119 + (arrayIndex2 - 8)], 0, 20);
                }
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 2;
                for (arrayIndex2 = 16; arrayIndex2 < 24; arrayIndex2++) {
                    images[arrayIndex2] = createBytesImage(stringTable[127 + (arrayIndex2 - 16)], 0, 20);
                }
                glyphRenderer.frame = spriteSets[1];
                glyphRenderer.state = 0;
                for (arrayIndex2 = 24; arrayIndex2 < 32; arrayIndex2++) {
                    // flagE chooses between the description sets 135..142 and 143..150.
                    if (flagE) {
                        arrayIndex = 135 + (arrayIndex2 - 24);
                    } else {
                        arrayIndex = 143 + (arrayIndex2 - 24);
                    }
                    images[arrayIndex2] = createTextImageSimple(new StringBuffer().append(new String(stringTable[152])).append(" : ").append(new String(stringTable[arrayIndex])).toString(), 1, 20);
                }
                glyphRenderer.frame = spriteSets[1];
                glyphRenderer.state = 0;
                for (arrayIndex2 = 32; arrayIndex2 < 40; arrayIndex2++) {
                    // difficultyIndex gives tracks 0..2 entry 80, tracks 3..5 entry 81, and tracks
                    // 6..7 entry 82.
                    arrayIndex = 80 + difficultyIndex[arrayIndex2 - 32];
                    images[arrayIndex2] = createTextImageSimple(new StringBuffer().append(new String(stringTable[151])).append(" : ").append(new String(stringTable[arrayIndex])).toString(), 1, 20);
                }
                glyphRenderer.frame = spriteSets[2];
                glyphRenderer.state = 0;
                images[40] = createTextImageSimple(new String(new StringBuffer().append(bestScore).append(" $").toString()), 2, 20);
                // Image slot 43 is loaded here, and later slots 43 + cursorIndex are swapped as
                // the cursor moves.
                sliceBlockImage(43, 0, 1);
                clearKeys();
                gameState = 18;
            case 18: {
                setClipRect(0, 0, 132, 176);
                // The frame around the picture is repainted only when no slide is running, on its
                // first frame, or on a hudVisible frame.
                if (cameraX3 <= 0 || cameraX3 == 5 || hudVisible) {
                    graphics.setColor(0);
                    fillRect(0, 0, 132, 8);
                    fillRect(0, 163, 132, 13);
                    drawImage(frameImages[1][0], 66, 13, 17);
                    drawPanel(0, 163);
                    drawSoftKeys(83, 87);
                    drawPanel(0, 9);
                    drawPanel(0, 21);
                    drawPanel(0, 142);
                    drawPanel(0, 153);
                }
                if (cameraX3 <= 0) {
                    drawImage(frameImages[4 + cursorIndex][0], 0, 0, 20);
                } else {
                    // slide the previous and the new track picture while the transition runs
                    setClipRect(0, 0, 132, 20);
                    int offset;
                    int upperImage;
                    int lowerImage;
                    if (scrollUp) {
                        // Integer division gives offsets of 20, 16, 13, 10, 6 and 3 as cameraX3
                        // counts 6 down to 1. The clip keeps both pictures in the top 20 rows.
                        offset = cameraX3 * 20 / 6;
                        upperImage = 4 + (cursorIndex == 7 ? 0 : cursorIndex + 1);
                        lowerImage = 4 + cursorIndex;
                    } else {
                        offset = 20 - cameraX3 * 20 / 6;
                        upperImage = 4 + cursorIndex;
                        lowerImage = 4 + (cursorIndex == 0 ? 7 : cursorIndex - 1);
                    }
                    drawImage(frameImages[upperImage][0], 0, 0 + offset, 36);
                    drawImage(frameImages[lowerImage][0], 0, 0 + offset, 20);
                    setClipRect(0, 0, 132, 176);
                }
                drawImage(images[16 + cursorIndex], 128, 21, 10);
                if (cameraX3 <= 0 || cameraX3 == 5 || hudVisible) {
                    // The last argument is true only when the track under the cursor is unlocked.
                    drawSelectionBar(3, 35, fontHeaders[0][1], cursorIndex < unlockedLevels);
                    drawImage(images[40], 132, 154, 24);
                    drawImage(images[32 + cursorIndex], 5, 141, 20);
                    drawImage(images[24 + cursorIndex], 5, 152, 20);
                    // A track's bit in distance makes its marker blink until the cursor rests on
                    // it.
                    if ((distance & 1 << cursorIndex) != 0) {
                        distance &= ~(1 << cursorIndex);
                    }
                    for (arrayIndex2 = 0; arrayIndex2 < 8; arrayIndex2++) {
                        arrayIndex = arrayIndex2 == cursorIndex && arrayIndex2 < unlockedLevels ? arrayIndex2 + 8 : arrayIndex2;
                        if ((distance & 1 << arrayIndex2) != 0 && (frameCounter & 2) != 0) {
                            drawSprite.frame = spriteSets[3];
                            drawSprite.draw(14);
                            drawSprite.draw(6, 35 + fontHeaders[0][1] * arrayIndex2);
                        }
                        drawImage(images[arrayIndex], 11 - (arrayIndex2 < unlockedLevels ? 0 : 9),
                                35 + fontHeaders[0][1] * arrayIndex2, 6);
                    }
                    if (cursorIndex < unlockedLevels) {
                        drawSprite.frame = spriteSets[3];
                        drawSprite.draw(15 + cursorIndex);
                        drawSprite.draw(128, 59);
                    }
                }
                // handleNavigation may move the cursor, so the shown track is kept first
                int previous = cursorIndex;
                key = handleNavigation(8, 3);
                // Locked tracks cannot be chosen. Mode 3 goes straight to loading and every other
                // mode goes to car selection.
                if (key > 0 && cursorIndex < unlockedLevels) {
                    playerData[1] = cursorIndex;
                    if (playerData[2] == 3) {
                        gameState = 41;
                    } else {
                        gameState = 11;
                    }
                    distance &= ~(1 << cursorIndex);
                    pushMenuState();
                    break;
                }
                if (key < 0) {
                    // previous is used because the cursor may already have moved, and the slot to
                    // free belongs to the picture still shown.
                    clearImageSlots(43 + previous);
                    System.gc();
                    popMenuState();
                    break;
                }
                if (((inputMask & (~inputMaskPrev)) & 0x8203) != 0) {
                    cameraX3 = 6;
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
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 0;
                for (arrayIndex2 = 0; arrayIndex2 < 3; arrayIndex2++) {
                    images[arrayIndex2] = createTextImageSimple(new StringBuffer().append("").append(bonusPrices[arrayIndex2]).append(" $").toString(), 0, 20);
                }
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 2;
                for (arrayIndex2 = 3; arrayIndex2 < 6; arrayIndex2++) {
                    images[arrayIndex2] = createTextImageSimple(new StringBuffer().append("").append(bonusPrices[arrayIndex2 - 3]).append(" $").toString(), 0, 20);
                }
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 0;
                // The loops leave arrayIndex2 at 6, so the header lands in images[6], which is
                // drawn above the list.
                images[arrayIndex2] = createBytesImage(stringTable[34], 0, 20);
                clearKeys();
                gameState = 20;
                cameraX3 = 6;
            case 20:
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 0);
                fillRect(0, 163, 132, 13);
                drawImage(frameImages[1][0], 66, 0, 17);
                drawPanel(0, 163);
                drawSoftKeys(83, 87);
                if (cameraX3 < 1) {
                    drawSelectionBar(20, 67, fontHeaders[0][1] + 6, true);
                }
                drawImage(images[6], 66, 42, 17);
                for (arrayIndex2 = 0; arrayIndex2 < 3; arrayIndex2++) {
                    arrayIndex = arrayIndex2 == cursorIndex ? arrayIndex2 + 3 : arrayIndex2;
                    drawImage(images[arrayIndex], 28 + slideOffset(arrayIndex2), 67 + (fontHeaders[0][1] + 6) * arrayIndex2, 6);
                }
                key = handleNavigation(3, 3);
                if (key > 0) {
                    gameState = 11;
                    // playerData[3] keeps the index of the chosen price, 0..2.
                    playerData[3] = cursorIndex;
                    pushMenuState();
                    break;
                }
                if (key < 0) {
                    popMenuState();
                }
                break;
            case 21:
                images = new Image[22];
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 0;
                // Strings 14..24 fill images 0..10, and their highlighted copies fill 11..21. Rows
                // use 9/10 for flagE, 5..8 for cursorX and 3/4 for flagD, each plus 11 when
                // selected.
                for (arrayIndex2 = 0; arrayIndex2 < 11; arrayIndex2++) {
                    images[arrayIndex2] = createBytesImage(stringTable[14 + arrayIndex2], 0, 20);
                }
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 2;
                for (arrayIndex2 = 11; arrayIndex2 < 22; arrayIndex2++) {
                    images[arrayIndex2] = createBytesImage(stringTable[14 + (arrayIndex2 - 11)], 0, 20);
                }
                clearKeys();
                gameState = 22;
            case 22:
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 0);
                fillRect(0, 163, 132, 13);
                drawImage(frameImages[1][0], 66, 0, 17);
                drawPanel(0, 163);
                drawSoftKeys(83, 87);
                drawSelectionBar(7, 62, fontHeaders[0][1] + 6, false);
                for (int row = 0; row < 3; row++) {
                    int imageIndex = row == cursorIndex ? row + 11 : row;
                    drawImage(images[imageIndex], 15, 62 + (fontHeaders[0][1] + 6) * row, 6);
                    switch (row) {
                        case 0:
                            imageIndex = (row == cursorIndex ? 20 : 9) + (flagE ? 0 : 1);
                            break;
                        case 1:
                            imageIndex = (row == cursorIndex ? 16 : 5) + cursorX;
                            break;
                        case 2:
                            imageIndex = (row == cursorIndex ? 14 : 3) + (flagD ? 1 : 0);
                            break;
                        default:
                            break;
                    }
                    if (row != cursorIndex) {
                        drawImage(images[imageIndex], 117, 62 + (fontHeaders[0][1] + 6) * row, 10);
                    } else {
                        // the selected value sits between two arrows
                        drawSprite.frame = spriteSets[3];
                        drawSprite.draw(1);
                        // (1 - 2 * row) + (h + 8) * row equals 1 + (h + 6) * row, so every arrow
                        // sits one pixel below its row's text.
                        drawSprite.draw(123, 62 + (1 - 2 * row) + (fontHeaders[0][1] + 8) * row);
                        drawSprite.measure(0);
                        // drawSprite.width is read after measure(0). The value's right edge is set
                        // so that one glyph gap separates it from the right arrow at x 123.
                        int right = 117 - (drawSprite.width - fontHeaders[0][2]);
                        drawImage(images[imageIndex], right, 62 + (fontHeaders[0][1] + 6) * row, 10);
                        int left = right - (images[imageIndex].getWidth() + fontHeaders[0][2]);
                        drawSprite.draw(0);
                        drawSprite.draw(left, 62 + (1 - 2 * row) + (fontHeaders[0][1] + 8) * row);
                    }
                }
                key = handleNavigation(3, 2);
                if (key < 0) {
                    popMenuState();
                    // Settings are written when the options screen is left.
                    saveOrLoadRecords(true);
                    break;
                }
                // Rows change only on a positive handleNavigation result or a newly pressed
                // left/right key. Confirm counts as a step forward.
                if (key <= 0 && ((inputMask & (~inputMaskPrev)) & 10252) == 0) {
                    break;
                }
                switch (cursorIndex) {
                    case 0:
                        flagE = !flagE;
                        break;
                    case 1: {
                        int previousVolume = cursorX;
                        if (((inputMask & (~inputMaskPrev)) & 2052) != 0) {
                            // cursorX wraps within 0..3.
                            cursorX = cursorX == 0 ? 3 : cursorX - 1;
                        } else {
                            cursorX = cursorX == 3 ? 0 : cursorX + 1;
                        }
                        // applyVolume runs only when the value actually changed.
                        if (previousVolume != cursorX) {
                            applyVolume();
                        }
                        break;
                    }
                    case 2:
                        flagD = !flagD;
                        if (flagD) {
                            // Turning flagD on gives a 500 ms vibration as feedback.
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
                carIndex = 0;
                dropTable[carIndex] = gameState;
                // The total in bonusValues[23] is recomputed from zero each time this screen is
                // built.
                bonusValues[23] = 0;
                images = new Image[32];
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 0;
                images[0] = createBytesImage(stringTable[45], 0, 20);
                images[2] = createBytesImage(stringTable[48], 0, 20);
                if (gameState != 29) {
                    arrayIndex = bonusValues[22];
                    glyphRenderer.frame = spriteSets[1];
                    glyphRenderer.state = 2;
                    images[1] = createTextImage(new StringBuffer().append(new String(stringTable[46])).append(" ").append(new String(stringTable[69 + arrayIndex])).toString(), 1, 20, 2);
                } else {
                    glyphRenderer.frame = spriteSets[1];
                    glyphRenderer.state = 2;
                    images[1] = renderTextImage(stringTable[51], 1, 20, 2);
                }
                glyphRenderer.frame = spriteSets[1];
                glyphRenderer.state = 0;
                for (arrayIndex2 = 0; arrayIndex2 < 8; arrayIndex2++) {
                    // bonusValues[0..15] are eight (count, amount) pairs. Lines with a zero count
                    // stay null and are skipped by the cursor.
                    if (bonusValues[arrayIndex2 * 2] != 0) {
                        if (gameState == 29 && arrayIndex2 == 0) {
                            arrayIndex = 66;
                        } else if (gameState == 29 && arrayIndex2 == 5) {
                            arrayIndex = 67;
                        } else {
                            arrayIndex = 52 + arrayIndex2;
                        }
                        images[4 + (arrayIndex2 * 2)] = createTextImage(new StringBuffer().append(new String(stringTable[arrayIndex])).append(" X ").append(bonusValues[arrayIndex2 * 2]).append(" :").toString(), 1, 20, 2);
                        images[4 + (arrayIndex2 * 2) + 1] = createTextImage(new StringBuffer().append(bonusValues[(arrayIndex2 * 2) + 1]).append(" $").toString(), 1, 20, 2);
                        int[] iArr = bonusValues;
                        // Each shown amount is added to the total in bonusValues[23].
                        iArr[23] = iArr[23] + bonusValues[(arrayIndex2 * 2) + 1];
                    }
                }
                for (arrayIndex2 = 8; arrayIndex2 < 13; arrayIndex2++) {
                    if (bonusValues[16 + (arrayIndex2 - 8)] != 0) {
                        if (gameState == 29 && arrayIndex2 == 12) {
                            arrayIndex = 68;
                        } else {
                            arrayIndex = 60 + (arrayIndex2 - 8);
                        }
                        images[4 + (arrayIndex2 * 2)] = createTextImage(new StringBuffer().append(new String(stringTable[arrayIndex])).append(" :").toString(), 1, 20, 2);
                        images[4 + (arrayIndex2 * 2) + 1] = createTextImage(new StringBuffer().append(bonusValues[16 + (arrayIndex2 - 8)]).append(" $").toString(), 1, 20, 2);
                        int[] iArr2 = bonusValues;
                        iArr2[23] = iArr2[23] + bonusValues[16 + (arrayIndex2 - 8)];
                    }
                }
                // bonusValues[21] is shown with a minus sign and subtracted from the total.
                if (bonusValues[21] != 0) {
                    images[30] = createTextImage(new StringBuffer().append(new String(stringTable[65])).append(" :").toString(), 1, 20, 2);
                    images[31] = createTextImage(new StringBuffer().append("-").append(bonusValues[21]).append(" $").toString(), 1, 20, 2);
                    int[] iArr3 = bonusValues;
                    iArr3[23] = iArr3[23] - bonusValues[21];
                }
                glyphRenderer.frame = spriteSets[2];
                glyphRenderer.state = 0;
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
                if (gameState != 29) {
                    drawUpgradeSlots();
                    System.gc();
                } else {
                    // State 29 loads slot 112 and draws sprite set 41 instead of the player's car.
                    sliceBlockImage(112, 0, 1);
                    System.gc();
                }
                clearKeys();
                if (gameState == 23) {
                    gameState = 24;
                } else if (gameState == 27) {
                    gameState = 28;
                } else if (gameState == 29) {
                    gameState = 30;
                }
            case 24:
            case 28:
            case 30:
                setClipRect(0, 0, 132, 176);
                drawImage(frameImages[1][0], 66, -9, 17);
                try {
                    drawSprite.frame = spriteSets[4];
                    drawSprite.draw(3 + chosenIndex);
                    drawSprite.draw(66, 90);
                } catch (Exception ee) {
                }
                graphics.setColor(0);
                fillRect(0, 0, 132, 23);
                fillRect(0, 134, 132, 41);
                drawPanel(0, 163);
                drawSoftKeys(-1, 84);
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
                if (gameState != 30) {
                    drawCarSprite(playerData[0], 66, 112);
                } else {
                    drawSprite.frame = spriteSets[41];
                    drawSprite.draw(1);
                    drawSprite.draw(66, 112);
                }
                drawSprite.frame = spriteSets[3];
                drawSprite.draw(0);
                drawSprite.draw(7, 141);
                drawSprite.draw(1);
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
                        drawSprite.sprite = null;
                        drawSprite.frame = null;
                        // These frees match the slots loaded for this screen: 55 + 2 * car, the
                        // picture 52 + chosenIndex, and 112.
                        clearImageSlots((playerData[0] * 2) + 55);
                        clearImageSlots(52 + chosenIndex);
                        clearImageSlots(112);
                        gameState = 7;
                        pushMenuState();
                        carIndex = 0;
                        dropTable[carIndex] = gameState;
                        animFrame[carIndex] = 0;
                        // Mode 0 outside a quick race returns to the mode menu, with the main menu
                        // below it.
                        if (playerData[2] == 0 && !flagB) {
                            gameState = 9;
                            pushMenuState();
                        }
                    } else {
                        gameState = 31;
                        pushMenuState();
                        carIndex = 0;
                        dropTable[carIndex] = gameState;
                        animFrame[carIndex] = 0;
                    }
                }
                break;
            case 25:
                cursorIndex = 0;
                carIndex = 0;
                dropTable[carIndex] = gameState;
                images = new Image[5];
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 0;
                images[0] = createBytesImage(stringTable[45], 0, 20);
                images[2] = createBytesImage(stringTable[49], 0, 20);
                images[4] = createBytesImage(stringTable[50], 0, 20);
                arrayIndex2 = bonusValues[22];
                glyphRenderer.frame = spriteSets[1];
                glyphRenderer.state = 2;
                images[1] = createTextImageSimple(new StringBuffer().append(new String(stringTable[46])).append(" ").append(new String(stringTable[69 + arrayIndex2])).toString(), 1, 20);
                glyphRenderer.frame = spriteSets[2];
                glyphRenderer.state = 0;
                // Unlike 23/27/29, this screen shows bonusValues[23] as stored and does not sum
                // it.
                images[3] = createTextImageSimple(new String(new StringBuffer().append(bonusValues[23]).append(" $").toString()), 2, 20);
                chosenIndex = randomRange(0, 3);
                sliceBlockImage(1, 1, 1);
                System.gc();
                sliceBlockImage(52 + chosenIndex, 0, 1);
                System.gc();
                drawUpgradeSlots();
                System.gc();
                clearKeys();
                gameState = 26;
            case 26:
                setClipRect(0, 0, 132, 176);
                drawImage(frameImages[1][0], 66, -9, 17);
                try {
                    drawSprite.frame = spriteSets[4];
                    drawSprite.draw(3 + chosenIndex);
                    drawSprite.draw(66, 90);
                } catch (Exception ee3) {
                }
                graphics.setColor(0);
                fillRect(0, 0, 132, 23);
                fillRect(0, 134, 132, 41);
                drawPanel(0, 163);
                drawSoftKeys(-1, 84);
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
                        drawSprite.sprite = null;
                        drawSprite.frame = null;
                        clearImageSlots((playerData[0] * 2) + 55);
                        clearImageSlots(52 + chosenIndex);
                        gameState = 7;
                        pushMenuState();
                        carIndex = 0;
                        dropTable[carIndex] = gameState;
                        animFrame[carIndex] = 0;
                        if (playerData[2] != 0 || flagB) {
                            break;
                        } else {
                            gameState = 9;
                            pushMenuState();
                            break;
                        }
                    } else {
                        gameState = 31;
                        pushMenuState();
                        carIndex = 0;
                        dropTable[carIndex] = gameState;
                        animFrame[carIndex] = 0;
                        break;
                    }
                } else {
                    break;
                }
            case 31:
                images = new Image[7];
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 0;
                images[0] = createBytesImage(stringTable[45], 0, 20);
                images[1] = createBytesImage(stringTable[47], 0, 20);
                glyphRenderer.frame = spriteSets[2];
                glyphRenderer.state = 0;
                images[2] = createTextImageSimple(new String(new StringBuffer().append(bestScore).append(" $").toString()), 2, 20);
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 2;
                for (arrayIndex2 = 0; arrayIndex2 < 4; arrayIndex2++) {
                    int arrayIndex3 = bonusValues[24 + arrayIndex2];
                    if (arrayIndex3 != 0) {
                        String displayText = new StringBuffer().append("").append(arrayIndex3).append(" ").toString();
                        // Counts above 1 use strings 76 + i, and a count of exactly 1 uses 72 + i.
                        if (arrayIndex3 > 1) {
                            displayText = new StringBuffer().append(displayText).append(new String(stringTable[76 + arrayIndex2])).toString();
                        } else {
                            displayText = new StringBuffer().append(displayText).append(new String(stringTable[72 + arrayIndex2])).toString();
                        }
                        images[3 + arrayIndex2] = createTextImageSimple(displayText, 0, 20);
                    }
                }
                playMusic(2, 1);
                clearKeys();
                gameState = 32;
            case 32:
                setClipRect(0, 0, 132, 176);
                drawImage(frameImages[1][0], 66, -9, 17);
                try {
                    drawSprite.frame = spriteSets[4];
                    drawSprite.draw(3 + chosenIndex);
                    drawSprite.draw(66, 90);
                } catch (Exception ee4) {
                }
                graphics.setColor(0);
                fillRect(0, 0, 132, 23);
                fillRect(0, 134, 132, 41);
                drawPanel(0, 163);
                drawSoftKeys(-1, 84);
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
                    drawSprite.sprite = null;
                    drawSprite.frame = null;
                    clearImageSlots((playerData[0] * 2) + 55);
                    clearImageSlots(52 + chosenIndex);
                    clearImageSlots(112);
                    gameState = 7;
                    pushMenuState();
                    carIndex = 0;
                    dropTable[carIndex] = gameState;
                    animFrame[carIndex] = 0;
                    if (playerData[2] != 0 || flagB) {
                        break;
                    } else {
                        gameState = 9;
                        pushMenuState();
                        break;
                    }
                } else {
                    break;
                }
            case 33:
                // graphics is pointed at the off-screen buffer so that the shared draw helpers
                // render into it. nullGraphics keeps the screen's Graphics until it is restored.
                nullGraphics = graphics;
                if (backBuffer == null) {
                    backBuffer = Image.createImage(132, 176);
                }
                if (backBuffer != null) {
                    graphics = backBuffer.getGraphics();
                    graphics.setClip(0, 0, 132, 176);
                    graphics.setColor(0);
                    fillRect(0, 0, 132, 176);
                }
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 0;
                drawBytesText(stringTable[0], 0, 65, 88, 17);
                drawProgressBarAt(66, 164, 0, 14);
                beginLoading(false);
                animStep2 = 0;
                gameState = 34;
                // The screen Graphics must be restored before the buffer is shown.
                graphics = nullGraphics;
                if (backBuffer != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 132, 176);
                    // Anchor 3 is HCENTER | VCENTER, so the 132 x 176 buffer is centred at (66,
                    // 88) and covers the screen exactly.
                    graphics.drawImage(backBuffer, 66, 88, 3);
                }
                break;
            case 34:
                if (hudVisible) {
                    if (backBuffer != null) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 132, 176);
                        graphics.drawImage(backBuffer, 66, 88, 3);
                    }
                    drawProgressBarAt(66, 164, animStep2, 14);
                }
                // Loading takes 14 steps. The buffer is dropped once the last step is done.
                loadStep(animStep2);
                animStep2++;
                if (animStep2 == 14) {
                    clearKeys();
                    gameState = 36;
                    // A value of 2 becomes 1 at the start of the next tick, which triggers the
                    // full repaint of the page.
                    cameraX3 = 2;
                    leftCache.frame = spriteSets[17];
                    leftCache.draw(32);
                    bottomPainter.frame2 = true;
                    cursorIndex = 0;
                    nullGraphics = null;
                    backBuffer = null;
                }
                drawProgressBarAt(66, 164, animStep2, 14);
                break;
            case 35:
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 176);
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 0;
                drawBytesText(stringTable[0], 0, 65, 88, 17);
                prepareMenuReload();
                animStep2 = 0;
                // State 3 reloads with loadResources(..., false) and then returns to the main menu
                // with cursor 4.
                gameState = 3;
                break;
            case 36:
                setClipRect(0, 0, 132, 176);
                if (cameraX3 == 1 || hudVisible || forceRedraw) {
                    graphics.setColor(0);
                    fillRect(0, 0, 132, 0);
                    fillRect(0, 163, 132, 13);
                    drawImage(frameImages[1][0], 66, 0, 17);
                    drawPanel(0, 163);
                    drawSoftKeys(83, -1);
                    drawPanel(0, 100);
                    drawPanel(0, 143);
                    glyphRenderer.frame = spriteSets[1];
                    glyphRenderer.state = 0;
                    drawBytesText(wrapText(stringTable[25 + cursorIndex], 1, 110, 132), 1, 66, 67, 3);
                }
                setClipRect(0, 102, 132, 40);
                graphics.setColor(6579300);
                fillRect(0, 102, 132, 40);
                if (!leftCache.frame2) {
                    leftCache.draw(66, 117);
                }
                if (!bottomPainter.frame2) {
                    bottomPainter.draw(66, 117);
                }
                if (cameraX3 == 1 || hudVisible || forceRedraw) {
                    setClipRect(0, 0, 132, 176);
                    drawSprite.frame = spriteSets[3];
                    if (cursorIndex != 0) {
                        drawSprite.draw(0);
                        drawSprite.draw(11, 69);
                    }
                    if (cursorIndex != 8) {
                        drawSprite.draw(1);
                        drawSprite.draw(121, 69);
                    }
                }
                if (((inputMask & (~inputMaskPrev)) & 10252) != 0) {
                    cameraX3 = 2;
                    if (((inputMask & (~inputMaskPrev)) & 2052) != 0) {
                        // Pages are clamped to 0..8 instead of wrapping, and the arrows are hidden
                        // at the ends.
                        cursorIndex = cursorIndex == 0 ? 0 : cursorIndex - 1;
                    } else {
                        cursorIndex = cursorIndex == 8 ? 8 : cursorIndex + 1;
                    }
                    // Pages 0, 4, 6 and 8 set bottomPainter.frame2, which the drawing code above
                    // checks to skip it.
                    switch (cursorIndex) {
                        case 0:
                            leftCache.frame = spriteSets[17];
                            leftCache.draw(32);
                            bottomPainter.frame2 = true;
                            break;
                        case 1:
                            leftCache.frame = spriteSets[17];
                            leftCache.draw(33);
                            bottomPainter.frame = spriteSets[16];
                            bottomPainter.draw(6);
                            break;
                        case 2:
                            leftCache.frame = spriteSets[17];
                            leftCache.draw(34);
                            bottomPainter.frame = spriteSets[15];
                            bottomPainter.draw(24);
                            break;
                        case 3:
                            leftCache.frame = spriteSets[17];
                            leftCache.draw(35);
                            bottomPainter.frame = spriteSets[15];
                            bottomPainter.draw(23);
                            break;
                        case 4:
                            leftCache.frame = spriteSets[30];
                            leftCache.draw(5);
                            bottomPainter.frame2 = true;
                            break;
                        case 5:
                            leftCache.frame = spriteSets[31];
                            leftCache.draw(39);
                            bottomPainter.frame = spriteSets[31];
                            bottomPainter.draw(40);
                            break;
                        case 6:
                            leftCache.frame = spriteSets[31];
                            leftCache.draw(41);
                            bottomPainter.frame2 = true;
                            break;
                        case 7:
                            leftCache.frame = spriteSets[31];
                            leftCache.draw(42);
                            bottomPainter.frame = spriteSets[31];
                            bottomPainter.draw(43);
                            break;
                        case 8:
                            leftCache.frame = spriteSets[15];
                            leftCache.draw(25);
                            bottomPainter.frame2 = true;
                            break;
                        default:
                            break;
                    }
                } else if (((inputMask & (~inputMaskPrev)) & 4194304) != 0) {
                    gameState = 35;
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
                animStep2 = 0;
                glyphRenderer.frame = spriteSets[1];
                glyphRenderer.state = 0;
                String[] bufferStrings = new String[96];
                for (arrayIndex2 = 0; arrayIndex2 < 96; arrayIndex2++) {
                    try {
                        if (arrayIndex2 == 1) {
                            // Entry 1 gets the application version appended from the
                            // MIDlet-Version property.
                            bufferStrings[arrayIndex2] = new StringBuffer().append(new String(stringTable[stringIndex + arrayIndex2])).append(" ").append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString();
                        } else if (stringTable[stringIndex + arrayIndex2][0] != 10) {
                            bufferStrings[arrayIndex2] = new String(wrapText(stringTable[stringIndex + arrayIndex2], 1, 125, 176));
                        } else {
                            bufferStrings[arrayIndex2] = null;
                        }
                    } catch (Exception ee5) {
                    }
                }
                // count the lines of all texts, an empty entry counting as one line
                length2 = 0;
                for (arrayIndex2 = 0; arrayIndex2 < bufferStrings.length; arrayIndex2++) {
                    arrayIndex = 1;
                    if (bufferStrings[arrayIndex2] != null) {
                        length = bufferStrings[arrayIndex2].length();
                        for (length3 = 0; length3 < length; length3++) {
                            if ((byte) bufferStrings[arrayIndex2].charAt(length3) == 10) {
                                arrayIndex++;
                            }
                        }
                    }
                    length2 += arrayIndex;
                }
                infoTexts = new String[length2];
                length2 = 0;
                for (arrayIndex2 = 0; arrayIndex2 < bufferStrings.length; arrayIndex2++) {
                    if (bufferStrings[arrayIndex2] == null) {
                        infoTexts[length2] = null;
                        length2++;
                    } else {
                        // A text ending in a newline was counted with one more line than this
                        // split stores. The unused slots stay null at the end of infoTexts and
                        // scroll as blank lines.
                        for (length3 = 0; (length = bufferStrings[arrayIndex2].indexOf(10, length3)) != -1; length3 = length + 1) {
                            infoTexts[length2] = bufferStrings[arrayIndex2].substring(length3, length);
                            length2++;
                        }
                        if (length3 < bufferStrings[arrayIndex2].length()) {
                            length = bufferStrings[arrayIndex2].length();
                            infoTexts[length2] = bufferStrings[arrayIndex2].substring(length3, length);
                            length2++;
                        }
                    }
                }
                for (arrayIndex2 = 0; arrayIndex2 < bufferStrings.length; arrayIndex2++) {
                    bufferStrings[arrayIndex2] = null;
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
                    if (infoTexts[animStep2] != null) {
                        images[arrayIndex2] = createTextImage(infoTexts[animStep2], 1, 17, 1);
                    } else {
                        images[arrayIndex2] = null;
                    }
                    animStep2++;
                }
                clearKeys();
                gameState = 38;
            }
            case 38:
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 0);
                fillRect(0, 163, 132, 13);
                drawImage(frameImages[1][0], 66, 0, 17);
                drawPanel(0, 163);
                drawSoftKeys(97, -1);
                glyphRenderer.frame = spriteSets[1];
                glyphRenderer.state = 0;
                setClipRect(0, 38, 132, 112);
                // scroll the lines upwards; a line leaving the top is reused below the last one
                for (arrayIndex2 = 0; arrayIndex2 < images.length; arrayIndex2++) {
                    if (images[arrayIndex2] != null) {
                        drawImage(images[arrayIndex2], 66, pickupIds[arrayIndex2], 17);
                    }
                    int[] iArr4 = pickupIds;
                    iArr4[arrayIndex2] = iArr4[arrayIndex2] - 1;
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
                        if (infoTexts[animStep2] != null) {
                            images[arrayIndex2] = createTextImage(infoTexts[animStep2], 1, 17, 1);
                        } else {
                            images[arrayIndex2] = null;
                        }
                        // The text index wraps, so the scrolling repeats.
                        animStep2 = animStep2 == infoTexts.length - 1 ? 0 : animStep2 + 1;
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
                if (hudVisible) {
                    cursorIndex = 0;
                }
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 176);
                drawImage(frameImages[1][0], 66, 0, 17);
                drawPanel(0, 163);
                drawSoftKeys(83, 87);
                drawBytesText(stringTable[92], 0, 66, 44, 17);
                drawSelectionBar(51, 81, fontHeaders[0][1] + 2, true);
                for (arrayIndex2 = 0; arrayIndex2 < 2; arrayIndex2++) {
                    if (arrayIndex2 == cursorIndex) {
                        glyphRenderer.frame = spriteSets[0];
                        glyphRenderer.state = 2;
                    } else {
                        glyphRenderer.frame = spriteSets[0];
                        glyphRenderer.state = 0;
                    }
                    drawBytesText(stringTable[85 + arrayIndex2], 0, 59, 81 + ((fontHeaders[0][1] + 2) * arrayIndex2), 6);
                }
                key = handleNavigation(2, 3);
                if (key > 0) {
                    if (cursorIndex == 1) {
                        // Only this quit choice sets gameState to -1, and no case of this switch
                        // handles that value.
                        gameState = -1;
                        break;
                    } else {
                        popMenuState();
                        break;
                    }
                } else if (key < 0) {
                    popMenuState();
                    break;
                }
                break;
            case 40:
                // flagB marks a quick race, so that after the race the mode menu is not pushed
                // again.
                flagB = true;
                playerData[2] = 0;
                playerData[0] = randomRange(0, levelCount);
                playerData[1] = randomRange(0, unlockedLevels);
                decodeSelections();
                gameState = 41;
            case 41: {
                if (backBuffer == null) {
                    backBuffer = Image.createImage(132, 176);
                }
                if (backBuffer != null) {
                    nullGraphics = backBuffer.getGraphics();
                    nullGraphics.setClip(0, 0, 132, 176);
                    nullGraphics.setColor(0);
                    fillClippedRect(nullGraphics, 0, 0, 132, 176);
                }
                // The same random index picks image slot 52 + i, sprite i and caption 42 + i.
                int arrayIndex3 = randomRange(0, 3);
                sliceBlockImage(52 + arrayIndex3, 0, 1);
                for (arrayIndex2 = 0; arrayIndex2 < 96; arrayIndex2++) {
                    arrayIndex = 36 + arrayIndex2;
                    // 96 lines from y 36 to 131 blend with factor i * 255 / 96, which runs from 0
                    // to 252.
                    nullGraphics.setColor(blendColors(204940, 0, arrayIndex2 * 255 / 96));
                    nullGraphics.drawLine(0, arrayIndex, 132, arrayIndex);
                }
                drawPanelFrame(nullGraphics, 0, 34);
                drawPanelFrame(nullGraphics, 0, 133);
                try {
                    drawSprite.frame = spriteSets[4];
                    drawSprite.draw(0 + arrayIndex3);
                    drawSprite.draw(nullGraphics, 152, 104);
                } catch (Exception ee6) {
                }
                glyphRenderer.frame = spriteSets[1];
                glyphRenderer.state = 1;
                drawTextToGraphics(nullGraphics, stringTable[42 + arrayIndex3], 1, 66, 120, 17, 0);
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
                byte[] bufferBytes = wrapText(stringTable[arrayIndex3], 1, 94, 62);
                glyphRenderer.frame = spriteSets[1];
                glyphRenderer.state = 0;
                drawTextToGraphics(nullGraphics, bufferBytes, 1, 47, 71, 3, 1);
                drawProgressBar(nullGraphics, 66, 116, 0, 24);
                playMusic(0, 1);
                saveOrLoadRecords(true);
                beginLoading(true);
                animStep2 = 0;
                gameState = 42;
                if (backBuffer != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 132, 176);
                    graphics.drawImage(backBuffer, 66, 88, 3);
                }
                break;
            }
            case 42:
                if ((hudVisible || forceRedraw) && backBuffer != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 132, 176);
                    graphics.drawImage(backBuffer, 66, 88, 3);
                }
                drawProgressBarAt(66, 116, animStep2, 24);
                // Progress is also drawn into the buffer, so a later full repaint from the buffer
                // shows the current step.
                drawProgressBar(nullGraphics, 66, 116, animStep2, 24);
                // Loading continues while loadGameStep returns true. Before the race starts, every
                // bonusValues entry is zeroed so the results begin from 0.
                if (!loadGameStep(animStep2++)) {
                    gameState = 45;
                    glyphRenderer.frame = spriteSets[0];
                    glyphRenderer.state = 0;
                    for (arrayIndex2 = 0; arrayIndex2 < bonusValues.length; arrayIndex2++) {
                        bonusValues[arrayIndex2] = 0;
                    }
                    clearKeys();
                    nullGraphics = null;
                    backBuffer = null;
                }
                break;
            case 43:
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 176);
                glyphRenderer.frame = spriteSets[0];
                glyphRenderer.state = 0;
                drawBytesText(stringTable[0], 0, 66, 88, 17);
                prepareRaceReturn();
                drawProgressBarAt(66, 164, 0, 19);
                animStep2 = 0;
                gameState = 2;
                break;
            case 44:
            case 45:
            case 46:
            case 47:
                updateRace();
                break;
            default:
                break;
        }
        // hudVisible requests a full repaint for one frame in every state except 44, 45 and 47.
        if (gameState != 44 && gameState != 47 && gameState != 45) {
            hudVisible = false;
        }
        // forceRedraw lasts for one tick only.
        forceRedraw = false;
    }

    // Moves the spawn cursor up to the segment ahead of the player and activates the objects placed on the way
    public static final void spawnObjects() {
        int id;
        short s;
        // Advances while the cursor is at or behind segment segStartIndex[0] by less than half the
        // map, or more than half the map ahead of it, which means it has wrapped. With mapWidth
        // 200 and the player at 150, a cursor at 100 advances, and it stops at 151. With the
        // player at 10, a cursor at 190 advances through 0. A gap of exactly mapWidth / 2 behind
        // the player does not advance.
        while (segStartIndex[0] >= spawnCursor && segStartIndex[0] - spawnCursor < mapWidth / 2
                || spawnCursor - segStartIndex[0] > mapWidth / 2) {
            // carClass goes up once each time the cursor passes segment 0, as long as it is at
            // most bonusThreshold, so it can end at bonusThreshold + 1. Each such pass also
            // restarts delayTimer at 3000.
            if (spawnCursor == 0 && carClass <= bonusThreshold) {
                carClass++;
                delayTimer = 3000;
            }
            s = segmentTypes[spawnCursor];
            // The segment type is the top four bits. The mask is applied after the short is
            // widened, so even a negative short gives 0..15. On the lap where carClass equals
            // bonusThreshold, type 6 entries in the last 50 segments spawn nothing.
            if (((s & 61440) >> 12) == 6 && (carClass != bonusThreshold || spawnCursor + 50 < mapWidth)) {
                int posForTimer = spawnCursor;
                // The low 11 bits give an id of 0..2047. packedBytes is masked with 0xff so it is
                // read as 0..255 and indexes carSlotDetails without going negative.
                id = s & 2047;
                short value = shortTable[id];
                int iid = packedBytes[id] & 0xff;
                // objects of kind 1 and 4 are skipped at random, less often as carClass grows
                if ((carSlotDetails[iid][2] == 4 || carSlotDetails[iid][2] == 1) && carClass != bonusThreshold
                        && randomRange(0, 5) >= carClass) {
                    spawnCursor++;
                    if (spawnCursor == mapWidth) {
                        spawnCursor = 0;
                    }
                    continue;
                }
                // Only the first inactive actor is reused. If all crowds are active, the object on
                // this segment is dropped and the cursor moves on anyway.
                for (int i = 0; i < crowds.length; i++) {
                    if (!crowds[i].active) {
                        crowds[i].active = true;
                        crowds[i].timer = 0;
                        crowds[i].travelled = 0;
                        // Objects are placed 20 segments ahead of the segment they were read from,
                        // wrapping at mapWidth. With mapWidth 80, segment 70 places its object at
                        // 10.
                        crowds[i].position = posForTimer + 20;
                        if (crowds[i].position >= mapWidth) {
                            crowds[i].position -= mapWidth;
                        }
                        crowds[i].step = 0;
                        crowds[i].spawnValue = value;
                        crowds[i].setType(iid + 5);
                        crowds[i].kind = carSlotDetails[iid][2];
                        crowds[i].segment = posForTimer;
                        break;
                    }
                }
            } else if (((s & 61440) >> 12) == 7 && carClass == 2 && playerData[2] != 3 && playerData[2] != 1) {
                // Type 7 segments passed by the cursor raise event 8 only when carClass is 2 and
                // playerData[2] is neither 1 nor 3.
                triggerEvent(8);
            }
            spawnCursor++;
            if (spawnCursor == mapWidth) {
                spawnCursor = 0;
            }
        }
        // This is checked on every call. Event 7 fires each time segment segStartIndex[10] is type
        // 7 under the same carClass and mode conditions.
        id = segStartIndex[10];
        s = segmentTypes[id];
        if (((s & 61440) >> 12) == 7 && carClass == 2 && playerData[2] != 3 && playerData[2] != 1) {
            triggerEvent(7);
        }
    }
}
