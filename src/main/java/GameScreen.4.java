import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Sprite group loading and release, car, text and track data loading, and sprite-slot updates.
public final class GameScreen extends GameCanvas implements Runnable {
	public static int unlockedLevels;
	public static boolean pauseRequested;
	public static boolean finished;
	public static byte carClass;

	public static short phase;
	public static int bonusMeter;
	public static int cameraX3;

	// Track presets
	public static int presetScale[];
	public static int powerCurve[];
	public static int powerOffset[];

	// Image slots
	public static Image[][] frameImages;
	public static byte[][] frameData2;
	public static int[][] frameOffsetsY;
	public static int[][] entityData;
	public static int[][] frameWidths;
	public static int[][] frameHeights;
	public static int[][] frameAnchors;
	public static int[][][] frameParts;
	public static Image[][][] frameImages2;

	// Track objects
	public static byte[][] carSlots;
	public static byte[][] carSlotDetails;
	public static short[] shortTable;
	public static short[] segmentTypes;

	// Sprite instances
	public static SpriteDrawer glyphRenderer;
	public static SpriteDrawer drawSprite;
	public static Sprite spriteSets[];

	public static final void loadSpriteGroup(int group, boolean flag) {
		int i;
		switch (group) {
			case 0:
				loadSpriteData("/SPRITE.pak", 1);
				break;

			case 1:
				loadSpriteData("/SPRITE.pak", 2);
				loadSpriteData("/SPRITE.pak", 3);
				break;

			case 2:
				for (i = 0; i < 8; i++)
					loadSpriteData("/SPRITE.pak", 4 + i);
				break;

			case 3:
				loadSpriteData("/SPRITE.pak", 40);
				break;

			case 4:
				loadSpriteData("/SPRITE.pak", 41);
				break;

			case 5:
				loadSpriteData("/SPRITE.pak", 42);
				break;

			case 6:
				loadSpriteData("/SPRITE.pak", 51);
				break;

			case 7:
				loadSpriteData("/SPRITE.pak", 43);
				loadSpriteData("/SPRITE.pak", 44);
				loadSpriteData("/SPRITE.pak", 45);
				loadSpriteData("/SPRITE.pak", 46);
				loadSpriteData("/SPRITE.pak", 47);
				loadSpriteData("/SPRITE.pak", 48);
				loadSpriteData("/SPRITE.pak", 49);
				loadSpriteData("/SPRITE.pak", 50);
				break;

			case 8:
				loadSpriteData("/SPRITE.pak", 52);
				loadSpriteData("/SPRITE.pak", 53);
				loadSpriteData("/SPRITE.pak", 54);
				break;

			case 9:
				for (i = 0; i < 10; i++) {
					// These codes are the same ones releaseSprites clears, so both loops rely on
					// buttonCodes alone.
					for (int j = 0; j < buttonCodes[i].length; j++)
						loadSpriteData("/SPRITE.pak", buttonCodes[i][j]);
				}
				loadSpriteData("/SPRITE.pak", 112);
				break;

			case 10:
                if (flag) {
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
				if (flag)
                	stringTable = loadText(0);
				break;

			case 13:
				break;

			case 14: // Car
				loadCars();
				if(bonusShown) {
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
						// gearRatios[i] rows down lands in the icon. Example: level 0 is drawn at
						// y = -13.
						drawImage(frameImages[4 + i][0], 0, 0-gearRatios[i], Graphics.LEFT|Graphics.TOP);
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
						glyphRenderer.frame = 0;
						drawTextAt(levelStr, 0, 66, 8, 3);
					}

					// save to icon img
					frameImages[4 + i][0] = tempImg;
					frameData2[4 + i] = null;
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
				frameData2[41] = null;
				frameData2[51] = null;

				// Inclusive bound: 22 slots.
				for (i = 0; i <= 21; i++)
					initSpriteSlot(i, true);
				break;
		}
	}

	public static final void releaseSprites(boolean flag) {
		int i, j;

		// detach sprites from the drawers
		glyphRenderer.resourceStream = null;
		glyphRenderer.sprite = null;
		drawSprite.resourceStream = null;
		drawSprite.sprite = null;

		// release sprite img
		if (flag) {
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
			for (j = 0; j < buttonCodes[i].length; ++j)
				clearImageSlots(buttonCodes[i][j]);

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

		if (flag) {
			// clear option icons
			if (frameData2[40] != null)
				sliceBlockImage(40, 3, 1);

			// clear text
			clearText();

			// reattach the font sprite
			glyphRenderer.sprite = spriteSets[0];
			glyphRenderer.frame = 0;
		}

		// release remaining data
		for (i = 0; i < frameData2.length; ++i)
			frameData2[i] = null;

		System.gc();
	}

	public static int[][][] carStats; // car stats

	public static boolean bonusShown;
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

                tempInt = readUnsignedShort();
                carStats[i][0][0] = tempInt;
				// packed value: bits 12-15, 10-11 and 0-9
				tempInt = readUnsignedShort();
				carStats[i][0][1] = (tempInt&0xf000)>>12;
				carStats[i][0][2] = (tempInt&0x0c00)>>10;
                carStats[i][0][3] = tempInt&0x03ff;
                tempInt = readByte();
                carStats[i][0][4] = tempInt;
                carStats[i][0][5] = readUnsignedShort();

                // read car stats
                for (j = 1; j < 33; ++j) {
                    carStats[i][j] = new int[3];
                    
                    for (k = 0; k < 3; ++k)
                        tempInt = carStats[i][j][k] = readUnsignedShort();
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

	public static byte[][] stringTable;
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

	public static Graphics graphics;
	public static int frameCounter;
	public static long elapsedTime;
	public static int timeStep;
	public static int animStep2;
	public static int cursorIndex;
	public static int menuIndex;
	public static int playerData[];
	public static int dropTable[];
	public static int speedDivisor;
	public static int trackHeader[];
	public static int bgColorDark;
	public static int bgColorLight;
	public static int groundColorDark;
	public static int groundColorLight;
	public static int horizonY;
	public static int roadHalfWidth;
	public static int focalLength;
	public static int fogColor;
	public static int colorBorder;
	public static int accentColor;
	public static byte laneCount;
	public static int borderWidth;
	public static int laneStep;
	public static int laneOffset;
	public static int lanesOn;
	public static int lanesOff;
	public static int lightMask;
	public static int laneMask;
	public static byte laneStates[];
	public static int segmentCount;
	public static byte curveTable[];
	public static byte slopeTable[];
	public static byte effectData[];
	public static boolean reversed;
	public static short packageCount;
	public static byte[] objectPartCounts;
	public static short[][][] objectParts;
	public static int partOffsets[];
	public static int nodeX[];
	public static int nodeY[];
	public static int nodeZ[];
	public static byte[] codeBytes;
	public static byte[] keyBytes;
	public static short packedCount;
	public static byte packedBytes[];
	public static short[] dxTable;
	public static short[] dyTable;
	public static int shoulderColorDark;
	public static int shoulderColorLight;
	public static int lineColorDark;
	public static int lineColorLight;
	public static int markerColor;
	public static int finishLine;
	public static int pitLane;
	public static int trackLength;

	public static int gridX;
	public static int gridY;
	public static int gridZ;
	public static int gridAngle;
	public static int faceCount;
	public static int faceColors[];

	public static byte rivalCount;
	public static int levelThresholds[] = {
		0, 0, 5000, 60000, 120000, 200000, 300000, 500000
	}; // level min scores
	/**
	 * Sprite ids per button group. Loading (group 9) and release iterate exactly these lists.
	 */
	public static byte[][] buttonCodes = {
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
	public static byte[] gearRatios = {13, 14, 21, 19, 8, 14, 9, 24};

	public static final void loadTrack(int num) {
		int i, j;

		// open track
		openResource("/TRACK.pak");

		// read data
		seekResource(num);
		// Allocated before the reads, so the header array exists even if the track data is short.
		trackHeader = new int[6];
		try {
			trackHeader[0] = readUnsignedByte();
			bgColorDark = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			bgColorLight = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			groundColorDark = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			groundColorLight = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			horizonY = readUnsignedShort();
			trackHeader[1] = readUnsignedByte();
			trackHeader[2] = readUnsignedByte();
			trackHeader[3] = readUnsignedShort();
			trackHeader[4] = readUnsignedShort();
			trackHeader[5] = readUnsignedShort();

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
			colorBorder = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);

			// lane setup: low 7 bits are the lane count, high bit a flag
			byte laneInfo = (byte) readUnsignedByte();
			laneCount = (byte) (laneInfo & 0x7F);
			reversed = (laneInfo & 0x80) != 0;
			laneStates = new byte[laneCount];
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
			lightMask = (byte) ((laneBits & 0xF0) >>> 4) & 0xF;
			laneMask = (byte) (laneBits & 0xF);
			lanesOn = 0;
			lanesOff = 0;
			// Counts lanes whose bit is set in the low nibble. Example: laneBits 0x36 gives
			// lightMask 3 and laneMask 6, so with 3 lanes lanesOn is 2 and lanesOff (bits in
			// laneMask but not lightMask) is 1.
			for (i = 0; i < laneCount; ++i)
				if ((laneMask >> i & 1) == 1)
					lanesOn++;
			for (i = 0; i < laneCount; ++i)
				if (((laneMask & ~lightMask) >> i & 1) == 1)
					lanesOff++;
			accentColor = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);

			// read segments
			segmentCount = readUnsignedShort();
			curveTable = new byte[segmentCount];
			slopeTable = new byte[segmentCount];
			effectData = new byte[segmentCount];
			for (i = 0; i < segmentCount; ++i) {
				// Stored times 4 in a byte, so raw values must stay within -32..31. Example: 20
				// becomes 80, but 40 wraps to -96.
				curveTable[i] = (byte) (readByte() << 2);
				slopeTable[i] = (byte) (readByte() << 2);
				effectData[i] = (byte) readByte();
			}
			shoulderColorDark = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			shoulderColorLight = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			lineColorDark = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			lineColorLight = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			markerColor = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
			finishLine = readUnsignedShort();
			pitLane = readUnsignedShort();
			trackLength = readUnsignedShort();
			gridX = readUnsignedShort();
			gridY = readUnsignedShort();
			gridZ = readUnsignedShort();
			gridAngle = readUnsignedShort();
			faceCount = readUnsignedShort();
			if (faceCount != 0) {
				faceColors = new int[faceCount];
				dxTable = new short[faceCount];
				dyTable = new short[faceCount];
				for (i = 0; i < faceCount; ++i) {
					faceColors[i] = 0xFF000000|(readUnsignedByte()<<16)|((readUnsignedByte()&0xFF)<<8)|(readUnsignedByte()&0xFF);
					dxTable[i] = readShort();
					dyTable[i] = readShort();
				}
			} else {
				faceColors = null;
				dxTable = null;
				dyTable = null;
			}

			// read objects
			int objectCount;
			nodeX = new int[objectCount = readUnsignedShort()];
			nodeY = new int[objectCount];
			nodeZ = new int[objectCount];
			codeBytes = new byte[objectCount];
			keyBytes = new byte[objectCount];
			carSlots = new byte[objectCount][];
			carSlotDetails = new byte[objectCount][];
			for (i = 0; i < objectCount; ++i) {
				byte slotListener = (byte) readUnsignedByte();
				byte slotImage = (byte) readUnsignedByte();
				byte slotFlag = (byte) readUnsignedByte();
				byte detailListener = (byte) readUnsignedByte();
				byte detailImage = (byte) readUnsignedByte();
				byte detailFlag = (byte) readUnsignedByte();
				// A byte of 0xFF reads as -1 and means the object has no slot. Details are kept if
				// any of their three bytes is set.
				if (slotListener != -1) {
					carSlots[i] = new byte[3];
					carSlots[i][0] = slotListener;
					carSlots[i][1] = slotImage;
					carSlots[i][2] = slotFlag;
				}
				if (detailListener != -1 || detailImage != -1 || detailFlag != -1) {
					carSlotDetails[i] = new byte[3];
					carSlotDetails[i][0] = detailListener;
					carSlotDetails[i][1] = detailImage;
					carSlotDetails[i][2] = detailFlag;
				}
				nodeX[i] = readUnsignedShort();
				nodeY[i] = readUnsignedShort();
				nodeZ[i] = readUnsignedShort();
				codeBytes[i] = (byte) readByte();
				keyBytes[i] = (byte) readByte();
				// Equals nodeY * 4096 / speedDivisor, so speedDivisor must be set and nonzero
				// before loading. Example: nodeY 100 with speedDivisor 8 gives 51200. The int
				// product only holds for raw nodeY up to 5242.
				nodeY[i] = nodeY[i] * 800 * 512 / (speedDivisor * 100);
			}

			// read object parts
			packageCount = readShort();
			objectPartCounts = new byte[packageCount];
			objectParts = new short[packageCount][][];
			partOffsets = new int[packageCount];
			for (i = 0; i < packageCount; ++i) {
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
			packedBytes = new byte[packedCount];
			shortTable = new short[packedCount];
			for (i = 0; i < packedCount; ++i) {
				packedBytes[i] = (byte) readUnsignedByte();
				shortTable[i] = (short) readUnsignedShort();
			}

			// read segment types; object-linked entries may be dropped depending on player data
			segmentTypes = new short[segmentCount];
			for (i = 0; i < segmentCount; ++i) {
				short segmentType;
				// A high nibble of 6 marks an object-linked segment. The low 11 bits index
				// packedBytes, which gives an object index. That object must have detail bytes, or
				// the lookup throws and aborts the rest of the load.
				if (((segmentType = (short) readUnsignedShort()) & 0xF000) == 0x6000) {
					int objectIndex = packedBytes[segmentType & 0x7FF] & 0xFF;
					byte objectFlag = carSlotDetails[objectIndex][2];
					// The segment is kept unless playerData[2] is 1 or 3 and the object flag is
					// other than 0 or 1. Dropped segments become type 0.
					if (playerData[2] != 1 && playerData[2] != 3 || objectFlag == 0 || objectFlag == 1)
						segmentTypes[i] = segmentType;
					else
						segmentTypes[i] = 0;
				} else {
					segmentTypes[i] = segmentType;
				}
			}

			// allocate image slots
			frameImages2 = new Image[5 + objectCount][][];
			frameParts = new int[5 + objectCount][][];
			frameOffsetsY = new int[5 + objectCount][];
			entityData = new int[5 + objectCount][];
			frameWidths = new int[5 + objectCount][];
			frameHeights = new int[5 + objectCount][];
			frameAnchors = new int[5 + objectCount][];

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
				Opponents.stats[i][0] = (short) ((Opponents.stats[i][0] << 8) / 100);
				Opponents.stats[i][2] *= 1000;
			}

			presetScale = new int[3];
			presetScale[0] = 71680;
			presetScale[1] = 69120;
			presetScale[2] = 66560;
			powerCurve = new int[3];
			powerCurve[0] = 32768;
			powerCurve[1] = 29184;
			powerCurve[2] = 26880;
			powerOffset = new int[3];
			powerOffset[0] = 0;
			powerOffset[1] = 768;
			powerOffset[2] = 2048;
			// Reset only if every read above succeeded.
			pauseRequested = false;
			finished = false;
		} catch (Exception ignore) {
		}

		// close track
		closeResource();
	}

	/**
	 * Loading requires carSlots from loadTrack and sets it to null at the end. Any free pass must
	 * therefore come before the loading pass, and the track must be reloaded before another call.
	 */
	public static final void updateTrackSprites(boolean loadingFiles) {
		int[] inverseFlag = new int[1];

		// load/unload update sprites
		int i, j;

		// check loading images
		if (loadingFiles) {
			for (i = 0; i < carSlots.length; ++i) {
				if (carSlots[i] != null) {
					byte loadId = carSlots[i][1];

					// load corresponding img
					if (frameImages[loadId][0] == null) {
						sliceBlockImage(loadId, 0, 1);

						// free used data
						frameData2[loadId] = null;
					}
				}
			}

			System.gc();
		}

		for (i = 0; i < carSlots.length; ++i) {
			if (carSlots[i] != null) {
				byte loadId2 = carSlots[i][0];
				byte loadId3 = carSlots[i][1];
				byte loadId4 = carSlots[i][2];

				if (loadingFiles) {
					// -- LOAD --
					inverseFlag[0] = loadId4;
					// Object i is built into image slot 5 + i, with the flag passed in a
					// one-element array.
					loadSpriteFrames(5 + i, loadId2, loadId3, inverseFlag, 0);
				}
				else {
					// -- FREE --
					setFlagEntry(loadId3, true, -1);
					addSlotListener(loadId2, null);
				}

				// split info
				if ((codeBytes[i] & 0x2) != 0 &&
					carSlotDetails[i] != null) {
					byte resId2 = carSlotDetails[i][0];
					byte resId3 = carSlotDetails[i][1];
					int frameIndex = 0;

					if (resId2 >= 0 && !loadingFiles) {
						// -- FREE --
						setFlagEntry(resId3, false, 0);
						addSlotListener(resId2, null);
					}
				}
			}
		}

		// free obj-related
		if (loadingFiles) {
			// remove sprite ref.
			for (i = 0; i < carSlots.length; ++i) {
				if (carSlots[i] != null) {
					// remove sprite img
					byte loadId = carSlots[i][1];
					if (frameImages[loadId][0] != null)
						clearImageSlots(loadId);

					// remove ref.
					carSlots[i] = null;
				}
			}
			carSlots = null;
		}

		// update mem space
		System.gc();
	}
}
