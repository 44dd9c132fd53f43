/*
 * Records 2D draw commands into 300 parallel slot arrays so that they can be replayed later
 * through drawItem(g, index), and loads the images those commands use. Each add method fills one
 * slot's fields at writeIndex and then calls enqueue. In screen state 7, enqueue shifts the start
 * point into camera space and appends the slot number to drawLog at drawCount; writeIndex wraps
 * after slot 299. Also in state 7, isVisible drops items outside the view around the camera before
 * they take a slot. Sprite ids below 200 use images decoded lazily from /imgPackage.dat, while ids
 * from 200 up use the tiles that loadMapImages batch-loads from /imgMapPackage.dat.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there is one shared queue and one image cache for the whole program;
 * the type of a slot decides which of the parallel arrays drawItem reads for it.
 */
public final class DrawQueue {

		/**
		 * Holds slot numbers in the order they were queued, written from drawCount upward; a
		 * reader walks it to find which slots to pass to drawItem.
		 */
		public static int[] drawLog = new int[300];
		/**
		 * Caches decoded images by package id 0..61; getImage fills an entry on a miss, and
		 * releaseImage or clearImages empties it.
		 */
		private static Image[] images = new Image[62];
		/**
		 * Holds map tiles by group; loadMapImages fills only group 1, so sprite ids 200..399 reach
		 * it (id 203 gives group 1, tile 3).
		 */
		private static Image[][] mapImages = new Image[5][];
		/**
		 * Holds standard Graphics anchor bits; 20 is TOP|LEFT, which the shape and line adders
		 * always store.
		 */
		private static int[] anchors = new int[300];
		private static short[] srcHeight = new short[300];
		private static short[] srcWidth = new short[300];
		private static short[] srcX = new short[300];
		private static short[] srcY = new short[300];
		private static int[] color = new int[300];
		/**
		 * Gives the next slot to fill; after 300 adds it wraps to 0 and reuses the oldest slots.
		 */
		private static int writeIndex = 0;
		/**
		 * Holds a depth per slot that is only stored here; addLine forces it to 100.
		 */
		static short[] depth = new short[300];
		private static short[] height = new short[300];
		private static short[] imageId = new short[300];
		private static boolean[] filled = new boolean[300];
		/**
		 * For round rects this is the corner arc height; for arcs (type 2) it is passed to
		 * drawArc/fillArc as the arc angle.
		 */
		private static short[] arcHeight = new short[300];
		/**
		 * For round rects this is the corner arc width; for arcs it is passed as the start angle.
		 */
		private static short[] arcWidth = new short[300];
		private static String[] text = new String[300];
		/**
		 * Holds a flip code 0..3 that drawItem maps to a Sprite transform.
		 */
		private static byte[] flip = new byte[300];
		/**
		 * Uses these codes: 0 round rect, 1 rect, 2 arc, 3 line, 4 text, 5 image region.
		 */
		private static byte[] type = new byte[300]; //0, 1, 2, 3, 4, 5
		private static short[] width = new short[300];
		private static short[] x = new short[300];
		private static short[] y = new short[300];
		/**
		 * Gives the next free position in drawLog; it starts at 100, so positions 0..99 are not
		 * written by enqueue.
		 */
		public static short drawCount = 100;

		static {
                  String[] namearr = new String[]{
                       "arrow001",
                       "arrow002", "banana", "barbell", "booth", "breakBrick",
                       "bridge", "cameraBounds", "cap", "capsicumPowder", "catsup",
                       "command", "cp", "crabHole", "cushion", "echinus", "elephant",
                       "elephantStream001", "elephantStream002", "expEff001", "expEff002",
                       "fishJar", "gameLogo", "hone", "iceCream", "info_Huff_St",
                       "info_Neb_Head", "info_TxtBd", "mapViewSign", "monternet",
                       "neighbourBad", "neighbourDead", "neighbourWalk", "numBlue",
                       "numWhite", "platform001", "platform002", "progress", "properties",
                       "quant", "rake", "rankMenuNum", "rankMenuSign", "recliningChair",
                       "road", "rocket", "role", "sandWall", "shotBox", "sp",
                       "stone002", "toolbox", "tree004", "tree005", "washcloth",
                       "washroom", "waterBox", "waterFaucet", "waterPool", "waterTub",
                       "watermelon002", "watermelon003"
                     };
		}

		/**
		 * width and height hold the line's end point, not a size. The end point is moved into
		 * camera space here in every screen state, while the start point is moved only by enqueue
		 * in state 7. The depth is always 100, whatever is passed in.
		 */
		public static void addLine(byte unused, int x1, int y1, int x2, int y2, int unusedArg, int lineColor, int unusedDepth) {
			int slot = writeIndex;
			type[slot] = 3;
			x[slot] = (short) x1;
			y[slot] = (short) y1;
			int endX = x2 - GameMap.cameraX;
			int endY = y2 - GameMap.cameraY;
			width[slot] = (short) endX;
			height[slot] = (short) endY;
			anchors[slot] = 20;
			color[slot] = lineColor;
			depth[slot] = 100;
			enqueue();
		}


		/**
		 * Culls with the TOP|LEFT anchor. The rect stays the given size, and the stroke or fill
		 * choice comes from fill.
		 */
		public static void addRect(byte unused, int px, int py, int w, int h, boolean fill, int unusedArg, int rectColor, int itemDepth) {
			int slot = writeIndex;
			if (isVisible(px, py, w, h, 20)) {
				type[slot] = 1;
				x[slot] = (short) px;
				y[slot] = (short) py;
				width[slot] = (short) w;
				height[slot] = (short) h;
				anchors[slot] = 20;
				color[slot] = rectColor;
				filled[slot] = fill;
				depth[slot] = (short) itemDepth;
				enqueue();
			}
		}


		/**
		 * Stores shapeType directly as the slot type, so 0 gives a round rect and 2 an arc in
		 * drawItem. flag picks the fill or the outline.
		 */
		public static void addShape(byte shapeType, int px, int py, int w, int h, int arcW, int arcH, boolean flag, int unusedArg, int shapeColor, int itemDepth) {
			int slot = writeIndex;
			if (isVisible(px, py, w, h, 20)) {
				type[slot] = shapeType;
				x[slot] = (short) px;
				y[slot] = (short) py;
				width[slot] = (short) w;
				height[slot] = (short) h;
				arcWidth[slot] = (short) arcW;
				arcHeight[slot] = (short) arcH;
				filled[slot] = flag;
				anchors[slot] = 20;
				color[slot] = shapeColor;
				depth[slot] = (short) itemDepth;
				enqueue();
			}
		}


		/**
		 * Text is never culled, and it takes the given anchor unchanged.
		 */
		public static void addText(byte unused, String string, int px, int py, int anchor, int textColor, int itemDepth) {
			int slot = writeIndex;
			text[slot] = string;
			type[slot] = 4;
			x[slot] = (short) px;
			y[slot] = (short) py;
			anchors[slot] = anchor;
			color[slot] = textColor;
			depth[slot] = (short) itemDepth;
			enqueue();
		}


		/**
		 * Unlike the other sprite adders, culling here uses the caller's anchor, and the transform
		 * is kept.
		 */
		public static void addSpriteBytes(int id, int px, int py, byte[] rect, int anchor, byte transform, int itemDepth) {  //byte data
			int slot = writeIndex;
			// rect holds srcX, srcY, srcW, srcH; byte values limit each of them to -128..127.
			if (isVisible(px, py, rect[2], rect[3], anchor)) {
				imageId[slot] = (short) id;
				x[slot] = (short) px;
				y[slot] = (short) py;
				srcX[slot] = rect[0];
				srcY[slot] = rect[1];
				srcWidth[slot] = rect[2];
				srcHeight[slot] = rect[3];
				anchors[slot] = anchor;
				flip[slot] = transform;
				depth[slot] = (short) itemDepth;
				type[slot] = 5;
				enqueue();
			}
		}

		public static void addSpriteById(int id, int px, int py, int anchor, byte transform, int itemDepth) {
			int slot = writeIndex;
			// getImage may load and decode the image here, so the first use of an id reads the
			// package file.
			if (isVisible(px, py, getImage(id).getWidth(), getImage(id).getHeight(), anchor)) {
				imageId[slot] = (short) id;
				x[slot] = (short) px;
				y[slot] = (short) py;
				srcX[slot] = 0;
				srcY[slot] = 0;
				srcWidth[slot] = (short) getImage(id).getWidth();
				srcHeight[slot] = (short) getImage(id).getHeight();
				anchors[slot] = anchor;
				flip[slot] = transform;
				depth[slot] = (short) itemDepth;
				type[slot] = 5;
				enqueue();
			}
		}

		// sx, sy, sw, sh: source region inside the image
		public static void addSpriteRegion(int id, int px, int py, int sx, int sy, int sw, int sh, int anchor, byte transform, int itemDepth) {
			// Culls with the caller's anchor, using the source width and height as the on-screen
			// size.
			int slot = writeIndex;
			if (isVisible(px, py, sw, sh, anchor)) {
				imageId[slot] = (short) id;
				x[slot] = (short) px;
				y[slot] = (short) py;
				srcX[slot] = (short) sx;
				srcY[slot] = (short) sy;
				srcWidth[slot] = (short) sw;
				srcHeight[slot] = (short) sh;
				anchors[slot] = anchor;
				flip[slot] = transform;
				depth[slot] = (short) itemDepth;
				type[slot] = 5;
				enqueue();
			}
		}

             /**
              * The anchor argument is replaced by LEFT|BOTTOM, so px, py name the bottom-left
              * corner.
              */
             public static void addSpriteInts(int id, int px, int py, int[] rect, int unusedArg, byte transform, int itemDepth) {
                 int slot = writeIndex;
                 if (isVisible(px, py, rect[2], rect[3], Graphics.LEFT | Graphics.BOTTOM)) {
                         imageId[slot] = (short) id;
                         x[slot] = (short) px;
                         y[slot] = (short) py;
                         srcX[slot] = (short) rect[0];
                         srcY[slot] = (short) rect[1];
                         srcWidth[slot] = (short) rect[2];
                         srcHeight[slot] = (short) rect[3];
                         anchors[slot] = (Graphics.LEFT | Graphics.BOTTOM);
                         // The transform argument is ignored here, so this sprite is never flipped.
                         flip[slot] = 0;
                         depth[slot] = (short) itemDepth;
                         type[slot] = 5;
                         enqueue();
                 }
             }

		   /**
		    * Like addSpriteInts, this forces LEFT|BOTTOM, but it keeps the given transform.
		    */
		   public static void addSpriteShorts(int id, int px, int py, short[] rect, int unusedArg, byte transform, int itemDepth) {
                 int slot = writeIndex;
                 if (isVisible(px, py, rect[2], rect[3], Graphics.LEFT | Graphics.BOTTOM)) {
                         imageId[slot] = (short) id;
                         x[slot] = (short) px;
                         y[slot] = (short) py;
                         srcX[slot] = rect[0];
                         srcY[slot] = rect[1];
                         srcWidth[slot] = rect[2];
                         srcHeight[slot] = rect[3];
                         anchors[slot] = (Graphics.LEFT | Graphics.BOTTOM);
                         flip[slot] = transform;
                         depth[slot] = (short) itemDepth;
                         type[slot] = 5;
                         enqueue();
                 }
             }


		/**
		 * Draws one slot by its type, using coordinates that are already in screen space when
		 * enqueue shifted them.
		 */
		public static void drawItem(Graphics g, int index) {
			int drawY = 0;
			switch (type[index]) {
                     case 3: //line
                     {
				g.setColor(color[index]);
				// width and height hold the end point here, so this draws from (x,y) to that
				// point.
				g.drawLine(x[index], y[index], width[index], height[index]);
				break;
				}
			case 1: //rect
                     {
				drawY = y[index];
				// Any anchor other than TOP|LEFT treats y as the bottom edge; y=50 and h=10 draw
				// from top 40.
				if (anchors[index] != 20) {
					drawY = y[index] - height[index];
				}
				g.setColor(color[index]);
				if (filled[index]) {
					g.fillRect(x[index], drawY, width[index], height[index]);
				} else {
					g.drawRect(x[index], drawY, width[index], height[index]);
				}
				break;
				}
			case 0: //round rect
                     {
				drawY = y[index];
				if (anchors[index] != 20) {
					drawY = y[index] - height[index];
				}
				g.setColor(color[index]);
				if (filled[index]) {
					g.fillRoundRect(x[index], drawY, width[index], height[index], arcWidth[index], arcHeight[index]);
				} else {
					g.drawRoundRect(x[index], drawY, width[index], height[index], arcWidth[index], arcHeight[index]);
				}
				break;
				}
		case 2: //arc
                     {
				drawY = y[index];
				if (anchors[index] != 20) {
					drawY = y[index] - height[index];
				}
				g.setColor(color[index]);
				if (filled[index]) {
					g.fillArc(x[index], drawY, width[index], height[index], arcWidth[index], arcHeight[index]);
				} else {
					g.drawArc(x[index], drawY, width[index], height[index], arcWidth[index], arcHeight[index]);
				}
				break;
				}
			case 4: //text
                     {
				g.setFont(GameCanvas.currentFont);
				g.setColor(color[index]);
				g.drawString(text[index], x[index], y[index], anchors[index]);
				// Clears the string after drawing so the slot does not keep it alive until it is
				// reused.
				text[index] = null;
				break;
				}
                     case 5: //sprite
                     {
                         int imgid = imageId[index];
				int direct = 0;
				// Maps to Sprite transforms: 1 becomes TRANS_MIRROR (2), 2 becomes
				// TRANS_MIRROR_ROT180 (1), 3 becomes TRANS_ROT180; other codes draw untransformed.
				switch (flip[index]) {
				case 0:
				default:
					direct = 0;
					break;
				case 1:
					direct = 2;
					break;
				case 2:
					direct = 1;
					break;
				case 3:
					direct = 3;
					break;
				}

			// ids from 200 up address map tiles: group = id / 200, tile = id % 200
			Image image = (imgid >= 200) ? mapImages[imgid / 200][imgid % 200] : getImage(imgid);
			int regionWidth = srcWidth[index];
			int regionHeight = srcHeight[index];
			// keep the source region inside the image
			if (srcX[index] + regionWidth >= image.getWidth()) {
				regionWidth = image.getWidth() - srcX[index];
			}
			if (srcY[index] + regionHeight >= image.getHeight()) {
				regionHeight = image.getHeight() - srcY[index];
			}
			// drawRegion throws IllegalArgumentException for a region outside the image, so empty
			// regions and negative offsets are skipped instead.
			if (regionWidth > 0 && regionHeight > 0 && srcX[index] >= 0 && srcY[index] >= 0) {
				g.drawRegion(image, srcX[index], srcY[index], regionWidth, regionHeight, direct, x[index], y[index], anchors[index]);
			}
				break;
                     }

			}
		}

		/**
		 * On a miss this reopens /imgPackage.dat, reads entry id and decodes it; the Image stays
		 * cached until it is released.
		 */
		public static Image getImage(int id) {
			Image image;
			if ((image = images[id]) == null) {
                                byte[] data = readImageBytes("/imgPackage.dat", id);
				images[id] = Image.createImage(data, 0, data.length);
				image = images[id];
			}
			return image;
		}


		// in screen state 7, only items overlapping the 128x160 view around the camera are queued
		private static boolean isVisible(int px, int py, int w, int h, int anchor) {
			// Outside state 7 nothing is culled.
			if (GameCanvas.screenState!=7)
				return true;
			switch (anchor) {
			// Centre-anchored items (HCENTER|VCENTER) are kept without any check.
			case 3:
				return true;
			default:
				// Keeps the item when its box overlaps the view, widened by the item's own size.
				// With cameraX 100, px 50 and w 60, the offset is -50 > -60, so it is kept.
				if (px - GameMap.cameraX > -w && px - GameMap.cameraX < w+128
                                        && py - GameMap.cameraY > -h && py - GameMap.cameraY < h+160)
					return true;
				else
					return false;
			}
		}

		/**
		 * The y terms reduce to |y1 - y2| <= 15 and ignore h1 and h2; y1=100 and y2=112 count as a
		 * hit.
		 */
		public static boolean hitsBox(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
			return x1 <= x2+w2 && x2 <= x1+w1 && y1-15 <= y2-15+15 && y2-15 <= y1-15+15;
		}


		public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
			// Edges are inclusive, so boxes that only touch count; x1=0, w1=10 and x2=10 return
			// true.
			return x1 <= x2+w2 && x2 <= x1+w1 && y1 <= y2+h2 && y2 <= y1+h1;
		}


		public static void releaseImage(int id) {
			// The next getImage for this id reads it from the package again.
			images[id] = null;
		}

		public static void clearImages() {
                     // Drops every cached image at once; later sprites reload them on demand.
                     images = new Image[62];
		}

		// shifts the new item into camera space in screen state 7 and logs its slot
		private static void enqueue() {
			// Only state 7 moves the start point into camera space; in other states the caller's
			// coordinates are used as screen coordinates.
			switch (GameCanvas.screenState) {
			case 7:
				x[writeIndex] = (short) (x[writeIndex] - GameMap.cameraX);
				y[writeIndex] = (short) (y[writeIndex] - GameMap.cameraY);

			}
			try {
				// If drawCount passes 299 the store throws after drawCount++ has run, so
				// writeIndex is not advanced and the next add reuses this slot.
				drawLog[drawCount++] = writeIndex;
				writeIndex++;
				if (writeIndex == 300) {
					writeIndex = 0;
				}
			} catch(Exception e) {
				System.out.println("max draw error  " + drawCount);
			}
		}

		// loads the named images from the map package into mapImages[1]
		public static void loadMapImages(String[] names, int unusedArg) {
			// Expects a short marker 'A', a short count, that many names each with a one-byte
			// length, then a start/end pair of unsigned shorts per entry, then the image data.
			DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/imgMapPackage.dat"));
			String[] packageNames = null;
			short number = 0;
			try {
				if ((char) readShort(in) != 'A') {
					System.out.println("map file format error");
					return;
				}
				number = readShort(in);
				packageNames = new String[number];
				for (int i = 0; i < packageNames.length; i++) {
					// A one-byte length limits each name to 255 bytes.
					int length = in.read();
					byte[] buf = new byte[length];
					in.readFully(buf);
					packageNames[i] = new String(buf, "UTF-8");
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Replaces any tiles loaded before; slot i belongs to names[i], matching tile ids 200
			// + i.
			mapImages[1] = new Image[names.length];
			int[] sortedIds = new int[names.length];
			int[] packageIds = new int[names.length];
			// A name that matches no package entry keeps id 0, so that slot receives package entry
			// 0.
			for (int i = 0; i < names.length; i++) {
				for (int j = 0; j < packageNames.length; j++) {
					if (names[i].equals(packageNames[j])) {
						packageIds[i] = j;
						sortedIds[i] = j;
					}
				}
			}
			// sort so the stream can be read forward only
			for (int i = 0; i < sortedIds.length; i++) {
				for (int j = i + 1; j < sortedIds.length; j++) {
					if (sortedIds[i] > sortedIds[j]) {
						int swap = sortedIds[i];
						sortedIds[i] = sortedIds[j];
						sortedIds[j] = swap;
					}
				}
			}
			try {
				// Holds two values per entry: its start and end offset.
				int[] mapOffset = new int[number << 1];
				for (int i = 0; i < mapOffset.length; i++) {
					mapOffset[i] = unsignedShort(readShort(in));
				}
				int pos = 0;
				for (int i = 0; i < sortedIds.length; i++) {
					// an entry asked for by several slots is read once
					if (i > 0 && sortedIds[i] == sortedIds[i - 1]) {
						continue;
					}
					// Offsets count from the end of the offset table, because pos starts at 0
					// right after it is read.
					int start = mapOffset[sortedIds[i] << 1];
					int len = mapOffset[(sortedIds[i] << 1) + 1] - start;
					// skip is the gap between the last byte read and this entry's start; the
					// sorted order keeps it from going negative.
					int skip = start - pos;
					byte[] buf = new byte[len];
					in.skipBytes(skip);
					in.readFully(buf);
					Image image = Image.createImage(buf, 0, buf.length);
					for (int j = 0; j < packageIds.length; j++) {
						if (packageIds[j] == sortedIds[i]) {
							// Each loaded entry is stored in every request slot with that
							// package id.
							mapImages[1][j] = image;
						}
					}
					// Records where the stream now stands, the end of this entry, for the next
					// skip.
					pos = len + start;
				}
				in.close();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Reads two bytes big-endian; 0x01 then 0x2C gives 300.
		 */
		private static short readShort(InputStream is) throws IOException {
			int ch1 = is.read();
			int ch2 = is.read();
			return (short) ((ch1 << 8) |  ch2);
		}

		/**
		 * Turns offsets above 32767 back into their unsigned value; -1 becomes 65535.
		 */
		private static int unsignedShort(short s) {
			int result = s;
			if(s < 0) {
				result += 65536;
			}
			return result;
		}


        /**
         * Expects a short marker 'B', a short count, and a start/end pair per entry, then the
         * data; it returns the bytes of entry id, or null on a bad marker or an exception.
         */
        private static byte[] readImageBytes(final String packageName, final int id) {
            DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(packageName));
            int fileHeader = 0;
            byte[] temp = null;
            try {
                fileHeader = readShort(is);
                if (fileHeader != 'B') {
                   System.out.println("map file format error");
                   return null;
                }
                int len = readShort(is);

                short[] offsets = new short[len << 1];
                for (int i = 0; i < len; i++) {
                   offsets[i << 1] = readShort(is);
                   // Keeps the length (end minus start) in the second short of each pair instead
                   // of the end.
                   offsets[(i << 1) + 1] = (short)(readShort(is) - offsets[i << 1]);
                }

                int offset = unsignedShort(offsets[id << 1]);
                int count = unsignedShort(offsets[(id << 1) + 1]);
                temp = new byte[count];
                // Like the map package, the offset is counted from the end of the offset table.
                is.skipBytes(offset);
                is.readFully(temp);
                is.close();
                return temp;
            } catch(Exception e) {
                e.printStackTrace();
                System.out.println("excepiton get image ..............");
                return null;
            }
        }
}
