/*
 * Stores sprite layout tables and turns them into DrawQueue sprite calls for composite characters,
 * plus per-level rectangle lists and per-frame size and offset values. loadGameData reads three
 * rectangle tables and three op tables from the /gameData.dat resource. drawPrimaryOps,
 * drawSecondaryOps and drawTertiaryOps index into those tables, so loadGameData must finish before
 * any of them runs. Ops, and the inline arrays in drawHeadParts, drawLegParts and drawArmParts,
 * are flat runs of 5-byte records: part or rect index, x offset, y offset, a fourth byte, and a
 * transform byte. setFrameSize, setOffset and setOffsetFromTable return nothing and write their
 * results into the shared static fields frameWidth, frameHeight, offsetX and offsetY, which
 * callers read afterwards.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class SpriteData
{
	static short[] xOffsets = {127, 383, 135, 32, 60};
	/**
	 * Depth passed as the last DrawQueue argument by drawSecondaryOps and drawTertiaryOps;
	 * drawHeadParts draws its overlay one level above it.
	 */
	static byte enemyDepth;
	static short legX = 0;
	static short legY = 0;
	/**
	 * Searched by findEntryIndex, which matches on column 2 of each row, so it must be non-null
	 * before that call.
	 */
	static short[][] entries;
	/**
	 * Set only by setFrameSize; a frame number outside 0 to 47 leaves both sizes at their previous
	 * values.
	 */
	static int frameWidth;
	static int frameHeight;
	/**
	 * Written by both setOffset and setOffsetFromTable, so whichever ran last decides the value;
	 * setOffset keeps the old pair for arguments outside 0 to 35.
	 */
	static int offsetX;
	static int offsetY;
	static byte[][] streamRects = {{1, 0, 36, 26}, {39, 0, 37, 30}, {0, 28, 37, 30}, {38, 34, 27, 24}};
	/**
	 * Indexed by values 0 to 3 taken from the overlay pattern in drawHeadParts.
	 */
	private static byte[][] bodyParts = {{0, 35, 22, 21}, {0, 0, 32, 29}, {22, 28, 34, 28}, {34, 0, 22, 16}};
	/**
	 * Indexed by the first byte of each drawArmParts record; the records use indexes 0 to 16,
	 * matching the 17 rows here.
	 */
	private static byte[][] armParts = {{0, 0, 34, 44}, {35, 0, 50, 44}, {0, 45, 16, 32}, {16, 45, 14, 35}, {30, 46, 19, 30}, {49, 46, 18, 32}, {86, 0, 21, 39}, {67, 44, 43, 18}, {67, 62, 43, 20}, {0, 82, 32, 25}, {32, 83, 33, 24}, {68, 82, 17, 14}, {86, 82, 16, 14}, {102, 94, 8, 6}, {66, 97, 8, 10}, {74, 96, 10, 11}, {85, 101, 25, 6}};
	/**
	 * Indexed by the first byte of each drawLegParts record, values 0 to 6.
	 */
	private static byte[][] legParts = {{0, 0, 23, 20}, {0, 20, 18, 26}, {23, 0, 48, 20}, {18, 21, 32, 22}, {71, 0, 13, 12}, {50, 21, 21, 22}, {72, 20, 3, 24}};
	/**
	 * Indexed by the first byte of each drawHeadParts record.
	 */
	private static byte[][] headParts = {{0, 0, 60, 80}, {60, 0, 44, 29}, {60, 31, 31, 32}, {60, 64, 36, 21}, {104, 0, 19, 36}, {92, 36, 17, 24}, {97, 61, 17, 22}};
	static byte[] armOffsets = {45, 57, 42, 60, 48, 55, 46, 57, 45, 49, 67, 44, 67, 44, 83, 65, 94, 48};
	static byte[][] frameRectsC = {{0, 0, 37, 35}, {37, 7, 38, 40}, {76, 0, 31, 47}};
	static short[][] arrowRects = {{0, 13, 25, 12}, {0, 0, 25, 12}, {25, 0, 15, 21}, {40, 0, 15, 21}};
	static byte[][] frameRectsG = {{0, 0, 33, 37}, {33, 0, 29, 28}, {62, 0, 31, 30}};
	/**
	 * Rows of four shorts filled by loadGameData and selected by the first byte of each primaryOps
	 * record.
	 */
	private static short[][] primaryRects;
	/**
	 * Jagged array of 5-byte records filled by loadGameData; the outer index is the opIndex given
	 * to drawPrimaryOps.
	 */
	private static byte[][] primaryOps;
	private static short[][] secondaryRects;
	private static byte[][] secondaryOps;
	private static short[][] tertiaryRects;
	private static byte[][] tertiaryOps;
	public static final byte[][] anchorPoints = {{19, 1}, {24, 9}, {28, 8}, {0, 9}, {5, 0}, {12, 11}};
	public static final byte[][] pivotPoints = {{14, 8}, {16, 19}, {8, 16}, {0, 14}, {5, 6}, {12, 0}, {24, 12}, {20, 15}, {20, 6}};

	static
	{
		// Frame tables that are built but never used
		byte[][] frameRectsA = {{34, 0, 32, 19}, {0, 0, 34, 20}};
		byte[][] frameRectsB = {{2, 0, 12, 6}, {0, 6, 17, 22}};
		byte[][] frameRectsE = {{3, 4, 18, 18}, {26, 0, 26, 23}};
		byte[][] frameRectsF = {{0, 0, 11, 18}, {11, 0, 11, 18}, {22, 0, 13, 18}, {35, 0, 13, 18}};
		byte[][] frameRectsH = {{0, 0, 24, 13}, {24, 0, 22, 12}};
		byte[][] frameRectsI = {{0, 0, 27, 27}, {27, 0, 23, 23}, {19, 24, 17, 17}, {36, 24, 15, 15}};
		byte[][] frameRectsJ = {{0, 0, 58, 17}, {0, 17, 58, 16}, {0, 33, 58, 15}};
		byte[][] frameRectsK = {{0, 0, 13, 22}, {13, 1, 20, 20}, {33, 0, 15, 22}, {48, 0, 14, 22}};
	}
	
	/**
	 * Returns a new array holding the eight shared rows followed by the rows for the given level.
	 * For level 0, with 15 specific rows, the result has 23 rows: indexes 0 to 7 are shared and 8
	 * to 22 belong to the level. Only levels 0 to 6 are handled; any other value leaves specific
	 * null, and the allocation below then throws NullPointerException.
	 */
	public static short[][] getLevelRects(int level)
	{
		short[][] base = {{249, 115, 50, 30}, {224, 124, 50, 30}, {264, 124, 50, 30}, {237, 220, 50, 30}, {217, 232, 50, 30}, {271, 230, 50, 30}, {152, 250, 50, 60}, {420, 247, 50, 60}};
		short[][] specific = null;
		switch (level)
		{
			case 0: {
				specific = new short[][]{{16, 99, 4, 30}, {148, 99, 51, 30}, {422, 93, 52, 30}, {433, 95, 52, 30}, {429, 101, 52, 30}, {249, 247, 13, 30}, {35, 72, 9, 30}, {3, 210, 53, 30}, {57, 210, 43, 30}, {448, 137, 58, 30}, {463, 127, 6, 30}, {425, 213, 56, 30}, {474, 224, 3, 30}, {498, 222, 54, 30}, {330, 231, 14, 30}};
			}break;
			case 1: {
				specific = new short[][]{{485, 126, 44, 30}, {148, 99, 51, 30}, {57, 210, 43, 30}, {330, 231, 14, 30}, {486, 242, 15, 30}, {501, 236, 15, 30}, {474, 233, 15, 30}, {327, 97, -6, 30}, {152, 82, 39, 30}, {500, 198, 59, 30}, {460, 195, 57, 30}, {170, 220, 47, 30}, {116, 102, -5, 30}, {128, 109, 36, 30}, {136, 86, 60, 30}};
			}break;
			case 2: {
				specific = new short[][]{{485, 126, 44, 30}, {16, 99, 4, 30}, {148, 99, 51, 30}, {422, 93, 52, 30}, {433, 95, 52, 30}, {429, 101, 52, 30}, {3, 210, 53, 30}, {57, 210, 43, 30}, {474, 224, 3, 30}, {498, 222, 54, 30}, {330, 231, 14, 30}, {15, 194, 2, 30}, {190, 95, 48, 30}, {505, 246, -8, 30}, {472, 248, -8, 30}};
			} break;
			case 3: {
				specific = new short[][]{{16, 99, 4, 30}, {148, 99, 51, 30}, {422, 93, 52, 30}, {433, 95, 52, 30}, {429, 101, 52, 30}, {330, 231, 14, 30}, {327, 97, -6, 30}, {170, 220, 47, 30}, {116, 102, -5, 30}, {128, 109, 36, 30}, {136, 86, 60, 30}, {495, 219, 35, 30}, {512, 191, 23, 30}, {512, 193, 5, 30}, {25, 217, 45, 30}, {38, 217, 45, 30}, {51, 217, 45, 30}, {64, 217, 45, 30}, {38, 230, -7, 30}, {486, 242, 15, 30}, {501, 236, 15, 30}, {474, 233, 15, 30}, {35, 72, 10, 30}, {448, 137, 58, 30}, {463, 127, 6, 30}, {56, 72, 8, 30}};
			}break;
			case 4: {
				specific = new short[][]{{485, 126, 44, 30}, {16, 99, 4, 30}, {148, 99, 51, 30}, {422, 93, 52, 30}, {433, 95, 52, 30}, {429, 101, 52, 30}, {3, 210, 53, 30}, {57, 210, 43, 30}, {474, 224, 3, 30}, {498, 222, 54, 30}, {330, 231, 14, 30}, {15, 194, 2, 30}, {190, 95, 48, 30}, {505, 246, -8, 30}, {472, 248, -8, 30}, {116, 102, -5, 30}, {128, 109, 36, 30}, {136, 86, 60, 30}, {152, 82, 39, 30}, {327, 97, -6, 30}};
			}break;
			case 5: {
				specific = new short[][]{{16, 99, 4, 30}, {114, 98, 21, 30}, {148, 99, 51, 30}, {422, 93, 52, 30}, {433, 95, 52, 30}, {429, 101, 52, 30}, {3, 210, 53, 30}, {57, 210, 43, 30}, {330, 231, 14, 30}, {15, 194, 2, 30}, {190, 95, 48, 30}, {495, 219, 35, 30}, {512, 191, 23, 30}, {512, 193, 5, 30}, {448, 137, 58, 30}, {463, 127, 6, 30}, {425, 213, 56, 30}, {170, 220, 47, 30}, {327, 97, -6, 30}, {468, 203, 59, 30}, {486, 242, 15, 30}, {501, 236, 15, 30}, {474, 233, 15, 30}, {249, 247, 13, 30}, {56, 72, 8, 30}};
			}break;
			case 6: {
				specific = new short[][]{{16, 99, 4, 30}, {148, 99, 51, 30}, {422, 93, 52, 30}, {433, 95, 52, 30}, {429, 101, 52, 30}, {249, 247, 13, 30}, {3, 210, 53, 30}, {57, 210, 43, 30}, {448, 137, 58, 30}, {463, 127, 6, 30}, {474, 224, 3, 30}, {498, 222, 54, 30}, {330, 231, 14, 30}};
			}break;
		}
		// Each row is copied as exactly four values into freshly allocated rows, so the shared
		// rows always come first in the result.
		short[][] result = new short[specific.length + base.length][4];
		int index = 0;
		for (int i = 0; i < base.length; i++)
		{
			System.arraycopy(base[i], 0, result[index], 0, 4);
			index++;
		}
		for (int i = 0; i < specific.length; i++)
		{
			System.arraycopy(specific[i], 0, result[index], 0, 4);
			index++;
		}
		return result;
	}
	
	/**
	 * Linear scan that returns the first row whose column 2 equals target, so duplicate keys
	 * resolve to the lowest index. It returns -1 when nothing matches, including when entries is
	 * empty.
	 */
	public static int findEntryIndex(int target)
	{
		int i = 0;

		for (; i < entries.length;)
		{
			if (entries[i][2] == target)
			{
				return i;
			}
			else
			{
				i++;
			}
		}

		return -1;
	}
	
	/**
	 * Queues one sprite per 5-byte record of primaryOps[opIndex], always at depth 40. Record
	 * layout: rect index, normal x offset, y offset, flipped x offset, transform. Example: record
	 * {4, 10, -3, -20, 0} with flip true draws primaryRects[4] at (x - 20, y - 3) with transform
	 * 1.
	 */
	public static void drawPrimaryOps(int x, int y, int opIndex, boolean flip)
	{
		int flipFactor = flip ? 1 : 0;
		byte[] op = primaryOps[opIndex];
		
		for (int i = 0; i < op.length;)
		{
			// flipFactor << 1 is 0 or 2, so this reads byte 1 normally and byte 3 when flipped;
			// the y offset in byte 2 serves both cases.
			int adjustedX = x + op[i + 1 + (flipFactor << 1)];
			int adjustedY = y + op[i + 2];
			int rectIndex = op[i];
			short[] rect = primaryRects[rectIndex];
			// XOR with 1 toggles only the low bit, so a flip turns 0 into 1 and 1 into 0, and 2
			// into 3 and 3 into 2.
			byte flipByte = flip ? (byte)(op[i + 4] ^ 1) : op[i + 4];
			
			DrawQueue.addSpriteShorts(46, adjustedX, adjustedY, rect, 36, flipByte, 40);
			// Steps a whole record at a time; an op array whose length is not a multiple of 5 runs
			// past its end and throws.
			i += 5;
		}
	}
	
	/**
	 * Looks up a fixed width and height for frames 0 to 47 and stores them in frameWidth and
	 * frameHeight instead of returning them.
	 */
	public static void setFrameSize(int frame)
	{
		switch (frame)
		{
			case 0:
				frameWidth = 20;
				frameHeight = 42;
			break;
			case 1:
				frameWidth = 20;
				frameHeight = 42;
			break;
			case 2:
				frameWidth = 20;
				frameHeight = 41;
			break;
			case 3:
				frameWidth = 22;
				frameHeight = 42;
			break;
			case 4:
				frameWidth = 23;
				frameHeight = 41;
			break;
			case 5:
				frameWidth = 20;
				frameHeight = 40;
			break;
			case 6:
				frameWidth = 21;
				frameHeight = 40;
			break;
			case 7:
				frameWidth = 22;
				frameHeight = 42;
			break;
			case 8:
				frameWidth = 21;
				frameHeight = 42;
			break;
			case 9:
				frameWidth = 21;
				frameHeight = 42;
			break;
			case 10:
				frameWidth = 18;
				frameHeight = 42;
			break;
			case 11:
				frameWidth = 18;
				frameHeight = 41;
			break;
			case 12:
				frameWidth = 19;
				frameHeight = 43;
			break;
			case 13:
				frameWidth = 18;
				frameHeight = 42;
			break;
			case 14:
				frameWidth = 18;
				frameHeight = 41;
			break;
			case 15:
				frameWidth = 19;
				frameHeight = 43;
			break;
			case 16:
				frameWidth = 19;
				frameHeight = 42;
			break;
			case 17:
				frameWidth = 17;
				frameHeight = 42;
			break;
			case 18:
				frameWidth = 18;
				frameHeight = 41;
			break;
			case 19:
				frameWidth = 19;
				frameHeight = 43;
			break;
			case 20:
				frameWidth = 17;
				frameHeight = 42;
			break;
			case 21:
				frameWidth = 18;
				frameHeight = 41;
			break;
			case 22:
				frameWidth = 19;
				frameHeight = 43;
			break;
			case 23:
				frameWidth = 28;
				frameHeight = 42;
			break;
			case 24:
				frameWidth = 30;
				frameHeight = 42;
			break;
			case 25:
				frameWidth = 30;
				frameHeight = 41;
			break;
			case 26:
				frameWidth = 30;
				frameHeight = 41;
			break;
			case 27:
				frameWidth = 29;
				frameHeight = 42;
			break;
			case 28:
				frameWidth = 21;
				frameHeight = 42;
			break;
			case 29:
				frameWidth = 14;
				frameHeight = 43;
			break;
			case 30:
				frameWidth = 22;
				frameHeight = 42;
			break;
			case 31:
				frameWidth = 22;
				frameHeight = 42;
			break;
			case 32:
				frameWidth = 23;
				frameHeight = 44;
			break;
			case 33:
				frameWidth = 28;
				frameHeight = 42;
			break;
			case 34:
				frameWidth = 28;
				frameHeight = 42;
			break;
			case 35:
				frameWidth = 23;
				frameHeight = 30;
			break;
			case 36:
				frameWidth = 31;
				frameHeight = 32;
			break;
			case 37:
				frameWidth = 35;
				frameHeight = 34;
			break;
			case 38:
				frameWidth = 30;
				frameHeight = 38;
			break;
			case 39:
				frameWidth = 30;
				frameHeight = 38;
			break;
			case 40:
				frameWidth = 22;
				frameHeight = 46;
			break;
			case 41:
				frameWidth = 22;
				frameHeight = 47;
			break;
			case 42:
				frameWidth = 25;
				frameHeight = 46;
			break;
			case 43:
				frameWidth = 26;
				frameHeight = 44;
			break;
			case 44:
				frameWidth = 24;
				frameHeight = 42;
			break;
			case 45:
				frameWidth = 23;
				frameHeight = 41;
			break;
			case 46:
				frameWidth = 27;
				frameHeight = 42;
			break;
			case 47:
				frameWidth = 27;
				frameHeight = 42;
			break;
		}
	}
	
	/**
	 * For index 36 and above the op table is bypassed and a blinking pair of image 31 is drawn;
	 * below 36 the call works like drawPrimaryOps but reads secondaryOps and secondaryRects and
	 * uses enemyDepth as depth.
	 */
	public static void drawSecondaryOps(int x, int y, int index, boolean flip)
	{
		if (index >= 36)
		{
			int imgWidth = DrawQueue.getImage(31).getWidth();
			// Dividing by 2 before the parity test makes the pair show for two frames and hide for
			// two: frames 0 and 1 draw, frames 2 and 3 skip, and so on.
			if (GameEngine.frameCounter / 2 % 2 == 0)
			{
				for (int i = 0; i < 2; i++)
				{
					// The second copy sits one image width to the right with transform 1, so the
					// two copies meet at their shared edge.
					int adjustedX = i == 0 ? 0 : imgWidth;
					byte transform = i == 0 ? (byte)0 : (byte)1;
					DrawQueue.addSpriteById(31, x + adjustedX, y, 36, transform, enemyDepth);
				}
			}
		}
		else
		{
			int flipFactor = flip ? 1 : 0;
			byte[] op = secondaryOps[index];

			for (int i = 0; i < op.length;)
			{
				int adjustedX = x + op[i + 1 + (flipFactor << 1)];
				int adjustedY = y + op[i + 2];
				int rectIndex = op[i];
				short[] rect = secondaryRects[rectIndex];
				byte flipByte = flip ? (byte)(op[i + 4] ^ 1) : op[i + 4];

				DrawQueue.addSpriteShorts(32, adjustedX, adjustedY, rect, 36, flipByte, enemyDepth);
				i += 5;
			}
		}
	}
	
	/**
	 * Stores the offset pair for indexes 0 to 35 in offsetX and offsetY; other indexes leave them
	 * unchanged.
	 */
	public static void setOffset(int i)
	{
		switch (i)
		{
			case 0:
				offsetX = 22;
				offsetY = 49;
			break;
			case 1:
				offsetX = 24;
				offsetY = 49;
			break;
			case 2:
				offsetX = 25;
				offsetY = 49;
			break;
			case 3:
				offsetX = 28;
				offsetY = 48;
			break;
			case 4:
				offsetX = 24;
				offsetY = 47;
			break;
			case 5:
				offsetX = 26;
				offsetY = 50;
			break;
			case 6:
				offsetX = 27;
				offsetY = 49;
			break;
			case 7:
				offsetX = 25;
				offsetY = 49;
			break;
			case 8:
				offsetX = 24;
				offsetY = 49;
			break;
			case 9:
				offsetX = 24;
				offsetY = 48;
			break;
			case 10:
				offsetX = 25;
				offsetY = 50;
			break;
			case 11:
				offsetX = 24;
				offsetY = 49;
			break;
			case 12:
				offsetX = 24;
				offsetY = 48;
			break;
			case 13:
				offsetX = 25;
				offsetY = 50;
			break;
			case 14:
				offsetX = 25;
				offsetY = 49;
			break;
			case 15:
				offsetX = 24;
				offsetY = 49;
			break;
			case 16:
				offsetX = 24;
				offsetY = 48;
			break;
			case 17:
				offsetX = 25;
				offsetY = 50;
			break;
			case 18:
				offsetX = 24;
				offsetY = 49;
			break;
			case 19:
				offsetX = 24;
				offsetY = 48;
			break;
			case 20:
				offsetX = 25;
				offsetY = 50;
			break;
			case 21:
				offsetX = 39;
				offsetY = 47;
			break;
			case 22:
				offsetX = 32;
				offsetY = 49;
			break;
			case 23:
				offsetX = 39;
				offsetY = 47;
			break;
			case 24:
				offsetX = 32;
				offsetY = 49;
			break;
			case 25:
				offsetX = 45;
				offsetY = 44;
			break;
			case 26:
				offsetX = 47;
				offsetY = 48;
			break;
			case 27:
				offsetX = 41;
				offsetY = 49;
			break;
			case 28:
				offsetX = 37;
				offsetY = 38;
			break;
			case 29:
				offsetX = 36;
				offsetY = 37;
			break;
			case 30:
				offsetX = 39;
				offsetY = 40;
			break;
			case 31:
				offsetX = 40;
				offsetY = 39;
			break;
			case 32:
				offsetX = 31;
				offsetY = 49;
			break;
			case 33:
				offsetX = 28;
				offsetY = 49;
			break;
			case 34:
				offsetX = 32;
				offsetY = 48;
			break;
			case 35:
				offsetX = 34;
				offsetY = 53;
			break;
		}
	}
	
	/**
	 * Same record walk as drawPrimaryOps, but over tertiaryOps and tertiaryRects, with enemyDepth
	 * as depth.
	 */
	public static void drawTertiaryOps(int x, int y, int index, boolean flip)
	{
		int flipFactor = flip ? 1 : 0;
		byte[] op = tertiaryOps[index];

		for (int i = 0; i < op.length;)
		{
			int adjustedX = x + op[i + 1 + (flipFactor << 1)];
			int adjustedY = y + op[i + 2];
			int rectIndex = op[i];
			short[] rect = tertiaryRects[rectIndex];
			byte flipByte = flip ? (byte)(op[i + 4] ^ 1) : op[i + 4];

			DrawQueue.addSpriteShorts(30, adjustedX, adjustedY, rect, 36, flipByte, enemyDepth);
			i += 5;
		}
	}
	
	public static void setOffsetFromTable(int index)
	{
		// Pairs of (offsetX, offsetY)
		int[] table = {27, 33, 27, 33, 27, 33, 33, 24, 33, 25, 53, 31, 45, 33, 35, 44, 25, 49, 63, 48, 63, 46, 63, 56, 63, 55, 63, 55, 63, 36, 63, 28, 39, 45, 33, 50, 33, 50, 33, 50, 27, 49, 27, 49, 26, 49, 27, 45, 27, 45, 26, 45, 27, 51, 25, 52, 35, 52, 25, 52, 25, 52, 25, 53, 25, 53, 31, 51, 31, 51, 36, 51, 36, 51, 35, 63, 33, 63, 41, 49, 41, 40, 41, 37, 45, 37, 46, 35, 61, 28, 32, 50, 28, 51, 37, 50, 50, 39, 60, 28, 30, 49, 28, 52, 37, 51, 51, 38, 60, 28};
		// Index n reads entries 2n and 2n + 1; index 3 gives offsetX 33 and offsetY 24. The table
		// holds 55 pairs, so indexes outside 0 to 54 throw ArrayIndexOutOfBoundsException.
		offsetX = table[index << 1];
		offsetY = table[(index << 1) + 1];
	}
	
	/**
	 * Draws the head composite at a fixed screen position of 371 and 95 plus each record's
	 * offsets; x and y do not move it. The last pass draws every part at depth 30. In state 13,
	 * parts 1 and 2 are also drawn at enemyDepth + 1, and a body overlay can be added.
	 */
	public static void drawHeadParts(int x, int y, int type, boolean flip)
	{
		Enemy enemy = GameCanvas.game.enemy;
		int pathValue = -1;
		int step = -1;
		int baseDepth = enemyDepth + 1;

		// In state 13 the path step just taken (moveIndex - 1) can override the requested type.
		if (enemy.state == 13)
		{
			// State 13 requires moveIndex of at least 1, since moveIndex 0 would read path[-1] and
			// throw.
			step = enemy.moveIndex - 1;
			pathValue = enemy.path[step];

			switch (pathValue)
			{
				// Path value -128 switches to type 3 only during phase 4 of an encounter; other
				// values not listed keep the caller's type.
				case -128:
				{
					if (enemy.inEncounter && enemy.phase == 4) type = 3;
				} break;
				case 3:
				{
					type = 1;
				} break;
				case 8:
				case 9:
				case 15:
				case 16:
				{
					type = 2;
				} break;
			}
		}

		// A type outside 0 to 3 leaves arr null, and the loops below then throw
		// NullPointerException.
		byte[] arr = null;

		switch (type)
		{
			case 0:
			{
				arr = new byte[]{0, 0, 0, 0, 0, 1, 7, -5, 9, 0, 3, 12, -59, 12, 0, 6, 2, -55, 41, 0};
			} break;
			case 1:
			{
				arr = new byte[]{0, 0, 0, 0, 0, 1, 7, -5, 9, 0, 3, 12, -59, 12, 0, 5, 2, -49, 41, 0};
			} break;
			case 2:
			{
				arr = new byte[]{0, 0, 0, 0, 0, 3, 12, -59, 12, 0, 6, 2, -55, 41, 0, 2, 7, -2, 22, 0};
			} break;
			case 3:
			{
				arr = new byte[]{0, 0, 0, 0, 0, 1, 7, -5, 9, 0, 4, 38, -41, 3, 0};
			} break;
		}

		if (enemy.state == 13)
		{
			switch (pathValue)
			{
				case 3:
				{
					type = 1;
				} break;
				case 15:
				case 16:
				{
					type = 2;
				} break;
			}

			// Parts 1 and 2 are drawn an extra time one depth above enemyDepth, except on path value
			// 14.
			if (pathValue != 14)
			{
				for (int j = 0; j < arr.length;)
				{
					byte part = arr[j];
					int adjX = 371 + arr[j + 1];
					int adjY = 95 + arr[j + 2];

					switch (part)
					{
						case 2:
						case 1:
						{
							DrawQueue.addSpriteBytes(55, adjX, adjY, headParts[part], 36, arr[j + 4], baseDepth);
						} break;
					}

					j += 5;
				}
			}
		}

		// step is still -1 unless the enemy is in state 13, so the body overlay appears only in
		// state 13 with a path step of 92 or more, even when the caller asks for type 3.
		if (type == 3)
		{
			if (step >= 92)
			{
				byte[] pattern = {0, 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 3};
				// Example: step 94 gives frame 2, pattern value 1, which draws bodyParts[1] at x
				// 371 + 12. Steps of 107 and above fall past the 15 pattern entries and draw no
				// overlay.
				int frame = step - 92;

				if (frame < pattern.length)
				{
					byte idx = pattern[frame];
					byte[] idxArr = {18, 12, 10, 19};
					DrawQueue.addSpriteBytes(18, 371 + idxArr[idx], 63, bodyParts[idx], 36, (byte)0, baseDepth);
				}
			}
		}

		for (int j = 0; j < arr.length;)
		{
			byte part = arr[j];
			int adjX = 371 + arr[j + 1];
			int adjY = 95 + arr[j + 2];

			// Byte 4 of each record goes straight through as the transform; byte 3 is not read
			// here, and flip does not change the drawing.
			DrawQueue.addSpriteBytes(55, adjX, adjY, headParts[part], 36, arr[j + 4], 30);
			j += 5;
		}
	}
	
	/**
	 * Draws leg parts from legParts at depth 30, offset from (x, y). Example: type 2 draws
	 * legParts[3] at (x, y) and legParts[4] at (x + 21, y - 22), both with transform 0. A type
	 * outside 0 to 3 leaves arr null and throws.
	 */
	public static void drawLegParts(int x, int y, int type, boolean flip)
	{
		byte[] arr = null;
		switch (type)
		{
			case 0:
			{
				arr = new byte[]{0, 0, -26, 10, 0, 1, 15, 0, 0, 0};
			} break;
			case 1:
			{
				arr = new byte[]{2, 0, 0, 0, 0};
			} break;
			case 2:
			{
				arr = new byte[]{3, 0, 0, 2, 0, 4, 21, -22, 0, 0};
			} break;
			case 3:
			{
				arr = new byte[]{5, 0, 0, 0, 0, 6, 8, -22, 10, 0};
			} break;
		}
		for (int i = 0; i < arr.length;)
		{
			int paramX = x + arr[i + 1];
			int paramY = y + arr[i + 2];
			DrawQueue.addSpriteBytes(40, paramX, paramY, legParts[arr[i]], 36, arr[i + 4], 30);
			i += 5;
		}
	}
	
	/**
	 * Draws arm parts from armParts at depth 35 using the same record layout. Example: type 4
	 * draws armParts[0] at (x + 11, y - 5) and armParts[6] at (x, y). A type outside 0 to 8 leaves
	 * arr null and throws.
	 */
	public static void drawArmParts(int x, int y, int type, boolean flip)
	{
		byte[] arr = null;
		switch (type)
		{
			case 0:
			{
				arr = new byte[]{0, 11, -13, 0, 0, 11, 4, -32, 24, 0, 2, 0, 0, 29, 0};
			} break;
			case 1:
			{
				arr = new byte[]{0, 8, -16, 0, 0, 11, 1, -35, 24, 0, 3, 0, 0, 28, 0};
			} break;
			case 2:
			{
				arr = new byte[]{0, 14, -11, 0, 0, 11, 7, -30, 24, 0, 4, 0, 0, 29, 0};
			} break;
			case 3:
			{
				arr = new byte[]{0, 12, -13, 0, 0, 12, 6, -32, 24, 0, 5, 0, 0, 28, 0};
			} break;
			case 4:
			{
				arr = new byte[]{0, 11, -5, 0, 0, 6, 0, 0, 24, 0};
			} break;
			case 5:
			{
				arr = new byte[]{0, 33, 0, 0, 0, 8, 0, -13, 24, 0};
			} break;
			case 6:
			{
				arr = new byte[]{0, 33, 0, 0, 0, 7, 0, -16, 24, 0};
			} break;
			case 7:
			{
				arr = new byte[]{1, 33, -21, 0, 0, 9, 15, -16, 36, 0, 15, 8, -6, 65, 0, 14, 0, 0, 75, 0};
			} break;
			case 8:
			{
				arr = new byte[]{1, 44, -4, 0, 0, 10, 25, 0, 36, 0, 16, 0, -2, 69, 0};
			} break;
		}

		for (int i = 0; i < arr.length;)
		{
			int paramX = x + arr[i + 1];
			int paramY = y + arr[i + 2];
			DrawQueue.addSpriteBytes(16, paramX, paramY, armParts[arr[i]], 36, arr[i + 4], 35);
			i += 5;
		}
	}
	
	/**
	 * Reads six sections in a fixed order, which must match the file layout: three rectangle
	 * tables, each an int count followed by count × 4 big-endian shorts, in the order primary,
	 * secondary, tertiary. Then come three op tables in the same order, each an int count
	 * followed, for every entry, by an int length and that many bytes.
	 */
	public static void loadGameData()
	{
		DataInputStream dis = null;
		try
		{
			// The leading slash makes this an absolute resource name rather than one relative to
			// the package of the class used for the lookup.
			InputStream stream = ("".getClass()).getResourceAsStream("/gameData.dat");
			dis = new DataInputStream(stream);
			int l;
			// Prints the number of bytes available before parsing; if the resource is absent,
			// stream is null and this call throws, which the catch below reports.
			System.out.println(new StringBuffer().append("len :").append(stream.available()).toString());
			primaryRects = new short[l = dis.readInt()][4];
			for (int i = 0; i < l;)
			{
				for (int j = 0; j < 4; j++)
				{
					primaryRects[i][j] = dis.readShort();
				}
				i++;
			}
			secondaryRects = new short[l = dis.readInt()][4];
			for (int i = 0; i < l;)
			{
				for (int j = 0; j < 4; j++)
				{
					secondaryRects[i][j] = dis.readShort();
				}
				i++;
			}
			tertiaryRects = new short[l = dis.readInt()][4];
			for (int i = 0; i < l;)
			{
				for (int j = 0; j < 4; j++)
				{
					tertiaryRects[i][j] = dis.readShort();
				}
				i++;
			}
			primaryOps = new byte[l = dis.readInt()][];
			for (int i = 0; i < l;)
			{
				int subLen = dis.readInt();
				primaryOps[i] = new byte[subLen];
				// readFully either fills the whole array or throws EOFException, so a truncated
				// file never leaves a short record in place.
				dis.readFully(primaryOps[i]);
				i++;
			}
			secondaryOps = new byte[l = dis.readInt()][];
			for (int i = 0; i < l;)
			{
				int subLen = dis.readInt();
				secondaryOps[i] = new byte[subLen];
				dis.readFully(secondaryOps[i]);
				i++;
			}
			tertiaryOps = new byte[l = dis.readInt()][];
			for (int i = 0; i < l;)
			{
				int subLen = dis.readInt();
				tertiaryOps[i] = new byte[subLen];
				dis.readFully(tertiaryOps[i]);
				i++;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("read gameData error");
		}
		finally
		{
			try
			{
				// Closing the DataInputStream also closes the resource stream it wraps; any error
				// from close is ignored.
				dis.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
