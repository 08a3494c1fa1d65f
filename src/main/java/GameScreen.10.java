import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int drawEnabled;
    public static Graphics graphics;
    public static int frameCounter;
    public static long lastFrameTime;
    public static int timeStep;
    public static int cameraX3;
    public static boolean blinkFlag;
    public static boolean hudVisible;
    public static int frameDelay;
    public static boolean flagA;
    public static int cursorIndex;
    public static int confirmItem;
    public static int carIndex;
    public static boolean fadeIn;
    public static int[] playerData;
    public static boolean bonusShown;
    public static int[] bonusValues;
    public static boolean flagB;
    public static boolean flagC;
    public static boolean flagD;
    public static int cursorX;
    public static int bonusPoints;
    public static int phase;
    public static int bonusMask;
    public static int bonusMeter;
    public static int clearCount;
    public static int baseBonus;
    public static int bonusPoints2;
    public static int ammoCount;
    public static int cooldownTimer;
    public static int currentLevel;
    public static int actionCounter;
    public static int gearTimer;
    public static int depthScale;
    public static int bestScore;
    public static int animStep;
    public static int currentScreen;
    public static byte carClass;
    public static long lastFrameTime2;
    public static int delayTimer;
    public static int bonusTimer;
    public static boolean drawHud;
    public static short boostAmount;
    public static Image logoImage;
    public static boolean fadeActive;
    public static Sprite[] spriteSets;
    public static Image[][] frameImages;
    public static int[][] entityData;
    public static int[][][] frameKeys;
    public static SpriteDrawer drawSprite;
    public static SpriteDrawer actionButton;
    public static SpriteDrawer statusSprite;
    public static SpriteDrawer hintSprite;
    public static byte bonusLevel;
    public static int elapsedTime;
    public static int barMax;
    public static int barValue;
    public static int barTarget;
    public static int barTimer;
    public static boolean flipped;
    public static int barStart;
    public static int barEnd;
    public static short[][] fontHeaders;
    public static byte[][] stringTable;
    public static int focalLength;
    public static int mapHeight;
    public static int cameraHeight;
    public static int tileCount;
    public static int clipLeft;
    public static int clipBottom;
    public static Image backgroundImage;
    public static int backgroundScrollX;
    public static int parallaxY;
    public static int layerCount;
    public static int halfWidth;
    public static int mapOffsetX;
    public static int colorText;
    public static int colorAccent;
    public static int cropY;
    public static int bgColorDark;
    public static int bgColorLight;
    public static int accentColor;
    public static int mapWidth;
    public static int lastSegment;
    public static int drawnSegments;
    public static short[] columnCounts;
    public static short[][] columnEntries;
    public static int[][] columnDepths;
    public static int fillColor;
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
    public static Actor player;
    public static Actor[] enemies;
    public static Actor enemy;
    public static Actor boss;
    public static Actor[] billboards;
    public static Actor bonusObject;
    public static Actor[] crowds;
    public static byte animFrame2;
    public static int creditCount;
    public static boolean skipAllowed;
    public static boolean isLoading;
    public static boolean deathShown;
    public static byte endingType;
    public static int stateTimer;
    public static int bonusTally;
    public static int bonusThreshold;
    public static int[] bonusValuesA;
    public static int[] bonusPrices;
    public static int inputMask;
    public static int inputMaskPrev;
    public static byte[] controlTable;
    public static int pendingRow;
    public static Image backBuffer;
    public static byte endCode;
    public static int screenState;
    public static int previousScreen;
    public static int idleTimer;
    public static boolean blinkOn;
    public static int[][] gridCells;
    public static int gridIndex;
    public static boolean forceRedraw;

    static {
        drawEnabled = 1;
        bonusValuesA = new int[]{5000, 2500, 1000};
        bonusPrices = new int[]{10000, 20000, 50000};
        // Entries come in pairs indexed by playerData[0] * 2, and the odd entry picks the control
        // string. There are 10 pairs, so playerData[0] must be 0 to 9.
        controlTable = new byte[]{0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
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
        // silent and more than 5000 ms have built up in lastFrameTime2.
        if (!inMenu && ((mode == 3 && hasMoreStages()) || (mode != 3 && carClass > bonusThreshold)) && player.progress == 0) {
            if (!isTrackPlaying(5) && !isTrackPlaying(6) && lastFrameTime2 > 5000L) {
                if (mode == 1) {
                    // Mode 1 pays only for animFrame2 0. It assigns bonusPoints2 instead of adding
                    // to it, unlike the other modes.
                    if (animFrame2 + 1 == 1) {
                        bonusShown = true;
                        // playerData[3] must be 0 to 2 to index bonusPrices.
                        bonusPoints2 = bonusPrices[playerData[3]];
                        bonusPoints += bonusPoints2;
                        bonusValues[23] = bonusPoints2;
                    } else {
                        bonusShown = false;
                    }
                } else if (mode == 2) {
                    // These tiers (10, 8, 6) and the tier index in bonusValues[22] must match the
                    // place chosen for the medal below.
                    if (bonusLevel >= 10) {
                        bonusPoints2 += 10000;
                        bonusPoints += bonusPoints2;
                        bonusShown = true;
                        bonusValues[20] = 10000;
                        bonusValues[23] = bonusPoints2;
                        bonusValues[22] = 0;
                    } else if (bonusLevel >= 8) {
                        bonusPoints2 += 5000;
                        bonusPoints += bonusPoints2;
                        bonusShown = true;
                        bonusValues[20] = 5000;
                        bonusValues[23] = bonusPoints2;
                        bonusValues[22] = 1;
                    } else if (bonusLevel >= 6) {
                        bonusPoints2 += 2500;
                        bonusPoints += bonusPoints2;
                        bonusShown = true;
                        bonusValues[20] = 2500;
                        bonusValues[23] = bonusPoints2;
                        bonusValues[22] = 2;
                    } else {
                        bonusShown = false;
                    }
                } else if (mode == 0) {
                    // For a non-negative animFrame2, this keeps the index within the three entries
                    // of bonusValuesA.
                    if (animFrame2 + 1 <= 3) {
                        bonusPoints2 += bonusValuesA[animFrame2];
                        bonusPoints += bonusPoints2;
                        bonusValues[22] = animFrame2;
                        bonusValues[23] = bonusPoints2;
                        bonusValues[20] = bonusValuesA[animFrame2];
                        bonusShown = true;
                    } else {
                        bonusShown = false;
                    }
                } else if (mode == 3) {
                    if (Actor.actorData[0][4] <= 0) {
                        bonusPoints2 += 5000;
                        bonusPoints += bonusPoints2;
                        bonusValues[22] = 0;
                        bonusValues[23] = bonusPoints2;
                        bonusValues[20] = 5000;
                        bonusShown = true;
                    } else {
                        bonusShown = false;
                    }
                } else {
                    bonusShown = false;
                }
                // Returning here skips the rest of the frame once the results state is entered.
                screenState = 43;
                return;
            }
            lastFrameTime2 += (long) timeStep;
        }
        if ((!inMenu || forceRedraw || hudVisible) && isLoading) {
            if (deathShown && !isMusicPaused() && stateTimer <= 2000) {
                playMusic(20, 1);
            }
            if (endingType != 2) {
                stopVibration();
                setOffset(0, -21);
            }
            if (!inMenu) {
                // The timer only advances outside the menu, so a pause does not use up the
                // sequence.
                stateTimer += timeStep;
            }
            // The sequence lasts at least 3500 ms. It waits for track 20 to finish, but never past
            // 5000 ms.
            if (stateTimer >= 3500 && (!isTrackPlaying(20) || stateTimer >= 5000)) {
                stopMusic();
                setOffset(0, 0);
                graphics.setColor(0);
                setClipRect(0, 0, 132, 176);
                fillRect(0, 0, 132, 176);
                player.setLocation(player.posX, player.posY);
                bonusMeter = 0;
                enemy.active = false;
                boss.active = false;
                bonusObject.active = false;
                isLoading = false;
                // The halved amount is what gets added here. The summary text shows bonusPoints2 /
                // 2 while the sequence runs, so both agree. For example, 10000 adds 5000.
                bonusPoints2 /= 2;
                bonusValues[21] += bonusPoints2;
                hudVisible = true;
                for (int i = 0; i < 2; i++) {
                    if (billboards[i].active && billboards[i].lives() > 0 && billboards[i].state != 4 && billboards[i].state != 3) {
                        // Billboards closer than 10000 are pushed to exactly 10000 from the
                        // player, so play resumes with a gap.
                        int distance = Math.abs(player.distanceBetween(player, billboards[i]));
                        if (distance < 10000) {
                            billboards[i].placeAt(player.posX, player.posY, 10000);
                            billboards[i].waitTimer = 0;
                            if (billboards[i].state == 2) {
                                billboards[i].state = 0;
                            }
                        }
                    }
                }
                if (mode == 1 && carClass < 2) {
                    bonusTally += 30;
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
                hudVisible = true;
                flipped = false;
                // The +22 step on each of the three bars is clamped to 86.
                if (idleTimer > 0) {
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
                    graphics.setColor(accentColor);
                    fillRect(0, 165, 10, 12);
                    drawSprite.setFrame(5 + currentLevel);
                    drawSprite.draw(66, 98);
                    if (actionCounter < currentLevel) {
                        hintSprite.setFrame(3);
                    }
                    actionCounter = currentLevel;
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
                flipped = true;
            }
        }
        if (!inMenu && !isLoading && bonusTimer > 0) {
            bonusTimer -= dt;
        }
        if (!inMenu && !isLoading && cooldownTimer > 0) {
            cooldownTimer -= dt;
        }
        // drawHud redirects drawing into logoImage and overrides tileCount. Both are put back at
        // the end of that path, so the two steps must stay paired.
        Graphics originalGraphics = graphics;
        int originalTileCount = tileCount;
        if (inMenu) {
            timeStep = 0;
            dt = 0;
        } else {
            // In state 45 the world update and the timers below get a zero step. dt is restored
            // from timeStep before it is used later in the frame.
            if (screenState == 45) {
                dt = 0;
            }
            elapsedTime += dt;
            // animStep stops counting at -3000. The first time it goes negative, the title index
            // switches to 18.
            if (animStep > -3000) {
                animStep -= dt;
                if (animStep < 0 && currentScreen != 18) {
                    currentScreen = 18;
                }
            }
            if (delayTimer > 0) {
                delayTimer -= dt;
            }
            updateGame(dt);
            if (!isLoading) {
                spawnTrackEvents();
                for (int i = 0; i < crowds.length; i++) {
                    crowds[i].advance();
                }
            }
            if (drawHud) {
                graphics.setColor(16777215);
                fillRect(0, 33, 132, 119);
                graphics = logoImage.getGraphics();
                // This offset is undone by the opposite translate before graphics is restored. The
                // two must match.
                graphics.translate(-(66 - logoImage.getWidth() / 2), -(152 - logoImage.getHeight() - 30));
                // 46080 >> 8 gives a camera height of 180 for the inset render.
                tileCount = 46080;
                cameraHeight = tileCount >> 8;
            }
            if (fadeActive) {
                // fadeActive is set after the inset has been drawn. The grayscale pass therefore
                // runs on the following frame.
                toGrayscale(logoImage);
                fadeActive = false;
            }
            if (screenState == 45) {
                dt = timeStep;
            }
            projectRoad();
            projectSegments();
            updateGameTimers(timeStep);
        }
        if (!inMenu || hudVisible || forceRedraw) {
            resetClip();
            intersectClip(0, clipLeft, 132, clipBottom - clipLeft);
            graphics.setColor(colorAccent);
            // The ground band starts no higher than pixel row 33 and no lower than fillColor.
            int groundTop = parallaxY + layerCount;
            if (groundTop > fillColor) {
                groundTop = fillColor;
            }
            if (groundTop < 33) {
                groundTop = 33;
            }
            int remaining = 152 - groundTop;
            if (remaining > 0) {
                // Four bands of 3, 6, 12 and 24 pixels, 45 in total. Blend weights are 64, 128,
                // 192 and 256, ending at full cropY.
                for (int band = 0; band < 4; band++) {
                    graphics.setColor(blendColors(colorAccent, cropY, (band + 1) * 256 / 4));
                    fillRect(0, groundTop, 132, 3 << band);
                    groundTop += 3 << band;
                }
            }
            fillRect(0, groundTop, 132, 152 - groundTop);
            graphics.setColor(colorText);
            resetClip();
            intersectClip(0, 33, 132, 119);
            if (parallaxY > clipLeft) {
                fillRect(0, clipLeft, 132, parallaxY - clipLeft);
            }
            drawRoad();
            resetClip();
            int clipLeftB = 132;
            int clipRightB = 0;
            int clipTopA = fillColor;
            int clipTopB = fillColor;
            if (fillColor > parallaxY + layerCount) {
                clipTopB = clipTopA = parallaxY + layerCount;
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
                        int nearLeft = edgeX1[segment];
                        int nearRight = edgeX2[segment];
                        int nearY = edgeY1[segment];
                        int farY = edgeY2[segment];
                        // pitLane is a per-mille factor. A 40-pixel edge with pitLane 250 widens
                        // by 10 on each side.
                        int topWidth = (nearRight - nearLeft) * pitLane / 1000;
                        int dy = (nearY - farY) * finishLine / slopeDenom;
                        // The left fill stops at nearLeft - topWidth and the right fill starts at
                        // nearRight + topWidth. The top fill stops at the strip top.
                        int clipRightA = nearLeft - topWidth;
                        int clipLeftA = nearRight + topWidth;
                        int stripTop = nearY - dy;
                        if (clipLeftA > 0) {
                            clipRightB = clipLeftA;
                        }
                        if (clipRightA < 132) {
                            clipLeftB = clipRightA;
                        }
                        if (stripTop < clipTopA) {
                            clipTopA = stripTop;
                        }
                        if (openLeft < clipLeftB) {
                            drawTiledImage(backgroundImage, backgroundScrollX, openTop - parallaxY, openLeft, openTop, clipLeftB - openLeft, clipTopB - openTop);
                        }
                        if (openRight > clipRightB) {
                            drawTiledImage(backgroundImage, backgroundScrollX, openTop - parallaxY, clipRightB, openTop, openRight - clipRightB, clipTopB - openTop);
                        }
                        if (openTop < clipTopA) {
                            drawTiledImage(backgroundImage, backgroundScrollX, openTop - parallaxY, openLeft, openTop, openRight - openLeft, clipTopA - openTop);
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
                        clipLeftB = 132;
                        clipRightB = 0;
                        clipTopA = fillColor;
                        if (fillColor > parallaxY + layerCount) {
                            clipTopA = parallaxY + layerCount;
                        }
                    }
                }
            }
            // This covers whatever is still open above the last limit. pendingRow records where
            // that fill stops.
            if (openTop < clipTopA) {
                pendingRow = clipTopA;
                drawTiledImage(backgroundImage, backgroundScrollX, openTop - parallaxY, openLeft, openTop, openRight - openLeft, clipTopA - openTop);
            }
            // drawEnabled starts at 1, so the first full draw forces hudVisible and moves
            // drawEnabled to 2.
            if (drawEnabled == 1) {
                hudVisible = true;
                drawEnabled++;
            }
            if ((!inMenu || hudVisible) && !forceRedraw) {
                // Queue visible objects per road column; an entry packs the frame with the object's array index
                if (!isLoading) {
                    for (int k = 0; k < crowds.length; k++) {
                        if (crowds[k].active) {
                            // Positions wrap around the track. With mapWidth 200, lastSegment 190
                            // and posX 5, the column is 15.
                            int column = crowds[k].posX - lastSegment;
                            if (column < 0) {
                                column = crowds[k].posX + mapWidth - lastSegment;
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
                                columnEntries[column][count] = (short) (crowds[k].frameIndex + (k << 12));
                                columnDepths[column][count] = crowds[k].posY;
                                columnCounts[column]++;
                            }
                        }
                    }
                }
                if (carClass <= bonusThreshold && bonusObject.active) {
                    int column = bonusObject.posX - lastSegment;
                    if (column < 0) {
                        column = bonusObject.posX + mapWidth - lastSegment;
                    }
                    short count;
                    if (column >= 0 && column < drawnSegments && (count = columnCounts[column]) < columnEntries[column].length) {
                        columnEntries[column][count] = (short) bonusObject.frameIndex;
                        columnDepths[column][count] = bonusObject.posY;
                        columnCounts[column]++;
                    }
                }
                for (int k = 0; k < enemies.length; k++) {
                    if (enemies[k].active) {
                        int column = enemies[k].posX - lastSegment;
                        if (column < 0) {
                            column = enemies[k].posX + mapWidth - lastSegment;
                        }
                        short count;
                        if (column >= 0 && column < drawnSegments && (count = columnCounts[column]) < columnEntries[column].length) {
                            columnEntries[column][count] = (short) (enemies[k].frameIndex + (k << 12));
                            columnDepths[column][count] = enemies[k].posY;
                            columnCounts[column]++;
                        }
                    }
                }
                for (int k = 0; k < billboards.length; k++) {
                    if (billboards[k].active) {
                        int column = billboards[k].posX - lastSegment;
                        if (column < 0) {
                            column = billboards[k].posX + mapWidth - lastSegment;
                        }
                        short count;
                        if (column >= 0 && column < drawnSegments && (count = columnCounts[column]) < columnEntries[column].length) {
                            columnEntries[column][count] = (short) (billboards[k].frameIndex + (k << 12));
                            columnDepths[column][count] = billboards[k].posY;
                            columnCounts[column]++;
                        }
                    }
                }
                if (carClass <= bonusThreshold && enemy.active) {
                    int column = enemy.posX - lastSegment;
                    if (column < 0) {
                        column = enemy.posX + mapWidth - lastSegment;
                    }
                    short count;
                    if (column >= 0 && column < drawnSegments && (count = columnCounts[column]) < columnEntries[column].length) {
                        columnEntries[column][count] = (short) enemy.frameIndex;
                        columnDepths[column][count] = enemy.posY;
                        columnCounts[column]++;
                    }
                }
                if (carClass <= bonusThreshold && boss.active) {
                    int column = boss.posX - lastSegment;
                    if (column < 0) {
                        column = boss.posX + mapWidth - lastSegment;
                    }
                    short count;
                    if (column >= 0 && column < drawnSegments && (count = columnCounts[column]) < columnEntries[column].length) {
                        columnEntries[column][count] = (short) boss.frameIndex;
                        // The boss gets depth 0, so the back-to-front sort moves it behind every
                        // positive-depth entry to the end of its column.
                        columnDepths[column][count] = 0;
                        columnCounts[column]++;
                    }
                }
                int playerColumn = player.posX - lastSegment;
                if (playerColumn < 0) {
                    playerColumn = player.posX + mapWidth - lastSegment;
                }
                short playerCount;
                if (playerColumn >= 0 && playerColumn < drawnSegments && (playerCount = columnCounts[playerColumn]) < columnEntries[playerColumn].length) {
                    // The player's entry is 0: frame 0 with index 0.
                    columnEntries[playerColumn][playerCount] = 0;
                    columnDepths[playerColumn][playerCount] = player.posY;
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
                                    columnEntries[column][second] = (short) entry;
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
            if (!isLoading && player.progress > player.thresholds[1]) {
                resetClip();
                intersectClip(1, 34, 130, 117);
                for (int k = 0; k < 12; k++) {
                    int dx = -sineAt(gridCells[k][0]);
                    int dy = cosineAt(gridCells[k][0]);
                    int length = (60 - halfWidth + gridCells[k][1]) / 10;
                    if (gridCells[k][0] >= 78 && gridCells[k][0] <= 177) {
                        graphics.setColor(bgColorDark);
                    } else {
                        graphics.setColor(bgColorLight);
                    }
                    graphics.drawLine(66 + (dx * 20 >> 8), 98 + halfWidth + (dy * 20 >> 8), 66 + gridIndex + (dx * length >> 8), 98 + halfWidth + (dy * length >> 8));
                }
                randomizeStars();
            }
            if (drawHud) {
                fadeActive = true;
                graphics.translate(66 - logoImage.getWidth() / 2, 152 - logoImage.getHeight() - 30);
                drawNumberPadded(scaleForScreen(player.progress), 0, 0, 0, 20, 4);
                graphics = originalGraphics;
                tileCount = originalTileCount;
                cameraHeight = tileCount >> 8;
            }
            if (bonusTimer > 0 && !drawHud && !isLoading) {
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
                fillRect(78 + slideX, 43 - slideY, logoImage.getWidth() + 4, logoImage.getHeight() + 4);
                drawImage(logoImage, 80 + slideX, 45 - slideY, 20);
                fillRect(78 + slideX, 43 - slideY + logoImage.getHeight() + 4, 55, 10);
                drawTextAt(new StringBuffer().append("+ ").append(boostAmount).append(" $").toString(), 0, 78 + (4 + logoImage.getWidth() >> 1) + slideX, 43 + logoImage.getHeight() + 2 + 10 - slideY, 33);
            }
            drawHud = false;
            if (screenState == 45 || (!skipAllowed && hudVisible) || (!skipAllowed && forceRedraw)) {
                if (forceRedraw && drawEnabled == 1 && backBuffer != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 132, 176);
                    graphics.drawImage(backBuffer, 66, 88, 3);
                    forceRedraw = false;
                    return;
                }
                int titleIndex = flagB ? 4 : mode;
                resetClip();
                String modeName = new String(stringTable[56 + titleIndex]);
                drawTextAt(new StringBuffer().append(" -- ").append(modeName).append(" -- ").toString(), 0, 66, 38, 3);
                if (skipAllowed) {
                    int countdownFrame = -1;
                    if (creditCount < 600) {
                        cameraHeight = 300;
                        // Quadratic ease-out for the camera as creditCount goes from 0 to 600. At
                        // 0 the height is 300 + 800 = 1100. At 300, falloff 512 gives eased 256,
                        // so the height is 500. At 600 it reaches 300.
                        int falloff = 1024 - (creditCount << 10) / 600;
                        int eased = falloff * falloff >> 10;
                        cameraHeight += 800 * eased >> 10;
                        // tileCount is kept as cameraHeight << 8, because other code derives
                        // cameraHeight as tileCount >> 8.
                        tileCount = cameraHeight << 8;
                    } else if (creditCount >= 800) {
                        // Countdown frames 11 to 14 each last 900 ms, from 800 to 4400.
                        if (creditCount < 1700) {
                            if (drawEnabled != 0) {
                                playMusic(7, 1);
                            }
                            countdownFrame = 11;
                        } else if (creditCount < 2600) {
                            countdownFrame = 12;
                        } else if (creditCount < 3500) {
                            countdownFrame = 13;
                        } else if (creditCount < 4400) {
                            countdownFrame = 14;
                        } else {
                            // When drawEnabled is 0, state 45 starts with the camera raised to
                            // 1100 and the countdown restarted. Any other value goes straight to
                            // state 44.
                            if (drawEnabled == 0) {
                                screenState = 45;
                                if (mode != 0) {
                                    skipAllowed = false;
                                }
                                cameraHeight = 1100;
                                creditCount = 0;
                                drawEnabled++;
                            } else {
                                cameraHeight = 300;
                                screenState = 44;
                            }
                            flagC = true;
                        }
                    }
                    if (countdownFrame != -1) {
                        resetClip();
                        statusSprite.setFrame(countdownFrame);
                        statusSprite.draw(66, 88);
                    }
                    if (creditCount >= 800) {
                        if (mode == 3) {
                            if (frameCounter % 4 < 2) {
                                resetClip();
                                drawTextAt(new StringBuffer().append(" $$ ").append(formatNumber(10000)).append(" $$ ").toString(), 0, 66, 128, 3);
                            }
                        } else if (mode == 1 && frameCounter % 4 < 2) {
                            resetClip();
                            drawTextAt(new StringBuffer().append(new String(stringTable[52])).append("\n").append(new String(stringTable[61 + controlTable[playerData[0] * 2 + 1]])).toString(), 0, 66, 118, 3);
                        }
                    }
                    // In state 45 dt was restored from timeStep, so the countdown advances there
                    // even though the world update got 0.
                    creditCount += dt;
                } else {
                    idleTimer = -1;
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
                    if (frameCounter % 4 < 2 && !hudVisible || hudVisible && blinkOn) {
                        drawBytesText(stringTable[72], 0, 66, 150, 33);
                        blinkOn = true;
                    } else {
                        blinkOn = false;
                    }
                    // Only keys newly pressed this frame count. Bit 262144 alone does not start
                    // play, and nothing starts from state 46.
                    if ((inputMask & ~inputMaskPrev & 262144) == 0 && (inputMask & ~inputMaskPrev) != 0 && screenState != 46) {
                        skipAllowed = true;
                    }
                }
            } else {
                if (idleTimer >= 0) {
                    if (idleTimer == 0) {
                        idleTimer--;
                    } else if (idleTimer > 3500) {
                        int span = idleTimer - 3500;
                        if (span < timeStep) {
                            span = timeStep;
                        }
                        // Each step moves the value timeStep/span of the way to its target. Span
                        // shrinks as idleTimer counts down, so the last step lands on the target.
                        // Flooring span at timeStep also keeps the divisor above zero and stops
                        // overshoot.
                        tileCount -= timeStep * (tileCount - presetScale[player.gear]) / span;
                        mapHeight -= timeStep * (mapHeight - powerCurve[player.gear]) / span;
                        mapOffsetX -= timeStep * (mapOffsetX - brakeCurve[player.gear]) / span;
                    } else if (idleTimer < 1500) {
                        int span = idleTimer;
                        if (span < timeStep) {
                            span = timeStep;
                        }
                        // This eases back to gear 0 over the final 1500 ms, by the same
                        // remaining-span rule.
                        tileCount += timeStep * (presetScale[0] - tileCount) / span;
                        mapHeight += timeStep * (powerCurve[0] - mapHeight) / span;
                        mapOffsetX += timeStep * (brakeCurve[0] - mapOffsetX) / span;
                    } else {
                        // Between 1500 and 3500 ms the camera holds the gear preset.
                        tileCount = presetScale[player.gear];
                        mapHeight = powerCurve[player.gear];
                        mapOffsetX = brakeCurve[player.gear];
                    }
                    idleTimer -= timeStep;
                    if (idleTimer < 0) {
                        cameraHeight = 300;
                        // These values are fixed point with 8 fractional bits. 76800 >> 8 = 300,
                        // which matches the cameraHeight set above.
                        tileCount = 76800;
                        focalLength = 128;
                        halfWidth = 0;
                        player.gear = 0;
                    } else {
                        // The pixel values are always re-derived from their fixed-point sources,
                        // so the two stay in step.
                        cameraHeight = tileCount >> 8;
                        focalLength = mapHeight >> 8;
                        halfWidth = mapOffsetX >> 8;
                    }
                }
            }
            if (isLoading) {
                if (endCode == -21 || endingType == 2) {
                    deathShown = true;
                    setOffset(0, 0);
                    // Mode 1 shows no summary line.
                    String summary = mode == 1 ? "" : new StringBuffer().append(new String(stringTable[46])).append("\n").append(bonusPoints2 / 2).append(" ").append(new String(stringTable[47])).toString();
                    if (endingType != 2) {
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
                drawSprite.setFrame(38);
                drawSprite.draw(66, 98);
            }
            if (flipped) {
                setClipRect(0, 0, 132, 176);
                graphics.setColor(0);
                fillRect(0, 0, 132, 40);
                fillRect(0, 136, 132, 40);
                drawBytesText(stringTable[currentScreen], 0, 66, 24, 3);
                drawTextAt("NITRO + 2", 0, 66, 155, 3);
                // The red dot is on for 30 ms out of every 50 ms of lastFrameTime.
                if (lastFrameTime % 50L < 30L) {
                    graphics.setColor(16711680);
                    graphics.fillArc(120, 44, 7, 7, 0, 360);
                }
                drawSprite.sprite = spriteSets[31];
                drawSprite.setFrame(38);
                drawSprite.draw(66, 98);
                drawSprite.setFrame(44);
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
                    drawSprite.setFrame(45);
                    drawSprite.draw(62, 98);
                }
            }
            if (carClass > bonusThreshold || (mode == 3 && hasMoreStages())) {
                boolean won = false;
                if (mode == 1) {
                    won = animFrame2 == 0;
                } else if (mode == 2) {
                    won = bonusLevel >= 6;
                } else if (mode == 0) {
                    won = animFrame2 <= 2;
                } else if (mode == 3) {
                    won = Actor.actorData[0][4] <= 0;
                }
                // This music plays once, because carClass moves past bonusThreshold + 2 on the
                // same frame. The increment stops at bonusThreshold + 3.
                if (carClass == bonusThreshold + 2) {
                    if (won) {
                        playMusic(6, 1);
                    } else {
                        playMusic(5, 1);
                    }
                }
                if (carClass < bonusThreshold + 3) {
                    carClass++;
                }
                resetClip();
                if (won) {
                    byte place = animFrame2;
                    if (mode == 2) {
                        if (bonusLevel >= 10) {
                            place = 0;
                        } else if (bonusLevel >= 8) {
                            place = 1;
                        } else if (bonusLevel >= 6) {
                            place = 2;
                        }
                    }
                    if (mode != 3) {
                        // place must be 0 to 2. Place 0 uses frame 13 and place 2 uses frame 11.
                        actionButton.setFrame(11 + (2 - place));
                        actionButton.draw(66, 91);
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
                if (player.progress == 0) {
                    if (mode == 2) {
                        drawTextAt(new StringBuffer().append(bonusLevel).append(" ").append(new String(stringTable[53])).toString(), 0, 66, 48, 3);
                    } else if (mode == 3) {
                        drawBytesText(stringTable[won ? 54 : 55], 0, 66, 48, 3);
                        if (won && frameCounter % 4 < 2) {
                            drawTextAt(new StringBuffer().append("$$ ").append(formatNumber(bonusPoints2)).append(" $$").toString(), 0, 66, 69, 3);
                        }
                    }
                }
            }
            if (!(isLoading || flipped)) {
                drawOverlay();
            }
            // State 47 keeps hudVisible so that its first frame can reset the cursor.
            if (screenState != 47) {
                hudVisible = false;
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
            drawSprite.setFrame(37);
            drawSprite.draw(123, 126);
            drawBytesText(stringTable[18], 0, 111, 124, 40);
            setMenuRows(58, fontHeaders[0][1]);
            for (int item = 0; item < 5; item++) {
                String string;
                switch (item) {
                    case 1:
                        string = new StringBuffer().append(new String(stringTable[2 + item])).append(" ").append(new String(stringTable[7 + cursorX])).toString();
                        break;
                    case 2:
                        string = new StringBuffer().append(new String(stringTable[2 + item])).append(" ").append(new String(stringTable[11 + (flagD ? 1 : 0)])).toString();
                        break;
                    default:
                        string = new String(stringTable[2 + item]);
                        break;
                }
                drawTextAt(string, 0, 66, 58 + fontHeaders[0][1] * item, 3);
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
                            hudVisible = true;
                        }
                        break;
                    case 1:
                        // Keys in mask 2052 step cursorX backwards. Both directions wrap within 0
                        // to 3, and the change is saved straight away.
                        if ((inputMask & ~inputMaskPrev & 2052) != 0) {
                            cursorX = cursorX == 0 ? 3 : cursorX - 1;
                        } else {
                            cursorX = cursorX == 3 ? 0 : cursorX + 1;
                        }
                        stopMusic();
                        saveOrLoadRecords(true);
                        break;
                    case 2:
                        flagD = !flagD;
                        if (flagD) {
                            // Turning the setting on vibrates once for half a second.
                            Display.getDisplay(GameMidlet.instance).vibrate(500);
                        }
                        saveOrLoadRecords(true);
                        break;
                    case 3:
                    case 4:
                        if (selection > 0) {
                            // The chosen item is kept so the confirmation screen knows which
                            // question to show.
                            confirmItem = cursorIndex;
                            cursorIndex = 0;
                            screenState = 47;
                            hudVisible = true;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            if (selection < 0) {
                screenState = previousScreen;
                hudVisible = true;
                return;
            }
        } else if (screenState == 47) {
            // hudVisible serves as a one-shot here. The first frame of the dialog resets the
            // cursor.
            if (hudVisible) {
                hudVisible = false;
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
            drawSprite.setFrame(37);
            drawSprite.draw(123, 119);
            drawBytesText(stringTable[18], 0, 114, 117, 40);
            setMenuRows(79, fontHeaders[0][1]);
            drawBytesText(stringTable[13], 0, 66, 66, 3);
            for (int item = 0; item < 2; item++) {
                int textIndex;
                // Item 3 lists its two texts in reverse order.
                if (confirmItem == 3) {
                    textIndex = 15 - item;
                } else {
                    textIndex = 14 + item;
                }
                drawBytesText(stringTable[textIndex], 0, 66, 79 + fontHeaders[0][1] * item, 3);
            }
            if (!(isLoading || flipped)) {
                drawStatusPanel();
            }
            if (handleNavigation(2, 0) > 0) {
                // For item 3, choice 0 goes to state 43 with flagB set. For item 4, choice 1 sets
                // state -1. Any other choice returns to the menu.
                if (confirmItem == 3) {
                    if (cursorIndex == 0) {
                        previousScreen = screenState;
                        screenState = 43;
                        bonusShown = false;
                        flagB = true;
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
}
