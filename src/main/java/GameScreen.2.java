import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   public static int gameMode = 1;
   public static Graphics graphics;
   public static int timer;
   public static int tickCount;
   public static int cursorX;
   public static int cursorY;
   public static int scrollX;
   public static int scrollY;
   public static int[] playerData;
   public static int[] settings;
   public static int state;
   public static byte stage;
   public static short counter;
   public static Sprite[] spriteSets;
   public static Image[][] frameImages;
   public static byte[][] frameData2;
   public static SpriteDrawer primaryDrawer;
   public static SpriteDrawer secondaryDrawer;
   public static short[][] fontCharMap;
   public static short[][] fontMetrics;
   public static boolean[] entryLoaded = null;
   public static boolean[] useFonts = null;
   public static byte[] entryValues = null;
   public static boolean[] useFonts2 = null;
   public static SpriteDrawer[][] fontSprites = null;

   /**
    * Reads one record of /CAR.pak. Both upgrade branches consume the same 192 bytes (96 skipped
    * plus 48 shorts), so car.mode is always read from the same position. Any exception ends the
    * read silently and leaves the car partly filled.
    */
   public static final void loadCar(int carIndex, Actor car, int[] header, boolean applyUpgrades) {
      openResource("/CAR.pak");
      seekResource(carIndex);
      car.setPosition(0, 0);

      try {
         header[0] = readUnsignedByte();
         header[1] = readUnsignedByte();

         int delay;
         int index;
         int kind;
         int amount;
         for(index = 0; index <= 4; ++index) {
            int offset;
            // stored as a signed byte
            if ((offset = readUnsignedByte()) > 127) {
               offset = -(256 - offset);
            }

            // Offsets keep 8 fraction bits, so a stored -3 becomes -768.
            car.offsets[index] = offset << 8;
         }

         for(index = 0; index <= 4; ++index) {
            if (index == 1) {
               delay = readUnsignedShort();
            } else {
               delay = readUnsignedByte() * 2;
            }

            // Scales by 2560/36 and rounds to nearest, because 18 is half of 36. A delay of 9
            // gives (23040 + 18) / 36 = 640.
            car.delays[index] = (delay * 2560 + 18) / 36;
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
            int[] baseOffsets = new int[car.offsets.length];
            System.arraycopy(car.offsets, 0, baseOffsets, 0, baseOffsets.length);
            int[] baseDelays = new int[car.delays.length];
            System.arraycopy(car.delays, 0, baseDelays, 0, baseDelays.length);
            skipBytes(96);
            short[] upgradeTable = new short[48];

            // The table has four groups of 12 entries, one group for each of playerData[8..11].
            // Level L uses entry L*3+2 of its group, so a level above 3 reaches into the next
            // group. Level 2 in the second group reads entry 20.
            for(index = 0; index < 48; ++index) {
               upgradeTable[index] = readShort();
            }

            // top 3 bits of an entry pick the upgrade kind, the low 13 bits its amount
            kind = ((amount = upgradeTable[playerData[8] * 3 + 2]) & '\ue000') >> 13;
            amount = (amount & 8191) >> 0;
            // Level 0 still reads its entry but applies nothing.
            if (playerData[8] > 0) {
               applyUpgrade(car, kind, amount, baseStats, baseOffsets, baseDelays);
            }

            kind = ((amount = upgradeTable[playerData[9] * 3 + 12 + 2]) & '\ue000') >> 13;
            amount = (amount & 8191) >> 0;
            if (playerData[9] > 0) {
               applyUpgrade(car, kind, amount, baseStats, baseOffsets, baseDelays);
            }

            kind = ((amount = upgradeTable[playerData[10] * 3 + 24 + 2]) & '\ue000') >> 13;
            amount = (amount & 8191) >> 0;
            if (playerData[10] > 0) {
               applyUpgrade(car, kind, amount, baseStats, baseOffsets, baseDelays);
            }

            kind = ((amount = upgradeTable[playerData[11] * 3 + 36 + 2]) & '\ue000') >> 13;
            amount = (amount & 8191) >> 0;
            if (playerData[11] > 0) {
               applyUpgrade(car, kind, amount, baseStats, baseOffsets, baseDelays);
            }
         }

         car.mode = (byte)readUnsignedByte();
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
   public static final void applyUpgrade(Actor car, int kind, int amount, short[] baseStats, int[] baseOffsets, int[] baseDelays) {
      switch(kind) {
      case 0:
         addPercent(car.offsets, baseOffsets, 1, amount);
         break;
      case 1:
         addPercent(car.delays, baseDelays, 1, amount);
         addPercent(car.delays, baseDelays, 2, amount);
         addPercent(car.delays, baseDelays, 3, amount);
         addPercent(car.delays, baseDelays, 4, amount);
         break;
      case 2:
         addPercent(car.offsets, baseOffsets, 1, -amount);
         addPercent(car.stats, baseStats, 4, amount);
         break;
      case 3:
         addPercent(car.offsets, baseOffsets, 1, amount);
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
      fontCharMap = new short[3][];
      fontMetrics = new short[3][3];
      openResource("/FONT.pak");
      seekResource(0);

      try {
         for(int font = 0; font < 3; ++font) {
            int glyphCount = readUnsignedShort();
            fontCharMap[font] = new short[readUnsignedShort() + 1];

            int i;
            for(i = 0; i < 3; ++i) {
               fontMetrics[font][i] = readShort();
            }

            for(i = 0; i < fontCharMap[font].length; ++i) {
               fontCharMap[font][i] = -1;
            }

            for(i = 0; i < glyphCount; ++i) {
               fontCharMap[font][readUnsignedShort()] = (short)i;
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
         primaryDrawer.frames = null;
         primaryDrawer.data = null;
      }

      if (secondaryDrawer != null) {
         secondaryDrawer.frames = null;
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
         // A short read returns without storing, so frameData2[index] keeps its previous value.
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

      frameData2[index] = block;
   }

   // Builds an image from the head and tail of one block and a chunk taken from another block.
   public static final Image composeBlockImage(int target, int source, int sourceChunk, int flags) {
      byte[] block;
      // The new image length is head + source chunk + tail. With head 100, chunk 40, tail 20 and a
      // source chunk of 60, it is 180. Neither block is changed.
      int chunkCount = (block = frameData2[target])[0] & 255 | (block[1] & 255) << 8;
      int headSize = block[2] & 255 | (block[3] & 255) << 8;
      int chunkSize = block[4] & 255 | (block[5] & 255) << 8;
      byte[] sourceBlock = frameData2[source];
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
      int chunkCount = (block = frameData2[index])[0] & 255 | (block[1] & 255) << 8;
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
   public static final void addSlotListener(int index, SpriteDrawer drawer) {
      if (!useFonts2[index]) {
         fontSprites[index] = new SpriteDrawer[4];
         useFonts2[index] = true;
      }

      // first free slot
      int slot;
      for(slot = 0; slot < 4 && fontSprites[index][slot] != null; ++slot) {
      }

      fontSprites[index][slot] = drawer;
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
   public static final void setFlagEntry(int index, boolean flag, int value) {
      if (!entryLoaded[index]) {
         entryLoaded[index] = true;
         useFonts[index] = flag;
         if (!flag) {
            entryValues[index] = (byte)value;
         } else {
            entryValues[index] = -1;
         }
      }

   }
}
