/*
 * Loads a tile grid and a list of named, keyed objects from a binary resource, keeps a 128x160
 * pixel camera inside the map, and each frame queues draw calls for visible tiles, level sprites,
 * highlight markers, arrows and animated body parts. Most per-level state is static and shared
 * with other classes through SpriteData, GameEngine and Enemy. initLevel must run before drawMap,
 * findEntry, triggerSlot and selectedItemFits, since it builds eventTable, placeCounts, slotFlags,
 * flags and timers. loadMap must run before updateCamera and drawMap, which rely on the tile size
 * and map dimensions it reads. Tiles are stored column by column, so a tile's index is column *
 * rows + row.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Tile-based game map renderer and event controller.
 * <p>
 * Loads binary map data from mapData/<code>level.dat</code>, follows the camera,
 * draws all map objects and their orientations on top of the current scene.
 * Also maintains per-level event slots and item triggers.
 */
public final class GameMap {

    // width/height of a single tile
    private static byte tileWidth;
    /**
     * Static, so the most recent loadMap call sets the tile size for every instance; drawMap
     * divides by both values, so they must be read before the first draw.
     */
    private static byte tileHeight;
    // {columns, rows}
    private int[] mapDimensions;
    // names and keys of the map objects
    private short[] objectKeys;
    /**
     * Filled by loadMap with one entry per map object, index-aligned with objectKeys.
     */
    String[] objectNames;
    // cell indices (tile map)
    private byte[] tiles;
    // total map pixel size (w*h)
    int pixelWidth;
    /**
     * Map size in pixels, derived in loadMap; for example 40 columns of 16-pixel tiles give
     * pixelWidth 640. updateCamera uses both values to clamp the camera.
     */
    int pixelHeight;
    // Current level, the pranks it asks for and the pranks done
    public static int level;
    /**
     * initLevel sets pranksNeeded from GameEngine.requiredCounts for the level and resets
     * pranksDone to 0.
     */
    static byte pranksNeeded;
    static byte pranksDone;
    // Parent engine for callbacks
    private GameEngine game;
    // Camera scroll offsets (pixels)
    private int offsetX = 65;
    /**
     * The camera's top-left corner sits this far left of and above the followed target, so the
     * target appears 65 pixels from the left edge and 100 from the top unless clamping moves the
     * view.
     */
    private int offsetY = 100;
    /**
     * Top-left corner of the visible area in map pixels, written only by updateCamera and read by
     * drawMap to choose the first visible tile.
     */
    static int cameraX;
    static int cameraY;

    // counters in groups of three, reseeded at random when the third one reaches 50
    private byte[] timers;

    // simple state flags for scripted events
    static byte[] flags;

    // item names
    static String[] itemNames;

    /**
     * Slot rectangles; column 4 and column 1 give the marker position.
     */
    static short[][] slotTable = {
            {30, 70, 70, 35, 53, 0}, {152, 69, 33, 38, 164, 0}, {430, 64, 26, 34, 440, 2},
            {475, 220, 50, 22, 497, 4}, {497, 176, 16, 30, 507, 5}, {332, 62, 32, 29, 351, 2},
            {485, 102, 60, 21, 505, 6}, {474, 225, 67, 13, 510, 5}, {190, 79, 17, 25, 196, 0},
            {460, 180, 30, 37, 475, 5}
    };
    /**
     * One entry per slotTable row; initLevel sets 1 for each slot named by an event row,
     * triggerSlot lowers it, and drawMap draws a marker while the value is at least 1.
     */
    static byte[] slotFlags;
    /**
     * Item rectangles; column 4 and column 1 give the marker position.
     */
    static short[][] placeTable = {
            {58, 180, 48, 40, 85, 3}, {438, 98, 44, 13, 461, 2}, {430, 190, 26, 30, 440, 5}, {474, 200, 63, 10, 505, 5}, {370, 55, 60, 82, 406, 2}, {240, 237, 35, 19, 254, 4}, {460, 92, 60, 21, 485, 6}, {0, 180, 44, 29, 20, 3}, {175, 182, 26, 34, 185, 3}, {340, 201, 40, 20, 355, 4}, {123, 73, 28, 28, 138, 0}, {451, 160, 26, 46, 465, 5}, {50, 70, 50, 35, 73, 0}, {244, 239, 40, 17, 272, 4}, {25, 182, 51, 34, 51, 3}, {493, 184, 42, 33, 513, 5}, {113, 60, 36, 48, 130, 0}
    };
    /**
     * One entry per placeTable row, indexed by the item index from column 2 of the event rows;
     * drawMap draws a marker for each entry that is at least 1.
     */
    static byte[] placeCounts;
    /**
     * Rows of the current level taken from the table in initLevel; triggerSlot writes column 4,
     * and selectedItemFits reads column 6, which only the seven-element rows have.
     */
    static byte[][] eventTable;
    // frame of the arm animation
    private static int armFrame = 0;

    /**
     * Keeps the engine for enemy, inventory and item callbacks, and allocates mapDimensions here
     * so that loadMap can fill it.
     */
    public GameMap(GameEngine gameEngine) {
        byte[][] columnRects = {{0, 0, 28, 79}, {28, 0, 32, 79}, {60, 0, 42, 79}};
        byte[][] pairRects = {{0, 0, 40, 59}, {40, 7, 27, 49}};
        byte[][] tallPairRects = {{0, 0, 44, 65}, {44, 0, 15, 49}};

        mapDimensions = new int[2];

        this.game = gameEngine;
    }

    /**
     * Initializes per-level arrays and scripted states
     */
    public final void initLevel() {
        // Each entry is read by drawMap as {x, y, element id, depth}.
        SpriteData.entries = SpriteData.getLevelRects(level);

        // Item names
        // The name is indexed by the item index in column 2 of the item rows, so the order of this
        // list must stay in step with those rows.
        itemNames = new String[]{
                "пукалка", "клей", "бомба",
                "видел на диване", "ключ", "ведро",
                "ведро", "жуки", "краб",
                "ёж", "перец", "соус",
                "весло", "хлопушка", "краб",
                "водоросли", "грязь", "кирпич", "рак ", "бомба",
        };

        // per level: {object id, 0, item index, slot index, used flag, ...}
        byte[][][] items = {
                //уровень 0
                {
                        {14, 0, 5, 2, 0, -1},
                        {7, 0, 3, 1, 0, 0},
                        {1, 0, 0, 0, 0, -1},
                        {10, 0, 4, 0, 0, 1},
                },

                //уровень 1
                {
                        {5, 0, 11, 4, 0, -1},
                        {12, 0, 6, 1, 0, -1},
                        {3, 0, 0, 1, 0, -1},
                        {9, 0, 9, 3, 0, -1},
                        {13, 0, -1, 5, 0, -1},
                        {13, 0, 10, -1, 0, -1, 0},
                        {13, 0, 8, -1, 0, -1, 0},
                },

                //уровень 2
                {
                        {1, 0, 0, 0, 0, -1},
                        {7, 0, 3, 1, 0, 0},
                        {2, 0, 7, 8, 0, -1},
                        {16, 0, 12, 6, 0, -1},
                        {15, 0, 13, 7, 0, -1},
                },

                //уровень 3
                {
                        {9, 0, 9, 3, 0, -1},
                        {3, 0, 1, 1, 0, -1},
                        {19, 0, 14, 1, 0, -1},
                        {17, 0, 15, 0, 0, 7, 0},
                        {11, 0, 12, 0, 0, -1},
                        {13, 0, -1, 5, 0, -1},
                        {13, 0, 10, -1, 0, -1, 0},
                        {13, 0, 8, -1, 0, -1, 0},
                },

                //уровень 4
                {
                        {12, 0, 6, 1, 0, -1},
                        {0, 0, 0, 0, 0, -1},
                        {2, 0, 7, 8, 0, -1},
                        {16, 0, 12, 6, 0, -1},
                        {4, 0, 4, 1, 0, -1},
                        {15, 0, 13, 7, 0, -1},
                        {13, 0, -1, 5, 0, -1},
                        {13, 0, 10, -1, 0, -1, 0},
                },

                //уровень 5
                {
                        {14, 0, 5, 2, 0, -1},
                        {9, 0, 9, 3, 0, -1},
                        {17, 0, 15, 0, 0, 7, 0},
                        {0, 0, 0, 0, 0, -1},
                        {18, 0, 12, 0, 0, -1},
                        {2, 0, 7, 8, 0, -1},
                        {3, 0, 1, 1, 0, -1},
                        {5, 0, 16, 9, 0, -1},
                        {13, 0, -1, 5, 0, -1},
                        {13, 0, 8, -1, 0, -1, 0},
                },

                //уровень 6
                {
                        {7, 0, 3, 1, 0, 0},
                }

        };

        // The rows are used directly, not copied, so triggerSlot's writes land in them; because
        // the whole table is rebuilt on every call, each initLevel starts with every used flag at
        // 0. The level must lie in 0..6 or this index throws.
        eventTable = items[level];
        // New zero-filled arrays, so markers left over from the previous level disappear.
        placeCounts = new byte[placeTable.length];
        slotFlags = new byte[slotTable.length];

        // A slot or item index of -1 means none. Duplicate item indices add up, so two rows with
        // item 12 give placeCounts[12] == 2 markers to clear.
        for (int i = 0; i < eventTable.length; i++) {
            byte value;
            // Level 0 as an example: its rows give placeCounts[5], [3], [0] and [4] each 1, and
            // slotFlags[2], [1] and [0] each 1.
            if ((value = eventTable[i][2]) >= 0) {
                placeCounts[value]++; // сколько крапинки подсветить
            }
            if ((value = eventTable[i][3]) >= 0) {
                // Assigned rather than incremented, so two rows naming the same slot still give 1;
                // in level 0 the last two rows both use slot 0, and a single triggerSlot call
                // clears it.
                slotFlags[value] = 1; // какой слот подсветить
            }
        }

        // The value of requiredCounts must fit in a byte, since pranksNeeded is a byte.
        pranksNeeded = GameEngine.requiredCounts[level];
        pranksDone = 0;
        // Only levels 1, 3 and 5 change this name; every other level keeps the value from the list
        // above.
        if (level == 1) {
            itemNames[3] = "видел на диване";
        } else if (level == 3 || level == 5) {
            itemNames[3] = "видел в бассейне";
        }
        if (level == 5) {
            itemNames[5] = itemNames[6] = "ведро";
        } else if (level == 1) {
            itemNames[6] = "ведро";
        }

        // Twenty zeroed script flags; drawMap reads indices 0 and 2 through 10 to pick frames and
        // to hide or show objects.
        flags = new byte[20];
        // Levels 2 and 4 set where drawMap draws the legs.
        if (level == 2 || level == 4) {
            // Other levels leave legX and legY untouched, which does not matter because drawMap
            // draws the legs only on levels 2 and 4.
            SpriteData.legY = 237;
            SpriteData.legX = 255;
        }

        // Four groups of three counters, handled as groups at the end of drawMap.
        timers = new byte[12];

        for (int i = 0; i < timers.length; i++) {
            // nextInt() / 1000 % 20 lies in -19..19, so the absolute value seeds each counter with
            // 0..19.
            timers[i] = (byte) Math.abs(GameEngine.random.nextInt() / 1000 % 20);
        }
    }

    /**
     * Loads the binary map: size, tile indices, object names and keys.
     *
     * @param levelObjectName base name of mapData/<levelObjectName>.dat
     */
    public final void loadMap(String levelObjectName) {
        // Cleared first so that a failed read leaves these arrays null rather than holding the
        // previous map's data.
        tiles = null;
        objectKeys = null;
        // Layout: column count and row count as one byte each, tile width and tile height as one
        // byte each, then columns * rows tile bytes, a short object count, and for each object a
        // length byte, that many name bytes and a short key. DataInputStream reads the shorts
        // big-endian.
        DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream("/mapData/" + levelObjectName + ".dat"));
        try {
            // Read as unsigned so a map can span up to 255 columns or rows; a stored byte of -56
            // becomes 200.
            mapDimensions[0] = toUnsigned(dataStream.readByte()); // columns
            mapDimensions[1] = toUnsigned(dataStream.readByte()); // rows
            tileWidth = dataStream.readByte();
            tileHeight = dataStream.readByte();
            pixelWidth = mapDimensions[0] * tileWidth;
            pixelHeight = mapDimensions[1] * tileHeight;
            tiles = new byte[mapDimensions[0] * mapDimensions[1]];
            // readFully throws EOFException, an IOException, if the resource ends early; the catch
            // below then leaves the remaining fields unset.
            dataStream.readFully(tiles); //запись значений блоков в массив
            short count = dataStream.readShort();//количество объектов карты
            objectNames = new String[count];
            objectKeys = new short[count];

            for (int n = 0; n < count; n++) {
                // The length byte is signed, so names of 0..127 bytes read normally; new
                // String(byte[]) decodes with the platform default charset.
                byte[] name = new byte[dataStream.readByte()];
                dataStream.readFully(name);// имя объекта (String)
                objectNames[n] = new String(name);
                objectKeys[n] = dataStream.readShort();// ключ объекта
            }

        } catch (IOException ex) {
            // The error is only printed, and loading stops with whatever arrays were filled up to
            // that point.
            ex.printStackTrace();
        } finally {
            try {
                // Runs whether or not reading succeeded; a failure while closing is ignored.
                dataStream.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * @param targetX  target x (pixels)
     * @param targetY  target y (pixels)
     */
    public final void updateCamera(int targetX, int targetY) {
        // Each axis is target minus offset, raised to at least 0, then lowered to the map size
        // minus the view size (128 wide, 160 high). With targetX 500 on a 640-pixel map: 500 - 65
        // = 435, max(435, 0) = 435, min(435, 512) = 435; with targetX 30: -35 becomes 0.
        cameraX = (short) Math.max(cameraX = (short) (targetX - this.offsetX), 0);
        cameraX = (short) Math.min(cameraX, pixelWidth - 128);
        cameraY = (short) Math.max(cameraY = (short) (targetY - this.offsetY), 0);
        cameraY = (short) Math.min(cameraY, pixelHeight - 160);
    }

    /**
     * Adds 256 to negative bytes, so -1 becomes 255 and -56 becomes 200, while 0..127 stay as they
     * are.
     */
    private static int toUnsigned(byte value) {
        // Convert byte to unsigned (0..255)
        return (value < 0) ? (value + 256) : value;
    }

    /**
     * Renders tiles, static objects and scripted objects with alerts/rotation.
     */
    public final void drawMap() {
        // index of the first visible tile
        int startIndex = (cameraX / tileWidth) * mapDimensions[1] + cameraY / tileHeight;

        // count of visible tiles to draw horizontally
        int tileCountX = (128 / tileWidth) + 2;
        // count of visible tiles to draw vertically
        int tileCountY = ((160 / tileHeight) + 2);

        // Because the grid is column-major, the first visible tile is the camera's column times
        // rows plus the camera's row. With 16x16 tiles, 20 rows and a camera at (40, 50): column 2
        // and row 3 give index 43, and the loops cover 128/16 + 2 = 10 columns by 160/16 + 2 = 12
        // rows, the extra two covering partly visible tiles at both edges.
        for (int column = 0; column < tileCountX; column++) {

            // Each visible column starts one full column of tiles (mapDimensions[1] entries) after
            // the previous one.
            int rowStart = startIndex + column * mapDimensions[1];

            for (int index = rowStart; index < rowStart + tileCountY; index++) {

                // Only the array ends are checked, so an index running past the last row continues
                // into the top of the next column; its drawn position is worked out from the index
                // itself, so such a tile lands at its true place on the map.
                if (index < tiles.length && index >= 0) {
                    // A tile byte of 0x83 gives image 3 + 200 = 203 and orientation (0x83 >> 6) &
                    // 3 = 2.
                    if (tiles[index] != -1) { //Drawing map if tile not equal -1
                        // low 6 bits pick the tile image, the top 2 bits its orientation
                        DrawQueue.addSpriteRegion((tiles[index] & 63) + 200,
                                (index / mapDimensions[1]) * tileWidth,
                                (index % mapDimensions[1]) * tileHeight,
                                0, 0, tileWidth, tileHeight, 0x14, (byte) ((((tiles[index] & 255) >> 6)) & 3), 20);
                        // draw one piece
                    }
                }
            }
        }

        // Entries with negative ids are composite effects built from several draw calls; the
        // others are image ids drawn at their own position and depth.
        for (int index = 0; index < SpriteData.entries.length; index++) {
            short currentElementId = SpriteData.entries[index][2];
            int depth = SpriteData.entries[index][3];
            short spawnPosX = SpriteData.entries[index][0];
            short spawnPosY = SpriteData.entries[index][1];
            boolean skipBaseDraw = false;

            switch (currentElementId) {
                case -8:
                    for (int i = 0; i < 3; i++) {
                        // Three copies 10 pixels apart, each rising by (y / 20 % 3) more than the
                        // last; at y = 100 that is 5 % 3 = 2, so the copies sit at y offsets 0, -2
                        // and -4.
                        DrawQueue.addSpriteRegion(38, spawnPosX + 10 * i, spawnPosY - (spawnPosY / 20 % 3) * i, 0, 60, 20, 20, 0x24, (byte) 0, depth);
                    }
                    break;
                case -7:
                    // The grey shape is queued only while flags[10] is nonzero.
                    if (flags[10] != 0) {
                        DrawQueue.addShape((byte) 0, spawnPosX, spawnPosY - 12, 24, 12, 0x12, 10, false, 20, 0x636363, 100);
                    }
                    break;
                case -6:
                    // One sprite for each pivot point, offset from the entry position and 15
                    // pixels higher, queued from the last point to the first.
                    for (int i = SpriteData.pivotPoints.length - 1; i >= 0; i--) {
                        DrawQueue.addSpriteRegion(38, spawnPosX + SpriteData.pivotPoints[i][0], spawnPosY - 15 + SpriteData.pivotPoints[i][1], 0x3C, 0x28, 0x14, 0x14, 0x24, (byte) 0, depth);
                    }
                    break;
                case -5:
                    for (int i = 0; i < SpriteData.anchorPoints.length; i++) {
                        DrawQueue.addSpriteById(0x3C, spawnPosX + SpriteData.anchorPoints[i][0], spawnPosY - 15 + SpriteData.anchorPoints[i][1], 0x24, (byte) 0, depth);
                    }
                    break;
                case 54:
                    // During enemy state 14 this object is not drawn at all while moveIndex is in
                    // 9..48; while an alert is active it is lifted one level above the enemy's
                    // depth.
                    if (game.enemy.state == 14) {
                        if (game.enemy.moveIndex >= 9 && game.enemy.moveIndex <= 48) {
                            break;
                        }
                        if (Enemy.alertIndex >= 0) {
                            depth = SpriteData.enemyDepth + 1;
                        }
                    }
                    // fall through
                case 5:
                case 45:
                case 47:
                case 59:
                    // A null srcRect means nothing is drawn: this happens for element 5 when
                    // flags[8] is 2 or more, and for element 59 when its stage is 2.
                    int[] srcRect = null;
                    switch (currentElementId) {
                        case 5:
                            byte variant = flags[8];
                            int[][] variants = {{0, 0, 0, 0}, {0, 0, 18, 13}};
                            if (variant < variants.length) {
                                srcRect = variants[variant];
                            }
                            break;
                        case 45:
                            srcRect = new int[]{
                                    12,
                                    0,
                                    21,
                                    35
                            };
                            break;
                        case 47:
                            if (flags[3] == 1) {
                                srcRect = new int[]{
                                        0,
                                        0,
                                        30,
                                        32
                                };
                            } else {
                                srcRect = new int[]{
                                        0,
                                        32,
                                        30,
                                        20
                                };
                            }
                            break;
                        case 54:
                            // flags[0] selects a 12x12 frame along the strip; flags[0] = 2 takes
                            // the frame at x 24.
                            srcRect = new int[]{
                                    flags[0] * 12,
                                    0,
                                    12,
                                    12
                            };

                            break;
                        case 59:
                            byte stage = flags[2];
                            if (stage != 2) {
                                srcRect = new int[]{
                                        0,
                                        6,
                                        17,
                                        22
                                };
                                // In stage 1, an extra 12x6 strip is drawn 15 pixels above the
                                // object at a fixed depth of 35.
                                if (stage == 1) {
                                    DrawQueue.addSpriteRegion(currentElementId, SpriteData.entries[index][0] + 2, SpriteData.entries[index][1] - 15, 2, 0, 12, 6, 0x24, (byte) 0, 35);
                                }
                            }

                            break;
                    }
                    if (srcRect != null) {
                        DrawQueue.addSpriteInts(currentElementId, SpriteData.entries[index][0],
                                SpriteData.entries[index][1], srcRect, 0x24, (byte) 0, depth);
                    }
                    break;
                default:
                    switch (currentElementId) {
                        case 3:
                            // In enemy state 14 the object is hidden while animTimer is in 9..15;
                            // otherwise an active alert lifts it above the enemy.
                            if (game.enemy.state == 14) {
                                if (game.enemy.animTimer >= 9 && game.enemy.animTimer <= 15) {
                                    skipBaseDraw = true;
                                } else if (Enemy.alertIndex >= 0) {
                                    depth = SpriteData.enemyDepth + 1;
                                }
                            }
                            break;
                        case 6:
                            if (flags[9] == 1) {
                                skipBaseDraw = true;
                            }
                            break;
                        case 9: {
                            // Since the other two arguments are -1, only column 0 is matched; once
                            // triggerSlot has set the used flag on object 10's row, element 9
                            // stops being drawn. Element 10 depends on object 11 in the same way.
                            int v = findEntry(10, -1, -1);
                            if (v != -1 && eventTable[v][4] != 0) {
                                skipBaseDraw = true;
                            }
                        }
                        break;
                        case 10: {
                            int v = findEntry(11, -1, -1);
                            if (v != -1 && eventTable[v][4] != 0) {
                                skipBaseDraw = true;
                            }
                        }
                        break;
                        case 23:
                            // Elements 23 and 60 appear only once their flag is set, while
                            // elements 6 and 39 vanish when their flag equals 1.
                            if (flags[7] == 0) {
                                skipBaseDraw = true;
                            }
                            break;
                        case 39:
                            if (flags[4] == 1) {
                                skipBaseDraw = true;
                            }
                            break;
                        case 60:
                            if (flags[5] == 0) {
                                skipBaseDraw = true;
                            }
                            break;
                    }
                    if (!skipBaseDraw) {
                        // Main draw call for element
                        DrawQueue.addSpriteById(currentElementId, spawnPosX, spawnPosY, 0x24, (byte) 0, depth);
                    }
                    break;
            }

            // some objects get a second copy beside them, drawn with transform 1
            int rightOffset = 0;

            // Some elements get a second copy with transform 1, placed one image width to the
            // right; element 21's copy goes 8 pixels left instead, and element 3 gets one only if
            // its base image was drawn.
            switch (currentElementId) {
                case 3:
                    if (!skipBaseDraw) {
                        rightOffset = DrawQueue.getImage(currentElementId).getWidth();
                        DrawQueue.addSpriteById(currentElementId, SpriteData.entries[index][0] + rightOffset, SpriteData.entries[index][1], 0x24, (byte) 1, depth);
                    }
                    break;
                case 4:
                case 53:
                case 58:
                    rightOffset = DrawQueue.getImage(currentElementId).getWidth();
                    DrawQueue.addSpriteById(currentElementId, SpriteData.entries[index][0] + rightOffset, SpriteData.entries[index][1], 0x24, (byte) 1, depth);
                    break;
                case 21:
                    DrawQueue.addSpriteById(currentElementId, SpriteData.entries[index][0] - 8, SpriteData.entries[index][1], 0x24, (byte) 1, depth);
                    break;
            }
        }

        // While Enemy.hidden is set, the markers and arrows are left out.
        if (!Enemy.hidden) {
            for (int i = 0; i < slotFlags.length; i++) {
                if (slotFlags[i] >= 1) {
                    // A marker's x comes from column 4 and its y from column 1 of the table row;
                    // slot 6 is nudged 6 left and 20 up.
                    int markerX = slotTable[i][4];
                    int markerY = slotTable[i][1];
                    if (i == 6) {
                        markerX -= 6;
                        markerY -= 20;
                    }
                    // frameCounter / 4 % 2 alternates between 0 and 1 every four frames, so slot
                    // markers bob downward by one pixel while item markers, which subtract it, bob
                    // upward.
                    DrawQueue.addSpriteRegion(0, markerX, markerY + GameEngine.frameCounter / 4 % 2, 0, 0, 13, 15, 33, (byte) 0, 50);
                }
            }

            for (int i = 0; i < placeCounts.length; i++) {
                if (placeCounts[i] >= 1) {
                    int markerX = placeTable[i][4];
                    int markerY = placeTable[i][1];
                    if (i == 6) {
                        markerX += 20;
                        markerY -= 31;
                    }
                    // Item markers use the 13x15 frame at source x 13, next to the slot marker
                    // frame at x 0; item 6 is moved 20 right and 31 up.
                    DrawQueue.addSpriteRegion(0, markerX, markerY - GameEngine.frameCounter / 4 % 2, 0x0D, 0, 13, 15, 33, (byte) 0, 50);
                }
            }

            // (frameCounter / 3 % 2) << 2 is either 0 or 4, so this arrow swaps between x 395 and
            // 399 every three frames.
            DrawQueue.addSpriteShorts(1, 395 + (GameEngine.frameCounter / 3 % 2 << 2), 228, SpriteData.arrowRects[1], 6, (byte) 0, 30);

            if (level == 1 || level == 2 || level == 4) {
                // The second arrow stays at x 454 and moves between y 116 and 113.
                DrawQueue.addSpriteShorts(1, 178 + 276, 116 - GameEngine.frameCounter / 3 % 2 * 3,
                        SpriteData.arrowRects[3], 6, (byte) 0, 30);
            }
        }

        // flags starts at 0, so the legs are drawn by default on these levels, and a negative
        // flags[6] hides them.
        if ((level == 2 || level == 4) && flags[6] >= 0) {
            SpriteData.drawLegParts(SpriteData.legX, SpriteData.legY, flags[6], false);
        }
        // The head is always drawn at (371, 95), on every level.
        SpriteData.drawHeadParts(371, 95, 0, false);

        if (level == 1 || level == 2 || level == 4) {
            Enemy enemy = game.enemy;
            // The scripted arm runs only while the enemy is in an encounter in state 11 with
            // moveIndex at least 41; step counts frames from that point.
            if (enemy.inEncounter && enemy.state == 11 && enemy.moveIndex >= 41) {

                int step = enemy.moveIndex - 41;
                byte[] sequence = null;
                switch (enemy.place) {
                    case 6:
                        // The place 6 sequence has 14 entries and the frames table covers steps
                        // 3..11. A larger step throws.
                        if (step == 1) {
                            // For place 6, flags[2] drives element 59: step 1 sets stage 0, and
                            // from step 3 on odd steps give 2 (hidden) and even steps give 0
                            // (shown), so the object flickers; step 2 leaves the value alone.
                            flags[2] = 0;

                        } else if (step > 2) {
                            flags[2] = (byte) ((step % 2 == 0 ? 0 : 2));
                        }

                        sequence = new byte[]{
                                2,
                                3,
                                4,
                                5,
                                6,
                                5,
                                6,
                                5,
                                6,
                                5,
                                6,
                                4,
                                0,
                                0
                        };

                        if (step >= 3) {
                            byte[] frames = {
                                    0,
                                    1,
                                    2,
                                    1,
                                    2,
                                    1,
                                    2,
                                    1,
                                    3
                            };
                            // Steps 3..11 map to frames[0..8]; step 3 gives stream frame 0 and
                            // step 11 gives frame 3, drawn at (446, 89) just above the enemy's
                            // depth.
                            byte frame = frames[step - 3];
                            int frameY = 89;
                            DrawQueue.addSpriteBytes(17, 446,
                                    frameY, SpriteData.streamRects[frame],
                                    0x24, (byte) 0, SpriteData.enemyDepth + 1);
                        }
                        break;
                    case 12:
                        // For place 12, whenever the step's arm frame is 2 or less, flags[4] takes
                        // step % 2, which toggles element 39: step 0 (frame 2) gives 0, so it is
                        // shown, and step 15 (frame 2) gives 1, so it is hidden.
                        if ((sequence = new byte[]{
                                2,
                                4,
                                8,
                                8,
                                7,
                                7,
                                8,
                                8,
                                7,
                                7,
                                8,
                                8,
                                7,
                                0,
                                0,
                                2,
                                2,
                                2,
                                0,
                                0,
                                0,
                                2,
                                2,
                                2,
                                0,
                                0,
                                0,
                                2,
                                2,
                                2
                        })[step] <= 2) {
                            flags[4] = (byte) (step % 2);
                        }
                        break;
                    default:
                        break;
                }
                // For a place other than 6 or 12, sequence is still null here, and this line
                // throws.
                armFrame = sequence[step];
            } else {
                // Outside the scripted sequence, the arm cycles through frames 0, 1 and 2,
                // changing every three frames.
                armFrame = GameEngine.frameCounter / 3 % 3;
            }
            // armOffsets holds an x,y pair for each frame. Frames 7 and up are drawn 5 pixels
            // lower.
            SpriteData.drawArmParts(546 - SpriteData.armOffsets[armFrame * 2],
                    41 + SpriteData.armOffsets[armFrame * 2 + 1] + (armFrame >= 7 ? 5 : 0),
                    armFrame, false);
        }

        for (int group = 0; group < 4; group++) {

            // The post-increment means the check sees the value before this frame's increment;
            // once a group's third counter reaches 50, all three counters in that group are
            // reseeded to 0..19, so the byte never overflows.
            byte indicatorTimerVal = timers[(group * 3) + 2]++;
            if (indicatorTimerVal >= 50) {
                for (int b = 0; b < 3; b++) {
                    timers[(group * 3) + b] = (byte) Math.abs(GameEngine.random.nextInt() / 1000 % 20);
                }
            }
        }
    }

    /**
     * Searches the level event table for the first entry matching any
     * of the given values that is not -1.
     *
     * @param objectId  event id, if != -1
     * @param itemIndex item index, if != -1
     * @param slotIndex slot index, if != -1
     * @return index of the entry, or -1
     */

    public static int findEntry(int objectId, int itemIndex, int slotIndex) {
        // Each argument of -1 switches off its test, and a row matches if any enabled column
        // equals its value, with the first matching row winning. On level 2, findEntry(-1, 12, -1)
        // returns 3, the row whose item index is 12.
        int result = -1;

        for (int i = 0; i < eventTable.length; i++) {
            if ((objectId != -1 && eventTable[i][0] == objectId) || // match id
                    (itemIndex != -1 && eventTable[i][2] == itemIndex) ||  // match item index
                    (slotIndex != -1 && eventTable[i][3] == slotIndex)) { // match slot index

                result = i;

                break;
            }
        }

        return result;
    }

    /**
     * Processes a slot activation (decrements glow counters, applies first time).
     *
     * @return true if any associated event was applied
     */
    public final boolean triggerSlot(byte slot) {
        boolean applied = false;
        // Works only while the slot is highlighted. Every row naming the slot is handed to
        // game.addItem and marked used, not just the first. On level 0, slot 0 hands over two rows
        // and its flag drops from 1 to 0, so a second call returns false.
        if (slotFlags[slot] >= 1) {
            slotFlags[slot]--;

            for (int i = 0; i < eventTable.length; i++) {
                if (eventTable[i][3] == slot) {
                    applied = true;
                    game.addItem(eventTable[i]);
                    // Only a 0 becomes 1; any other nonzero value in column 4 is kept.
                    if (eventTable[i][4] == 0) {
                        eventTable[i][4] = 1;
                    }
                }
            }
        }
        return applied;
    }

    /**
     * Checks whether the selected inventory item fits the given item index.
     */
    public final boolean selectedItemFits(byte itemIndex) {
        // An empty inventory never fits. Inventory entries are byte[] rows whose column 0 is the
        // object id and column 2 the item index.
        if (game.inventory.size() > 0) {
            byte[] selected = (byte[]) game.inventory.elementAt(game.selectedIndex);
            int row;
            // Object 13 matches items 10 or 8, and object 17 matches item 15, only when the target
            // item's row has 2 in column 6; when that test fails, false is returned without
            // falling back to the plain item-index comparison.
            if (selected[0] == 13 && ((itemIndex == 10) || (itemIndex == 8))) {
                row = findEntry(-1, itemIndex, -1);
                if (eventTable[row][6] == 2) {
                    return true;
                }
            } else if (selected[0] == 17 && itemIndex == 15) {
                row = findEntry(-1, itemIndex, -1);
                if (eventTable[row][6] == 2) {
                    return true;
                }
            } else if (selected[2] == itemIndex) {
                return true;
            }
        }
        return false;
    }
}
