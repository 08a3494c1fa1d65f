import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int drawEnabled = 1;
    public static Graphics graphics;
    public static InputStream resourceStream;
    public static int frameCounter;
    public static int offsetX;
    public static boolean hudVisible;
    public static int animStep2;
    public static int cursorIndex;
    public static int bonusPoints;
    public static int selectedItem;
    public static int[] playerData;
    public static int[] dropTable;
    public static boolean bonusShown;
    public static boolean metricUnits;
    public static int musicVolume;
    public static int coins;
    public static int distance;
    public static int ammoCount;
    public static int bonusMeter;
    public static int bonusMask;
    public static int baseBonus;
    public static int bonusTally;
    public static int bonusPoints2;
    public static int currentLevel;
    public static int actionCounter;
    public static int animStep;
    public static int currentScreen;
    public static int carStyle;
    public static byte carClass;
    public static short shortValue;
    public static Image logoImage;
    public static byte[] frameData;
    public static int saveSlot;
    public static String playerName;
    public static int resourceCount;
    public static int[] resourceOffsets;
    public static int highScore;
    public static int[] resourceSizes;
    public static Sprite[] spriteSets;
    public static int[][] entityData;
    public static SpriteDrawer drawSprite;
    public static SpriteDrawer hintSprite;
    public static byte bonusLevel;
    public static byte shownBonusLevel;
    public static int barTarget, barValue, barMax, barTimer, barStart, barEnd;
    public static short[][] fontHeaders;
    public static byte[][] stringTable;
    public static int bgColorDark, accentColor;
    public static int mapWidth;
    public static Actor player;
    public static boolean bonusReady;
    public static Actor enemy, boss;
    public static Actor[] billboards;
    public static int bonusTimer2;
    public static byte bonusCount, animFrame2;
    public static boolean isLoading;
    public static int trackOffset;
    public static int bonusThreshold;
    public static int[] bonusPrices = {10000, 20000, 50000};
    public static int minHeight;
    public static int mirrorY;
    public static int rotateFlag;
    public static byte[] alphaLevels = {0, 33, 66, 100};
    public static int lastKey = -1, lastAction = -1;
    public static Player[] players;
    public static ByteArrayInputStream[] soundStreams = null;
    public static boolean[] enabledFlags;
    public static final byte[] numberBuffer;
    public static int screenState, idleTimer;

    /**
     * barMax is taken from the level before the decrement, while barTarget is taken after it and
     * without the baseBonus share. E.g. level 3 with baseBonus 50 gives barMax 9+2*11+50*11/100 =
     * 36, then level 2 gives barTarget 20.
     */
    public static final void tickLevelCounter() {
        if (idleTimer <= 0) {
            if (currentLevel > 0) {
                barMax = 9 + (currentLevel - 1) * 11;
                barMax += baseBonus * 11 / 100;
            } else {
                barMax = baseBonus * 9 / 100;
            }
            barValue = barMax;
        }
        idleTimer = 4000;
        currentLevel--;
        if (currentLevel > 0) {
            barTarget = 9 + (currentLevel - 1) * 11;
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
        if (isLoading) {
            return;
        }
        // Partial HUD redraws are spread over six frames: 0 updates the meter, 3 the tally, 4 the
        // frame icon and 5 the count icon. They are all skipped (-1) on a frame where the info
        // text changes, because carStyle still holds the screen last drawn.
        int n = (frameCounter % 6);
        if (currentScreen != carStyle) {
            n = -1;
        }
        int i;
        int n2 = playerData[2];
        drawSprite.sprite = spriteSets[31];
        setClipRect(0, 152, 132, 24);
        int n5 = 0;
        // Counts the types whose stat 4 is positive, and that count picks the icon frame 18+n.
        for (i = 0; i < bonusCount; ++i) {
            if (Actor.typeStats[i][4] > 0) {
                ++n5;
            }
        }
        //level bar
        if (idleTimer > 0) {
            int n3;
            int n4;
            // The bar shrinks linearly from barMax at idleTimer 4000 to barTarget at 0; e.g.
            // target 20, max 36, idleTimer 2000 gives 28. A negative n4 is the part just lost, and
            // it is repainted with the empty-bar frame.
            if ((n4 = (n3 = barTarget + (barMax - barTarget) * idleTimer / 4000) - barValue) < 0) {
                //We are removing stuff from the bar.
                setClipRect(11 + n3, 162, n4 * -1, 14);
                drawSprite.setAnimation(2);
                drawSprite.draw(66, 98);
            }
            barValue = n3;
        } else if (barValue != 0) {
            if (currentLevel > 0) {
                barTarget = 9 + (currentLevel - 1) * 11;
                barTarget += baseBonus * 11 / 100;
            } else {
                barTarget = baseBonus * 9 / 100;
            }
            drawSprite.setAnimation(2);
            drawSprite.draw(66, 98);
            //clear front of bar
            graphics.setColor(accentColor);
            fillRect(0, 165, 10, 12);
            drawSprite.setAnimation(5 + currentLevel);
            drawSprite.draw(63, 98);
            actionCounter = currentLevel;
            if (actionCounter < currentLevel) {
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
        if (hudVisible) {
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
                graphics.setColor(accentColor);
                fillRect(0, 165, 10, 12);
                drawSprite.setAnimation(5 + actionCounter);
                drawSprite.draw(63, 98);

                actionCounter = currentLevel;
                setClipRect(11, 162, barValue, 14);
                drawSprite.setAnimation(4);
                drawSprite.draw(64, 98);
            } else {
                //clear front of bar
                graphics.setColor(accentColor);
                fillRect(0, 165, 10, 12);
                drawSprite.setAnimation(5 + currentLevel);
                drawSprite.draw(63, 98);

                actionCounter = currentLevel;
                if (currentLevel > 0) {
                    barTarget = 9 + (currentLevel - 1) * 11;
                    barTarget += baseBonus * 11 / 100;
                } else {
                    barTarget = baseBonus * 9 / 100;
                }
                if (barTarget != 0) {
                    setClipRect(11, 164, barTarget, 12);
                    drawSprite.setAnimation(4);
                    drawSprite.draw(64, 98);
                }
            }
            if (n2 == 1) {
                setClipRect(0, 0, 132, 33);
                graphics.setColor(bgColorDark);
                fillRect(66, 0, 64, fontHeaders[0][1]);
                // bonusPrices is indexed by playerData[3], so the valid values are 0 to 2.
                drawTextAt(new String(stringTable[50]) + " " + new Integer(bonusPrices[playerData[3]]).toString() + "$", 0, 130, 0 + fontHeaders[0][1], 40);
            } else {
                //here to display bonusTally
                setClipRect(0, 0, 132, 33);
                graphics.setColor(bgColorDark);
                fillRect(92, -1, 33, 10);
                drawNumberPadded(bonusTally, 0, 125, -1, 24, 2);
            }

            setClipRect(0, 0, 132, 33);
            drawSprite.setAnimation(29 + animFrame2);
            drawSprite.draw(66, 75);
            setClipRect(0, 0, 132, 33);
            drawSprite.setAnimation(28);
            drawSprite.draw(66, 75);
            setClipRect(0, 0, 132, 33);
            drawSprite.setAnimation(18 + n5);
            drawSprite.draw(66, 75);
            if (n2 != 1 && n2 != 3) {
                drawSprite.setAnimation(15);
                drawSprite.draw(31, 74);
                int n6;
                // The filled part is drawn once bonusMeter reaches 8 (8*68/500 = 1). The clip
                // width is 1 + bonusMeter/10, e.g. 51 px at 500.
                if ((n6 = bonusMeter * 68 / 500) > 0) {
                    setClipRect(45, 0, 1 + bonusMeter / 10, 33);
                    drawSprite.setAnimation(16);
                    drawSprite.draw(31, 74);
                }
            }
            if (n2 == 2) {
                setClipRect(0, 0, 132, 33);
                drawTextAt(bonusLevel + " PTS", 0, 131, 32, 40);
            }
        } else {
            //redraw the level face when the level changes
            if (actionCounter != currentLevel) {
                if (idleTimer < 0 || currentLevel < actionCounter) {
                    //clear front of bar
                    graphics.setColor(accentColor);
                    fillRect(0, 165, 10, 12);
                    drawSprite.setAnimation(5 + currentLevel);
                    drawSprite.draw(63, 98);

                    if (actionCounter < currentLevel) {
                        hintSprite.setAnimation(3);
                    }
                    actionCounter = currentLevel;
                }
            }
            if (idleTimer <= 0) {
                int n70;
                if (currentLevel > 0) {
                    n70 = 9 + (currentLevel - 1) * 11 + baseBonus * 11 / 100;
                } else {
                    n70 = baseBonus * 9 / 100;
                }
                int n71;
                if ((n71 = n70 - barTarget) > 0) {
                    int oldTarget = barTarget;
                    drawSprite.setAnimation(4);
                    setClipRect(11 + oldTarget, 162, (n71 > 85) ? 85 : n71, 14);
                    drawSprite.draw(64, 98);
                } else if (n71 < 0) {
                    setClipRect(11 + n70, 164, n71 * -1, 12);
                    drawSprite.setAnimation(2);
                    drawSprite.draw(66, 98);
                }
                barTarget = n70;
            }
            //partial redraw
            setClipRect(0, 0, 132, 119);
            if (n2 != 1 && bonusTally != bonusPoints2 && n == 3) {
                graphics.setColor(bgColorDark);
                fillRect(92, -1, 33, 10);
                drawNumberPadded(bonusTally, 0, 125, -1, 24, 2);
            }
            if (n == 4) {
                graphics.setColor(bgColorDark);
                fillRect(0, 0, 25, 17);
                drawSprite.setAnimation(29 + animFrame2);
                drawSprite.draw(66, 75);
            }
            drawSprite.setAnimation(28);
            drawSprite.draw(66, 75);
            if (n == 5) {
                graphics.setColor(bgColorDark);
                fillRect(33, 1, 9, 9);
                drawSprite.setAnimation(18 + n5);
                drawSprite.draw(66, 75);
            }
            if (n2 != 1 && n2 != 3) {
                if (bonusMeter != bonusMask) {
                    if (n == 0) {
                        // Both ends get the same +15, so only the direction of change matters.
                        // Growth redraws the fill, while shrinkage clears the strip and redraws
                        // the empty frame.
                        int n84 = bonusMask * 68 / 500 + 45;
                        int n85 = bonusMeter * 68 / 500 + 45;
                        n84 += 15;
                        n85 += 15;
                        if (bonusMask < bonusMeter && n85 - n84 > 0) {
                            setClipRect(45, 0, 1 + bonusMeter / 10, 33);
                            drawSprite.setAnimation(16);
                            drawSprite.draw(31, 74);
                        }
                        if (bonusMask != bonusMeter) {
                            if (n84 - n85 > 0) {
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
        if (n2 == 0 || n2 == 1 || n2 == 2 || n2 == 3) {
            if (currentScreen != carStyle) {
                setClipRect(0, 0, 132, 33);
                graphics.setColor(bgColorDark);
                if (n2 == 2) {
                    fillRect(0, 23, 92, 12);
                } else {
                    fillRect(0, 23, 132, 12);
                }
                if (animStep > 0) {
                    if (currentScreen >= 19) {
                        String string;
                        if (n2 == 2) {
                            drawBytesText(stringTable[currentScreen + 0], 0, 46, 21, 17);
                        } else {
                            string = new String(stringTable[currentScreen + 0]);
                            if (n2 == 1 && (currentScreen + 0) == 44) {
                                // Remaining distance times 1000, then shown in hundreds; 109/100
                                // converts metres to yards. E.g. 5 units gives 50 M or 54 Y.
                                int n113, n114 = (n113 = mapWidth - player.position + trackOffset) * 1000;
                                string = string + " " + (metricUnits ? (n114 / 100) : (n114 * 109 / 100 / 100)) + ((metricUnits) ? " M" : " Y");
                            }
                            drawTextAt(string, 0, 66, 21, 17);
                        }
                    }
                } else {
                    // Once animStep runs out the screen falls back to 18, which is below the text
                    // range of 19 and up.
                    currentScreen = 18;
                }
            }
        }
        //points display
        if (n2 == 2 && bonusLevel != shownBonusLevel) {
            setClipRect(0, 0, 132, 33);
            graphics.setColor(bgColorDark);
            fillRect(91, 23, 40, 8);
            drawTextAt(bonusLevel + " PTS", 0, 131, 32, 40);
        }
        carStyle = currentScreen;
        if (n == 0) {
            // bonusMask catches up only on the meter's frame, so the comparison above sees the
            // change accumulated over six frames.
            bonusMask = bonusMeter;
        }
        if (n == 3) {
            bonusPoints2 = bonusTally;
        }
        if (n == 5) {
            shownBonusLevel = bonusLevel;
        }
    }

    public static final void addScore(Actor actor) {
        if (actor.kind == 3) {
            bonusLevel++;
        } else if (actor.kind == 1) {
            int n;
            // Types whose stat 6 is 0 to 2 score double. bonusLevel is a byte and wraps past 127.
            if ((n = Actor.typeStats[actor.typeIndex][6] + 1) >= 1 && n <= 3) {
                bonusLevel += 2;
            } else {
                ++bonusLevel;
            }
        }
    }

    public static final void handleInteraction(Actor actor, Actor actor2) {
        int n = playerData[2];
        // The event depends on the game mode in playerData[2]. Range 1400 and bonusTimer2 800
        // split each contact kind into two strengths.
        if (actor.kind == 0) {
            if (actor2.getImpact() > 0) {
                if (actor2.kind == 2) {
                    if (n == 3) {
                        applyEvent(25);
                    } else {
                        applyEvent(10);
                    }
                } else if (actor2.kind == 1) {
                    if (n == 3) {
                        if (actor2.typeIndex == 0) {
                            applyEvent(27);
                        } else {
                            applyEvent(22);
                        }
                    } else if (actor2.state == 1) {
                        if (bonusTimer2 < 800) {
                            applyEvent(12);
                        } else {
                            applyEvent(11);
                        }
                    } else {
                        if (actor2.range < 1400) {
                            applyEvent(13);
                        } else {
                            applyEvent(14);
                        }
                    }
                } else if (actor2.kind == 3) {
                    if (actor2.range < 1400) {
                        applyEvent(15);
                    } else {
                        applyEvent(16);
                    }
                } else {
                    applyEvent(9);
                }
            } else {
                if (n == 3) {
                    if (actor2.typeIndex == 0) {
                        applyEvent(24);
                    } else {
                        applyEvent(23);
                    }
                } else {
                    if (n == 2) {
                        addScore(actor2);
                    }
                    if (actor2.kind == 3) {
                        applyEvent(20);
                    } else if (actor2.kind == 1) {
                        applyEvent(18);
                    }
                }
            }
        } else {
            if (actor2.kind == 0) {
                if (n == 2) {
                    applyEvent(17);
                }
            }
        }
    }

    public static final void updateGameTimers(int n10) {
        if (playerData[2] == 1) {
            if (screenState == 44) {
                int n16;
                // playerData[3] selects the spawns: 0 gives enemies only, 1 gives bosses only, 2
                // gives both. Each waits 5000 ticks of n10 after its actor goes inactive.
                if (((n16 = playerData[3]) == 0 || n16 == 2)) {
                    if (!enemy.active) {
                        mirrorY += n10;
                        if (mirrorY >= 5000) {
                            Actor.spawnEnemy();
                            mirrorY = 0;
                        }
                    }
                }
                if (n16 == 1 || n16 == 2) {
                    if (!boss.active) {
                        rotateFlag += n10;
                        if (rotateFlag >= 5000) {
                            Actor.spawnBoss();
                            rotateFlag = 0;
                        }
                    }
                }
            }
            //start the first billboard once
            if (carClass == 2 && player.position == 3 && !billboards[0].active && trackOffset < mapWidth) {
                Actor.typeStats[0][0] = 243;
                Actor.typeStats[0][1] = 0;
                Actor.typeStats[0][2] = 300000;
                Actor.typeStats[0][3] = (50 + 100);
                Actor.typeStats[0][5] = (30 + 100);
                Actor.typeStats[0][4] = (30 + 100);
                // Multiply before dividing keeps the 150% boost in integers; e.g. 200 becomes 300.
                billboards[0].stats[4] *= (50 + 100);
                billboards[0].stats[4] /= 100;
                billboards[0].typeIndex = 0;
                billboards[0].active = true;
                billboards[0].setPosition(player.position, player.lane, trackOffset * 1000);
                billboards[0].mode = 3;
                billboards[0].velocity = player.velocity;
                billboards[0].activate();
            }
            if (carClass >= 2) {
                if (!billboards[0].active) {
                    bonusReady = true;
                }
            }
            //every 50 units
            if (((player.position % 50) == 0 || player.position == 1) && player.position != 0 && carClass < 2) {
                if (player.velocity != 0 && currentScreen != 38 && currentScreen != 39 && currentScreen != 44) {
                    applyEvent(26);
                }
            }
        } else if (playerData[2] == 0 || playerData[2] == 2) {
            // minHeight holds the previous call's bonusMeter (set at the end), so each spawn below
            // fires once, when the meter first crosses into its band.
            if (minHeight > bonusMeter) {
                minHeight = bonusMeter;
            }
            if (bonusMeter >= 190 && bonusMeter < 345) {
                if (minHeight < 190) {
                    Actor.spawnEnemy();
                }
            } else if (bonusMeter >= 345 && bonusMeter < 420) {
                if (minHeight < 345) {
                    Actor.spawnBoss();
                }
            } else if (bonusMeter >= 420 && bonusMeter < 500) {
                // Once the meter was already above 420, a hazard waits 5000 accumulated ticks.
                // Entering the band, or reaching the wait, spawns one and restarts the wait.
                if (minHeight > 420 && rotateFlag < (5000)) {
                    rotateFlag += n10;
                } else if (player.position <= mapWidth - 20 || carClass < bonusThreshold) {
                    Actor.spawnHazard();
                    rotateFlag = 0;
                }
            } else if (bonusMeter >= 500) {
                if (enemy.active) {
                    mirrorY = 0;
                } else {
                    if (mirrorY >= 10000) {
                        Actor.spawnEnemy();
                        mirrorY = 0;
                    } else {
                        mirrorY += n10;
                    }
                }
                // At 500 and above a boss spawn is requested on every call. Enemies come every
                // 10000 ticks only while none is active.
                Actor.spawnBoss();
            }
            minHeight = bonusMeter;
        }
    }

    /**
     * This does nothing unless a pack is open. Close failures are ignored, since the stream is
     * dropped either way.
     */
    public static final void closeResource() {
        if (playerName != null) {
            try {
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
            } catch (Exception exception) {
            }
            saveSlot = -1;
            playerName = null;
            System.gc();
        }
    }

    public static final boolean openResource(String string) {
        // This is an identity comparison, so only the same String instance, such as the same
        // literal, reuses the open pack.
        if (string == playerName) {
            if (saveSlot != -1) {
                return true;
            }
        }
        closeResource();
        // The scratch buffer is shared by all skips and must exist before any seek.
        if (frameData == null) {
            frameData = new byte[1024];
        }
        playerName = string;
        try {
            resourceStream = playerName.getClass().getResourceAsStream(string);
            // header: 16-bit entry count, then one 32-bit little-endian offset per entry
            resourceCount = (resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8);
            // The header is 2 bytes of count plus 4 bytes per offset, so 10 entries give 42.
            // Offsets are relative to the end of the header.
            highScore = 2 + (resourceCount << 2);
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
            // saveSlot is the absolute stream position, with -1 meaning no pack is open. Every
            // reader below advances it by the requested count, not by what read returned.
            saveSlot = highScore;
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
        n = resourceOffsets[n] + highScore;
        try {
            if (n >= saveSlot) {
                n -= saveSlot;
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
                resourceStream = playerName.getClass().getResourceAsStream(playerName);
                // The position is set before skipping because these reads bypass skipBytes.
                saveSlot = n;
                for (; n > 1024; n -= 1024) {
                    resourceStream.read(frameData, 0, 1024);
                }
                if (n > 0) {
                    resourceStream.read(frameData, 0, n);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static final int readBytes(byte[] arrby, int n) {
        int n2 = 0;
        try {
            n2 = resourceStream.read(arrby, 0, n);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        saveSlot += n;
        return n2;
    }

    public static final int readBytesRange(byte[] arrby, int n, int n2) {
        int n3 = 0;
        try {
            n3 = resourceStream.read(arrby, n, n2);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        saveSlot += n2;
        return n3;
    }

    public static final int readUnsignedByte() {
        try {
            ++saveSlot;
            return resourceStream.read() & 0xFF;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
    }

    public static final int readByte() {
        try {
            ++saveSlot;
            // At end of stream this returns -1, not a byte value.
            return resourceStream.read();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
    }

    public static final short readShort() {
        try {
            saveSlot += 2;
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
            saveSlot += 2;
            return (resourceStream.read() & 0xFF) | (resourceStream.read() & 0xFF) << 8;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
    }

    public static final void skipBytes(int n) {
        try {
            saveSlot += n;
            for (; n > 1024; n -= 1024) {
                resourceStream.read(frameData, 0, 1024);
            }
            if (n > 0) {
                resourceStream.read(frameData, 0, n);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static final void playTrack(int n) {
        GameScreen.loadTrack(n, false);
    }

    public static final void loadTrack(int n, boolean bl) {
        if (n < 0 || n > 21 || !GameScreen.enabledFlags[n]) {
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
            if (soundStreams[n] == null) {
                GameScreen.openResource("/BGM.pak");
                GameScreen.seekResource(n);
                byte[] arrby = new byte[resourceSizes[n]];
                GameScreen.readBytes(arrby, resourceSizes[n]);
                soundStreams[n] = new ByteArrayInputStream(arrby);
                GameScreen.closeResource();
            }
            // With bl set, only the data is cached and no player is made.
            if (!bl) {
                players[n] = Manager.createPlayer(soundStreams[n], "audio/midi");
                players[n].realize();
            }
        } catch (Exception exception) {
        }
    }

    public static final boolean isMusicPaused() {
        return false;
    }

    public static final boolean isTrackPlaying(int n) {
        return false;
    }

    public static final void playMusic(int n, int n2) {
        if (!(musicVolume != 0 && n >= 0 && n < 21 && drawEnabled != 0 && GameScreen.enabledFlags[n])) {
            return;
        }//check if we are already playing it
        // A request for the track already started on the same screen is ignored, except on screens
        // 44 and 45, which always restart it.
        if (screenState != 44 && screenState != 45) {
            if (n == lastAction) {
                if (lastKey == screenState) {
                    return;
                }
            }
        }
        if (players == null || players[n] == null) {
            GameScreen.playTrack(n);
            Thread.yield();
        }
        // 400 is Player.STARTED, so a track that is already running is not restarted.
        if (players[n].getState() != 400) {
            //close any opened sound
            try {
                if (lastAction != n && players != null) {
                    if (lastAction > -1 && lastAction < players.length) {
                        if (players[lastAction] != null) {
                            players[lastAction].close();
                            lastAction = -1;
                        }
                    }
                }
                // The cached stream is rewound so the new player reads the MIDI data from the
                // start.
                soundStreams[n].reset();
                players[n] = Manager.createPlayer(soundStreams[n], "audio/midi");

                Thread.yield();
                players[n].realize();


                ((VolumeControl) players[n].getControl("VolumeControl")).setLevel(alphaLevels[musicVolume]);//0-100
                // In MMAPI, -1 loops forever and 0 is rejected.
                players[n].setLoopCount(n2);
                players[n].start();
                lastKey = screenState;
                lastAction = n;
                System.currentTimeMillis();
                Thread.yield();
            } catch (Exception exception) {
            }
        }
    }

    public static final void stopMusic() {
        try {
            if (players != null) {
                if (lastAction > -1 && lastAction < players.length && players[lastAction] != null) {
                    players[lastAction].close();
                    // Clearing lastAction lets the next playMusic restart even the same track.
                    lastAction = -1;
                }
            }
        } catch (Exception exception) {
        }
    }

    public static final void drawNumber(int n, int n2, int n3, int n4, int n5) {
        GameScreen.drawNumberPadded(n, n2, n3, n4, n5, 0);
    }

    /**
     * Digits are right-aligned with leading spaces. Zero or negative values print a single 0, and
     * digits beyond the buffer are dropped. A suffix of 2 appends " $" and 4 appends a speed unit;
     * other values leave the suffix bytes as they were.
     */
    public static final void drawNumberPadded(int n, int n4, int n5, int n6, int n7, int n8) {
        // digits right-aligned in the buffer, leaving n8 bytes for a suffix
        for (int i = 0; i < numberBuffer.length - n8; ++i) {
            if (n > 0) {
                numberBuffer[numberBuffer.length - (i + 1 + n8)] = (byte) (n % 10 + 48);
            } else if (i == 0) {
                numberBuffer[numberBuffer.length - (i + 1 + n8)] = 48;
            } else {
                numberBuffer[numberBuffer.length - (i + 1 + n8)] = ' ';
            }
            n /= 10;
        }
        if (n8 == 2) {
            numberBuffer[numberBuffer.length - n8] = ' ';
            numberBuffer[numberBuffer.length - n8 + 1] = '$';
        } else if (n8 == 4) {
            int n9 = numberBuffer.length - n8;
            if (metricUnits) {
                numberBuffer[n9] = 'K';
                numberBuffer[n9 + 1] = 'M';
                numberBuffer[n9 + 2] = '/';
                numberBuffer[n9 + 3] = 'H';
            } else {
                numberBuffer[n9] = ' ';
                numberBuffer[n9 + 1] = 'M';
                numberBuffer[n9 + 2] = 'P';
                numberBuffer[n9 + 3] = 'H';
            }
        }
        GameScreen.drawBytesText(numberBuffer, n4, n5, n6, n7);
    }
}
