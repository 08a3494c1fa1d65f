import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Holds the game state in static fields, with the bitmap-font text routines, the road projection
 * and drawing, and the per-frame update.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    // Graphics context that the text and image helpers draw to
    public static Graphics frameGraphics;
    public static int gameState;
    public static int nextGameState;
    public static int stateTimer;
    public static int[][][] speedCapTable;
    public static int menuSelection;
    public static int keyStates;
    public static int keyPressed;
    public static int frameDelay;
    public static byte carClass;
    public static boolean hardMode;
    public static byte[] frameData;
    public static String statusText;
    // Sine table, indexed by angle * 2048 / 1440
    public static short[] sineTable;
    public static SpriteDrawer glyphRenderer;
    public static boolean flipped;
    // Per font: glyph frame index for each character code
    public static short[][] fontIndexTables;
    // Per font: [0] glyph spacing, [1] line height, [2] space width
    public static short[][] fontHeaders;
    public static int focalLength;
    public static int cameraHeight;
    public static int speedBase;
    public static int headingAngle;
    public static int spawnX;
    public static int segmentIndex;
    /**
     * Camera position inside segmentIndex, measured in thousandths of a segment.
     */
    public static int exitX;
    public static int cameraX;
    public static int prevSegmentIndex;
    public static int prevSegmentFrac;
    public static int nearClipZ;
    public static int viewTop;
    public static int viewBottom;
    public static int vanishingPointY;
    public static int mapOffsetX;
    public static int parallaxY;
    public static int screenCenterX;
    public static Image[][] cachedImages;
    public static int clipMaxX;
    public static int clipMinX;
    /**
     * Row step of the road drawing. A value of 2 draws only every second line.
     */
    public static int scanlineHalving;
    public static int segWidth;
    public static byte objectTimerCount;
    public static byte[] objectTimers;
    // Track length in segments
    public static int mapWidth;
    public static byte[] curveTable;
    public static byte[] effectData;
    public static byte[] phaseTable;
    public static int lastSegment;
    public static int drawnSegments;

    // World-space data of the projected slots
    public static int[] segStartIndex;
    public static int[] segX;
    public static int[] segY;
    public static int[] heights;
    public static int[] angles;
    public static int[] segDY;
    public static int[] colors;
    public static int[] lifetimes;
    public static short[] columnCounts;
    public static int fillColor;

    // Screen-space data of the projected slots (near and far edge)
    public static int[] proj0X;
    public static int[] proj0Y;
    public static int[] proj0Sw;
    public static int[] proj1X;
    public static int[] proj1Y;
    public static int[] proj1Sw;

    public static Actor player;
    public static Actor[] enemies;
    public static boolean bonusReady;
    public static Actor enemy;
    public static Actor boss;
    public static Actor[] billboards;
    public static Actor bonusObject;
    public static Actor[] crowds;
    public static byte bonusCount;
    public static byte playerPlace;
    public static boolean isLoading;
    public static int bonusThreshold;
    public static int circleUnits = 205887;
    public static int pendingRow;

    /**
     * Word-wraps the text to the given width and keeps at most as many lines
     * as fit into the given height.
     */
    public static final byte[] wrapText(byte[] text, int fontIndex, int maxWidth, int maxHeight) {
        short[] glyphWidths = fontIndexTables[fontIndex];
        short[] fontHeader = fontHeaders[fontIndex];
        int lineWidth = 0;
        int lineCount = 0;
        glyphRenderer.setMode(0);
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
                        glyphRenderer.setFrame(glyphWidths[text[i] & 0xFF]);
                        wordWidth += glyphRenderer.frameWidth + fontHeader[0];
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
        drawTextToGraphics(frameGraphics, text, fontIndex, x, y, anchor, lineSpacing);
    }

    public static final void drawTextToGraphics(Graphics g, byte[] text, int fontIndex, int x, int y, int align, int lineSpacing) {
        short[] glyphWidths = fontIndexTables[fontIndex];
        short[] fontHeader = fontHeaders[fontIndex];
        int totalHeight = fontHeader[1];
        int totalWidth = 0;
        int curX = x, curY = y;

        glyphRenderer.setMode(0);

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
                glyphRenderer.setFrame(glyphWidths[ch]);
                totalWidth += glyphRenderer.frameWidth + fontHeader[0];
            }
        }

        // The flags follow MIDP Graphics: RIGHT (8), HCENTER (1), BOTTOM (32) and VCENTER (2).
        // Right alignment subtracts width - 1 so the last pixel column lands on x.
        if ((align & 0x8) != 0) {
            curX -= totalWidth - 1;
        } else if ((align & 0x1) != 0) {
            curX -= totalWidth >> 1;
        }
        if ((align & 0x20) != 0) {
            curY -= totalHeight;
        } else if ((align & 0x2) != 0) {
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
                    if (peekCh != 32 && glyphWidths[peekCh] >= 0) {
                        glyphRenderer.setFrame(glyphWidths[peekCh]);
                        lineWidth += glyphRenderer.frameWidth + fontHeader[0];
                    } else {
                        lineWidth += fontHeader[2];
                    }
                    peekIdx++;
                }
                if ((align & 0x8) != 0) {
                    curX -= lineWidth - 1;
                } else if ((align & 0x1) != 0) {
                    curX -= lineWidth >> 1;
                }
                curY += fontHeader[1] + lineSpacing;
            } else if (glyphWidths[ch] >= 0) {
                glyphRenderer.setFrame(glyphWidths[ch]);
                glyphRenderer.draw(g, curX, curY);
                curX += glyphRenderer.frameWidth + fontHeader[0];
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
        Image result = null;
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
                glyphRenderer.setFrame(glyphWidths[ch]);
                curWidth += glyphRenderer.frameWidth + fontHeader[0];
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
        if ((anchor & 0x8) != 0) {
            offsetX = maxWidth;
        } else if ((anchor & 0x1) != 0) {
            offsetX = maxWidth >> 1;
        }
        if ((anchor & 0x20) != 0) {
            offsetY = totalHeight;
        } else if ((anchor & 0x2) != 0) {
            offsetY = totalHeight >> 1;
        }

        // drawBytesTextAt always draws to frameGraphics, so it is pointed at the temporary image
        // here and must be restored before returning.
        Graphics savedGraphics = frameGraphics;
        Image tempImage = Image.createImage(maxWidth, totalHeight);
        int[] pixels = new int[maxWidth * totalHeight];
        frameGraphics = tempImage.getGraphics();
        // magenta background, turned transparent below
        frameGraphics.setColor(0xFFFF00FF);
        fillRect(0, 0, maxWidth, totalHeight);
        drawBytesTextAt(text, fontIndex, offsetX, offsetY, anchor, lineSpacing);
        tempImage.getRGB(pixels, 0, maxWidth, 0, 0, maxWidth, totalHeight);
        // getDisplayColor returns the magenta the device actually stores, which can differ at
        // lower colour depths. Pixels are compared with that value rather than with 0xFF00FF.
        int transparentColor = frameGraphics.getDisplayColor(0xFF00FF);

        for (int i = 0; i < maxWidth * totalHeight; i++) {
            if ((pixels[i] & 0xFFFFFF) == transparentColor) {
                // With processAlpha true, alpha 0 makes these pixels fully transparent. All other
                // pixels keep the alpha that getRGB returned.
                pixels[i] = 0xFFFFFF;
            }
        }

        frameGraphics = savedGraphics;
        result = Image.createRGBImage(pixels, maxWidth, totalHeight, true);

        return result;
    }

    /**
     * Projects the 8 road segments ahead of the camera into screen space.
     * Angles use 1440 units per full turn.
     */
    public static final void projectRoad() {
        int segment = segmentIndex;
        // Only the rest of the current segment turns the view. Example: curve 20 with exitX 250
        // gives 20 * 750 / 1000 = 15.
        int curve = curveTable[segment] * (1000 - exitX) / 1000;
        // A heading of 360, a quarter turn, points straight ahead. With zero pitch, dx is then 0
        // and dz is the full step.
        int heading = curve + 360;
        if (hardMode) {
            heading -= 40;
        }
        while (heading < 0) {
            heading += 1440;
        }
        while (heading >= 1440) {
            heading -= 1440;
        }

        // Pitch is relative to the camera's interpolated elevation. A segment whose value equals
        // spawnX gets pitch 0 and no rise.
        int pitch = effectData[segment] - spawnX;
        while (pitch < 0) {
            pitch += 1440;
        }
        while (pitch >= 1440) {
            pitch -= 1440;
        }

        int x = -cameraX;
        int z = -exitX;
        int y;
        if (flipped) {
            y = -cameraHeight + 100;
        } else {
            y = -cameraHeight;
        }

        lastSegment = segment;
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
            // The road is 2 * segWidth wide, and x0 is its left edge.
            int w0 = segWidth << 1;
            int w1 = segWidth << 1;
            int x0 = x - segWidth;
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
                int sy0 = vanishingPointY - (y0 * nearScale >> 16);
                int sx0 = 66 + (x0 * nearScale >> 16);
                int sw0 = w0 * nearScale >> 16;
                int farScale = (focalLength << 16) / z1;
                int sy1 = vanishingPointY - (y1 * farScale >> 16);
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

            // World data is stored for every slot, projected or not, because drawRoad reads segY
            // and segDY for all eight.
            segStartIndex[i] = segment;
            segX[i] = x;
            segY[i] = z;
            heights[i] = y;
            angles[i] = dx;
            segDY[i] = dz;
            colors[i] = dy;
            drawnSegments++;

            if (++segment >= mapWidth) {
                segment = 0;
            }

            x += dx;
            z += dz;
            y += dy;
            // Heading accumulates each segment's curve, while pitch is reset from each segment's
            // own value.
            heading += curveTable[segment];
            pitch = effectData[segment] - spawnX;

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
        fillColor = 152;
        int topRow = 152;
        frameGraphics.setColor(0xFF0000);
        resetClip();

        for (int i = 0; i < 8; i++) {
            int z0 = segY[i];
            int z1 = z0 + segDY[i];

            // This is the same test projectRoad uses. Slots that fail it were not projected, and
            // their screen arrays still hold old values.
            if (z1 < nearClipZ) {
                if (++segment >= mapWidth) {
                    segment = 0;
                }
            } else {
                lifetimes[i] = topRow;
                int sx0 = proj0X[i];
                int sy0 = proj0Y[i];
                int sw0 = proj0Sw[i];
                int sx1 = proj1X[i];
                int sy1 = proj1Y[i];
                int sw1 = proj1Sw[i];

                if (sy0 >= viewTop && sy1 <= viewBottom) {
                    if (sy0 < sy1) {
                        // segment faces away (hill crest): it hides what lies above it
                        if (sy0 < topRow) {
                            topRow = sy0 + 1;
                        }
                        lifetimes[i] = topRow;
                    } else if (sy0 >= sy1) {
                        int row = sy0;
                        if (sy0 >= fillColor) {
                            // Start just above the rows that nearer segments have already drawn.
                            row = fillColor - scanlineHalving;
                        }
                        if (row >= viewBottom) {
                            row = viewBottom - scanlineHalving;
                        }
                        if (sy1 < viewTop) {
                            sy1 = viewTop;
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
                                    if (roadWidth >= clipMinX && roadWidth <= clipMaxX) {
                                        // There is one strip image per two pixels of width.
                                        // Example: clipMinX 10 and road width 25 give index 7.
                                        int imageIndex = (roadWidth - clipMinX) / 2;
                                        int width = images[imageIndex].getWidth();
                                        int border = width - roadWidth;
                                        // Strips are wider than the road. The surplus is centred
                                        // and then shifted against cameraX in proportion to the
                                        // road width.
                                        int drawX = (curX >> 16) - (border >> 1) - border * cameraX / (segWidth << 1);
                                        // Rows at or above pendingRow are not drawn.
                                        if (row > pendingRow) {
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
                                fillColor = row + scanlineHalving;
                            } else {
                                fillColor = sy1;
                            }
                        }
                    }
                }

                if (++segment >= mapWidth) {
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
        for (int i = 0; i < objectTimerCount; i++) {
            if (objectTimers[i] > 0) {
                // Timers count down only while positive and can end below zero.
                objectTimers[i] -= deltaTime;
            }
        }

        for (int i = 0; i < enemies.length; i++) {
            enemies[i].updateEnemy(deltaTime);
        }

        player.updatePlayer(deltaTime);

        for (int i = 0; i < billboards.length; i++) {
            billboards[i].updateBillboard(deltaTime);
        }

        enemy.updateChase(deltaTime);
        boss.updateBoss(deltaTime);

        boolean playerHalted = player.state == 9;

        if (!playerHalted) {
            for (int i = 0; i < crowds.length; i++) {
                if (crowds[i].active) {
                    crowds[i].interact(player, deltaTime);
                }
            }
        }

        if (!playerHalted) {
            for (int i = 0; i < billboards.length; i++) {
                // Takes billboards up to two segments ahead of the player, and any behind.
                if (billboards[i].active && billboards[i].segment - player.segment < 3) {
                    if (billboards[i].getHealth() > 0) {
                        billboards[i].steer(deltaTime);
                    }
                    // Health is read again, so a change made during steer takes effect before
                    // interact.
                    if (billboards[i].getHealth() > 0) {
                        billboards[i].interact(player, deltaTime);
                    }
                    billboards[i].move(deltaTime);
                }
            }
        }

        if (!playerHalted) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].active) {
                    enemies[i].interact(player, deltaTime);
                    enemies[i].move(deltaTime);
                }
            }
        }

        if (!isLoading) {
            bonusObject.updateBonus(deltaTime);
        }

        if (!isLoading && carClass <= bonusThreshold) {
            player.steer(deltaTime);
            player.move(deltaTime);
        }

        // Read again because the updates above can change player.state.
        boolean playerHaltedNow = player.state == 9;

        if (!playerHaltedNow && enemy.active) {
            if (enemy.getHealth() > 0) {
                enemy.steer(deltaTime);
            }
            if (enemy.getHealth() > 0) {
                enemy.interact(player, deltaTime);
            }
            enemy.move(deltaTime);
        }

        if (carClass <= bonusThreshold) {
            int nextPlace = 0;
            int racingCount = 0;
            int finishedCount = 0;

            // Racing entries not marked finished (-2) get places 0, 1, 2... in table order.
            // Entries that are not racing get -1.
            for (int i = 0; i < bonusCount; i++) {
                if (Actor.raceTable[i][4] > 0) {
                    racingCount++;
                    if (Actor.raceTable[i][6] == -2) {
                        finishedCount++;
                    } else {
                        Actor.raceTable[i][6] = nextPlace;
                        nextPlace++;
                    }
                } else {
                    Actor.raceTable[i][6] = -1;
                }
            }

            playerPlace = -1;

            // The best place among the two billboard racers becomes playerPlace, and each of their
            // places then moves down by one.
            for (int i = 0; i < 2; i++) {
                if (billboards[i].active
                        && billboards[i].racerIndex >= 0
                        && billboards[i].getHealth() > 0
                        && billboards[i].getRaceState() < 0) {
                    int place = Actor.raceTable[billboards[i].racerIndex][6];

                    if (playerPlace == -1 || playerPlace > place) {
                        playerPlace = (byte) place;
                    }

                    Actor.raceTable[billboards[i].racerIndex][6]++;
                }
            }

            // Fallback when no billboard racer holds a place. The place is 0 if no racing entry
            // has a place; otherwise it is one past the highest billboard place, or the count of
            // unfinished racers.
            if (playerPlace == -1) {
                int i;
                for (i = 0; i < bonusCount && (Actor.raceTable[i][6] < 0 || Actor.raceTable[i][4] <= 0); i++) {
                }

                if (i == bonusCount) {
                    playerPlace = 0;
                } else {
                    int highestPlace = -1;

                    for (int j = 0; j < 2; j++) {
                        int place;
                        if (billboards[j].active
                                && billboards[j].racerIndex >= 0
                                && billboards[j].getHealth() > 0
                                && (place = Actor.raceTable[billboards[j].racerIndex][6]) > highestPlace) {
                            highestPlace = place;
                        }
                    }

                    if (highestPlace == -1) {
                        playerPlace = (byte) (racingCount - finishedCount);
                    } else {
                        playerPlace = (byte) (highestPlace + 1);
                    }
                }
            }

            // Set only once the chase enemy is inactive and either nobody is racing or the player
            // is first.
            if (!enemy.active && (racingCount <= 0 || playerPlace == 0)) {
                bonusReady = true;
            }
        }

        advanceShake(deltaTime);

        viewTop = 33;
        viewBottom = 152;
        vanishingPointY = 77 + (screenCenterX >> 1);
        speedBase = 800;

        prevSegmentIndex = segmentIndex;
        prevSegmentFrac = exitX;
        segmentIndex = player.segment;
        // The camera sits speedBase behind the player, and a segment is 1000 units. Example:
        // position 300 gives -500, which becomes 500 into the previous segment.
        exitX = player.position - speedBase;

        // camera sits behind the player, possibly in the previous segment
        if (exitX < 0) {
            exitX += 1000;
            segmentIndex--;
            if (segmentIndex < 0) {
                segmentIndex += mapWidth;
            }
        }

        cameraX = player.laneX;

        int previousSegment = segmentIndex - 1;
        if (previousSegment < 0) {
            previousSegment += mapWidth;
        }

        int elevationDelta = effectData[segmentIndex] - effectData[previousSegment];
        // Elevation is interpolated across the segment. Example: previous 10, current 30 and exitX
        // 500 give 20.
        spawnX = elevationDelta * exitX / 1000 + effectData[previousSegment];
        int sineAngle = spawnX * circleUnits / 720;
        parallaxY = 26 + (screenCenterX << 1) + (computeSine(sineAngle) * 128 >> 16);

        if (prevSegmentIndex == segmentIndex) {
            // The turn is 16 per curve unit over a full segment, scaled by the distance covered.
            // Example: curve 5 over 200 units gives 16.
            int turn = curveTable[prevSegmentIndex] * 16 * (exitX - prevSegmentFrac) / 1000;
            headingAngle -= turn;
        } else {
            // When a segment boundary is crossed, the turn takes the rest of the old segment plus
            // the part of the new one. This covers exactly one crossing.
            int previousTurn = curveTable[prevSegmentIndex] * 16 * (1000 - prevSegmentFrac) / 1000;
            headingAngle -= previousTurn;
            int currentTurn = curveTable[segmentIndex] * 16 * exitX / 1000;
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
}
