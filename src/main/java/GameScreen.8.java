import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Renders the road from per-segment arrays into a view 132 pixels wide, with screen column 66 as
 * the centre.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public static int drawEnabled = 1;

    public static Graphics graphics;

    public static int timeStep;

    public static int cameraX3;

    public static boolean blinkFlag;

    public static int ammoCount;

    public static int coinCount;

    public static int depthScale;

    public static int[] meshVertices;

    public static int[][] frameOffsets;

    public static int[][] entityData;

    public static int[][] frameFlags;

    public static int[][] frameOffsetsY;

    public static int[][][] frameKeys;

    public static int focalLength;

    public static int clipLeft;

    public static int horizonCenter;

    public static int fogColor;

    public static int fogStart;

    public static int roadHalfWidth;

    public static byte[] objectPartCounts;

    public static short[][][] objectParts;

    public static int[] heightOffsets;

    public static int[] nodeY;

    public static byte[] packedBytes;

    public static short[] shortTable;

    public static short[] segmentTypes;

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

    public static int gridX;

    public static int gridY;

    public static int gridZ;

    public static int gridAngle;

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

    /**
     * Bits 0-1 hold the edge kind (0 none, 1 or 2) and bits 8-15 the fog amount, both written by
     * projectSegments.
     */
    public static int[] edgeFlags;

    public static int[] edgeX1;

    public static int[] edgeX2;

    public static int[] edgeY1;

    public static int[] edgeY2;

    // Object queue
    public static Actor player;
    public static Actor[] enemies;
    public static Actor enemy;
    public static Actor boss;
    public static Actor[] billboards;
    public static Actor bonusObject;
    public static Actor[] crowds;

    public static int gridIndex;

    /**
     * Projects the road edges of edge-type segments into screen space. Must run before drawTrack
     * in a frame, since drawTrack reads edgeFlags and the edgeX/edgeY arrays.
     */
    public static final void projectSegments() {
        for (int seg = drawnSegments - 1; seg >= 0; --seg) {
            // Cleared every pass so that a segment failing the tests below draws no edge left over
            // from an earlier projection.
            edgeFlags[seg] = 0;
            int typeIndex = segStartIndex[seg];
            short type;
            if ((type = segmentTypes[typeIndex]) == 4096 || type == 4097) {
                int left = -roadHalfWidth + segX[seg];
                int right = roadHalfWidth + segX[seg];
                int bottom = 0 + heights[seg];
                int top = slopeDenom + heights[seg];
                int depth;
                if ((depth = segY[seg]) > 500) {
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
        gridIndex = (segX[3] - segX[0]) / 10;

        for (int seg = drawnSegments - 1; seg >= 0; --seg) {
            // Reset clipping for the segment
            resetClip();
            // Limits this segment's drawing to the rows from clipLeft down to lifetimes[seg].
            intersectClip(0, clipLeft, 132, lifetimes[seg] - clipLeft);

            int typeIndex;
            int startDepth;
            if ((typeIndex = segStartIndex[seg]) == 0 && (startDepth = segY[seg]) > 500) {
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
                if ((objectDepth = segY[seg]) >= fogStart) {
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
                            if (segY[seg] != 0) {
                                int scale = (focalLength << 16) / segY[seg];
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
                            if (segY[seg2] != 0 && segY[seg1] != 0 && segY[seg3] != 0) {
                                int scale1 = (focalLength << 16) / segY[seg1];
                                int scale2 = (focalLength << 16) / segY[seg2];
                                int scale3 = (focalLength << 16) / segY[seg3];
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

                            if (segY[seg1] != 0 && segY[seg2] != 0) {
                                int scale1 = (focalLength << 16) / segY[seg1];
                                int scale2 = (focalLength << 16) / segY[seg2];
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
                            if (segY[seg] != 0 && segY[seg + 1] != 0) {
                                int nearScale = (focalLength << 16) / segY[seg];
                                int farScale = (focalLength << 16) / segY[seg + 1];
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
            int kindIndex = segStartIndex[seg];
            short kind;
            if (((kind = segmentTypes[kindIndex]) & 0xf000) == 8192) {
                int flipped = kind & 0x800;
                int blockIndex = kind & 0x7ff;
                // Blocks stand gridX outside the road edge. A set 0x800 bit negates both position
                // and width, putting the block on the other side.
                int sideX = roadHalfWidth + gridX;
                int width = dxTable[blockIndex];
                if (flipped != 0) {
                    sideX *= -1;
                    width *= -1;
                }

                int nearX = sideX + segX[seg];
                int farX = sideX + width + segX[seg];
                int bottom = 0 + heights[seg];
                int top = dyTable[blockIndex] + heights[seg];
                int blockDepth;
                int fog;
                if ((blockDepth = segY[seg]) >= fogStart) {
                    fog = ((blockDepth - fogStart) * 255) / (8000 - fogStart);
                } else {
                    fog = 0;
                }

                if (blockDepth > 500) {
                    int scale = (focalLength << 16) / blockDepth;
                    int frontLeftPx = 66 + (nearX * scale >> 16);
                    int frontRightPx = 66 + (farX * scale >> 16);
                    int frontBottomPx = horizonCenter - (bottom * scale >> 16);
                    int frontTopPx = horizonCenter - (top * scale >> 16);
                    // The back face sits segDY[seg] deeper, shifted sideways by angles[seg] and up
                    // by colors[seg]. blockDepth + segDY[seg] must not be zero.
                    int backScale = (focalLength << 16) / (blockDepth + segDY[seg]);
                    int backX = 66 + ((nearX + angles[seg]) * backScale >> 16);
                    int backBottomPx = horizonCenter - ((bottom + colors[seg]) * backScale >> 16);
                    int backTopPx = horizonCenter - ((top + colors[seg]) * backScale >> 16);
                    // When the front face runs left to right, the side face is drawn on its left.
                    // Otherwise the side sits to its right and the widths are taken the other way
                    // round.
                    if (frontLeftPx <= frontRightPx) {
                        // A left-hand side face is lightened toward white by gridAngle, a
                        // right-hand one darkened toward black by gridZ. Fronts are darkened by
                        // gridY.
                        int sideColor = blendColors(baseColors[blockIndex], 0xffffff, gridAngle);
                        if (fog != 0) {
                            sideColor = blendColors(fogColor, sideColor, fog);
                        }

                        graphics.setColor(sideColor);
                        fillTriangle(backX, backTopPx, frontLeftPx, frontTopPx, frontLeftPx, backTopPx);
                        fillTriangle(backX, backBottomPx, frontLeftPx, frontBottomPx, frontLeftPx, backBottomPx);
                        fillRect(backX, backTopPx, frontLeftPx - backX, backBottomPx - backTopPx);
                        int frontColor = blendColors(baseColors[blockIndex], 0, gridY);
                        if (fog != 0) {
                            frontColor = blendColors(fogColor, frontColor, fog);
                        }

                        graphics.setColor(frontColor);
                        fillRect(frontLeftPx, frontTopPx, frontRightPx - frontLeftPx, frontBottomPx - frontTopPx);
                    } else {
                        int sideColor = blendColors(baseColors[blockIndex], 0, gridZ);
                        if (fog != 0) {
                            sideColor = blendColors(fogColor, sideColor, fog);
                        }

                        graphics.setColor(sideColor);
                        fillTriangle(frontLeftPx, frontTopPx, backX, backTopPx, frontLeftPx, backTopPx);
                        fillTriangle(frontLeftPx, frontBottomPx, backX, backBottomPx, frontLeftPx, backBottomPx);
                        fillRect(frontLeftPx, backTopPx, backX - frontLeftPx + 1, backBottomPx - backTopPx);
                        int frontColor = blendColors(baseColors[blockIndex], 0, gridY);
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
                    outerColor = faceCount;
                    innerColor = paletteB;
                } else {
                    outerColor = paletteC;
                    innerColor = paletteD;
                }

                int fog;
                // Fog is read back from bits 8-15 of edgeFlags as stored by projectSegments.
                if ((fog = edgeFlags[seg] >> 8 & 255) != 0) {
                    outerColor = blendColors(fogColor, outerColor, fog);
                    innerColor = blendColors(fogColor, innerColor, fog);
                }

                graphics.setColor(outerColor);
                // If seg-1 also has a projected edge, the strip joins that edge to this one.
                // Otherwise it spans from the clip top at clipLeft down to this edge.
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
                    fillRect(0, clipLeft, leftPx, bottomPx - clipLeft);
                    fillRect(rightPx, clipLeft, 132 - rightPx, bottomPx - clipLeft);
                    graphics.setColor(innerColor);
                    fillRect(leftPx, clipLeft, rightPx - leftPx, topPx - clipLeft);
                }
            } else if ((edgeFlags[seg] & 3) == 1) {
                int leftPx = edgeX1[seg];
                int rightPx = edgeX2[seg];
                int bottomPx = edgeY1[seg];
                int topPx = edgeY2[seg];
                // pitLane is in thousandths of the road's on-screen width. An 80-pixel road with
                // pitLane 250 gets a 20-pixel strip on each side.
                int margin = (rightPx - leftPx) * pitLane / 1000;
                // slopeDenom is the world height the top edge was projected at. Scaling the
                // on-screen height by finishLine / slopeDenom therefore puts the outer top at
                // world height finishLine. With bottom 100, top 60, finishLine 300 and slopeDenom
                // 600, the raise is 20 and the outer top is at 80. slopeDenom must not be zero.
                int raise = (bottomPx - topPx) * finishLine / slopeDenom;
                int outerLeftPx = leftPx - margin;
                int outerRightPx = rightPx + margin;
                int outerTopPx = bottomPx - raise;
                int edgeColor = paletteE;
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
                        enemies[queued >> 12].drawAt(seg);
                    } else if ((queued & 0xfff) == 1) {
                        billboards[queued >> 12].drawAt(seg);
                    } else if (queued == 3) {
                        enemy.drawAt(seg);
                    } else if (queued == 5) {
                        boss.drawAt(seg);
                    } else if ((queued & 0xfff) == 4) {
                        crowds[queued >> 12].drawAt(seg);
                    } else if (queued == 6) {
                        bonusObject.drawAt(seg);
                    }
                }
            }

            resetClip();
            intersectClip(0, clipLeft, 132, lifetimes[seg] - clipLeft);

            // Render the segment's scaled sprite
            if ((kind & 0xf000) == 12288 && seg < 12) {
                // Flag used for mirroring the sprite
                int flipped = kind & 0x800;
                int itemIndex = kind & 0x7ff;
                short offsetX = shortTable[itemIndex];
                int sprite;
                // A set top bit in packedBytes hides the sprite. Otherwise the byte selects frame
                // row 5 + sprite.
                if (((sprite = packedBytes[itemIndex] & 0xff) & 0x80) == 0) {
                    int worldX = offsetX + segX[seg];
                    // Sprites are pushed 500 further back, so the depth test below passes whenever
                    // segY[seg] is positive.
                    int itemDepth = segY[seg] + 500;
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
                        if ((size = nodeY[sprite] * focalLength / itemDepth) < 512) {
                            drawWidth = frameOffsets[5 + sprite][0] * size >> 9;
                            drawHeight = entityData[5 + sprite][0] * size >> 9;
                            pivotX = frameFlags[5 + sprite][0] * size >> 9;
                            pivotY = frameOffsetsY[5 + sprite][0] * size >> 9;
                            if (drawWidth < 1) {
                                drawWidth = 1;
                            }

                            if (drawHeight < 1) {
                                drawHeight = 1;
                            }
                        } else {
                            drawWidth = frameOffsets[5 + sprite][0];
                            drawHeight = entityData[5 + sprite][0];
                            pivotX = frameFlags[5 + sprite][0];
                            pivotY = frameOffsetsY[5 + sprite][0];
                        }

                        drawTransformedRows(meshVertices, frameKeys[5 + sprite][0], drawWidth, drawHeight,
                                frameOffsets[5 + sprite][0], entityData[5 + sprite][0], screenX, screenY,
                                pivotX, pivotY, flipped, lifetimes[seg]);
                    }
                }
            }
        }

        resetClip();
    }
}
