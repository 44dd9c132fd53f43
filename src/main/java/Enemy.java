/**
 * The neighbour: goes round the level's item places by the shortest way through the house, busies
 * himself at each, and falls for the prank when the player has set its item there.
 */
final class Enemy extends Actor {

    // the item place he is going to or busy at
    static byte place;
    static boolean focusMode;
    static byte focusDx;
    static byte focusDy;
    static int focusX;
    static int focusY;
    /**
     * Rises by 50 with each prank.
     */
    static int meter;
    static int charges;
    /**
     * The length of the activity begun at his place: 60 for the busy list, 53 for the arm list.
     */
    static int patience;
    /**
     * The row set at his place during an activity, else -1.
     */
    static int alertIndex;
    static boolean hidden;
    byte pendingState;
    byte stage;

    // Frame lists: 2 walk (secondary ops), 5 the blinking pair, the others tertiary ops
    private static final byte[] WALK = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private static final byte[] BUSY = {5, 5, 6, 6, 7, 7, 8, 8, 7, 7, 6, 6, 5, 5, 6, 6, 7, 7, 8, 8, 7, 7, 6, 6,
            5, 5, 6, 6, 7, 7, 8, 8, 7, 7, 6, 6, 5, 5, 6, 6, 7, 7, 8, 8, 7, 7, 6, 6, 5, 5, 6, 6, 7, 7, 8, 8, 7, 7, 6, 6};
    private static final byte[] ARM = {17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 17, 18, 19, 20, 21, 22, 23, 24, 25,
            26, 27, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 17, 18, 19,
            20, 21, 22, 23, 24, 25};
    // -128 draws nothing; SpriteData.drawHeadParts reads these values
    private static final byte[] HEAD = {-128, -128, -128, -128, -128, -128, -128, -128, -128, -128, 3, 3, 3, 3, 3, 3,
            8, 9, 8, 9, 8, 9, 8, 9, 15, 16, 15, 16, 15, 16, 15, 16, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 3, 3, 3, 3,
            3, 3, -128, -128, -128, -128, -128, -128, -128, -128, -128, -128, -128, -128};
    private static final byte[] POOL = {28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 28, 29, 30, 31, 32, 33, 34, 35, 36,
            37, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 28, 29, 30, 31, 32, 33,
            34, 35, 36, 37, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37};
    private static final byte[] BEATING = {45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 45, 46, 47, 48, 49, 50, 51, 52, 53,
            54};
    /**
     * All zeros: in state 5 draw ignores the frame, so the list's only role is the 40-step length.
     */
    private static final byte[] PRANKED = new byte[40];

    private GameEngine game;
    // the event row of the place he is bound for
    private int route;

    Enemy(GameEngine game) {
        this.game = game;
    }

    final void reset() {
        onGround = true;
        lane = room = 2;
        posX = 400;
        posY = roomBounds[2][2];
        meter = charges = 0;
        stage = 1;
        pendingState = 2;
        alertIndex = -1;
        hidden = focusMode = inEncounter = false;
        subState = 0;
        SpriteData.enemyDepth = 31;
        // With -1, the first nextPlace lands on row 0. stage stays 1 until the round wraps.
        route = -1;
        nextPlace();
        setState((byte) 2);
    }

    // The next event row with a place, round and round; stage 2 once the round wraps
    private void nextPlace() {
        // Needs at least one row with a place (column 2 not negative), else this loops for ever.
        do {
            if (++route == GameMap.eventTable.length) {
                route = 0;
                stage = 2;
            }
        } while (GameMap.eventTable[route][2] < 0);
        place = GameMap.eventTable[route][2];
    }

    /**
     * Walking (2), whoever asks for it, ends any focus and shows the markers again.
     */
    final void setState(byte s) {
        state = s;
        moveIndex = 0;
        switch (s) {
            case 2:
                path = WALK;
                focusMode = hidden = false;
                break;
            case 3:
                path = BUSY;
                break;
            case 5:
                path = PRANKED;
                break;
            case 11:
                path = ARM;
                break;
            case 13:
                path = HEAD;
                break;
            case 14:
                path = POOL;
                break;
            default:
                path = BEATING;
        }
    }

    /**
     * One step a frame; a state whose path has ended gives way to the next, which takes its first
     * step in the same call.
     */
    final void move() {
        animTimer = (animTimer + 1) % 20;
        if (++moveIndex >= path.length) {
            finish();
            // finish's setState set moveIndex to 0; this makes it 1, the new state's first step,
            // which draw reads as path[0].
            moveIndex++;
        }
        if (state == 2) {
            if (GameEngine.inSubScene) {
                // In the subscene he walks toward the player instead of his place.
                walkTo(game.player.posX);
            } else if (walk()) {
                begin();
                // begin's setState reset moveIndex; this takes the activity's first step now.
                moveIndex++;
            }
        }
        if (state == 3 || state == 11 || state == 13 || state == 14) {
            // Checked every frame of an activity, so an item set mid-visit shows at once.
            alertIndex = rowSetHere();
        }
    }

    private void finish() {
        switch (state) {
            case 2:
                moveIndex = 0;
                break;
            // Ends the encounter and restarts the level's tune, one of three, chosen by level % 3.
            case 31:
                game.endEncounter();
                MusicPlayer.playMusic(GameMap.level % 3);
                break;
            case 5:
                alertIndex = -1;
                leave();
                break;
            // An activity has ended: clear the mark, then fall for a set item or go on.
            default:
                mark(0);
                int row = rowSetHere();
                if (row >= 0) {
                    prank(row);
                } else {
                    leave();
                }
        }
    }

    // A step of his round in the house; true when it starts at the place. Not on the walk's
    // first step: GameEngine ends a level only while he walks between two visits.
    private boolean walk() {
        if (!onGround) {
            climb();
            return false;
        }
        // Column 5 of a place is its room, column 4 its x.
        byte target = (byte) GameMap.placeTable[place][5];
        if (lane != target) {
            byte c = firstConnection(target);
            // Column 2 of a connection is the x where he takes it; after that he is off the floor
            // and climb() moves him.
            if (walkTo(connectionRanges[c][2])) {
                onGround = false;
                lane = c;
            }
            return false;
        }
        if (posX == GameMap.placeTable[place][4] && moveIndex > 1) {
            return true;
        }
        walkTo(GameMap.placeTable[place][4]);
        return false;
    }

    // The connection that starts the shortest way (fewest connections) from his room to target
    private byte firstConnection(byte target) {
        // A breadth-first search over rooms. Each room is queued once, so a queue the size of the
        // room count never overflows.
        byte[] first = new byte[roomBounds.length];
        boolean[] seen = new boolean[roomBounds.length];
        byte[] queue = new byte[roomBounds.length];
        int head = 0;
        int tail = 0;
        queue[tail++] = lane;
        seen[lane] = true;
        while (head < tail) {
            byte r = queue[head++];
            for (int way = 0; way < 2; way++) {
                for (int k = r * 3; k < r * 3 + 3; k++) {
                    byte c = directionMap[way][k];
                    if (c >= 0 && !seen[connectionRooms[way][c]]) {
                        byte next = connectionRooms[way][c];
                        seen[next] = true;
                        // Rooms next to his own record the connection itself; farther rooms
                        // inherit the first step of the room they were reached from.
                        first[next] = r == lane ? c : first[r];
                        queue[tail++] = next;
                    }
                }
            }
        }
        // An unreached target leaves 0 here, so connection 0 is returned.
        return first[target];
    }

    // The activity at his place; items set there now are found at its end
    private void begin() {
        inEncounter = true;
        subState = 1;
        mark(2);
        int level = GameMap.level;
        if ((place == 6 || place == 12) && (level == 1 || level == 2 || level == 4)) {
            setState((byte) 11);
        } else {
            setState((byte) (place == 4 ? 13 : place == 3 ? 14 : 3));
        }
        // Set after setState, so it is the length of the chosen list.
        patience = path.length;
    }

    // Column 6 of the 7-column rows at his place: 2 while he is there
    private void mark(int value) {
        for (int i = 0; i < GameMap.eventTable.length; i++) {
            byte[] row = GameMap.eventTable[i];
            // Only 7-column rows have column 6.
            if (row.length == 7 && row[2] == place) {
                row[6] = (byte) value;
            }
        }
    }

    // The row set at his place by the player and not done yet, else -1
    private int rowSetHere() {
        for (int i = 0; i < GameMap.eventTable.length; i++) {
            byte[] row = GameMap.eventTable[i];
            // Column 4 is 2 once the player set it, column 1 turns 1 in prank, so each row is
            // pranked at most once.
            if (row[2] == place && row[4] == 2 && row[1] == 0) {
                return i;
            }
        }
        return -1;
    }

    private void prank(int index) {
        byte[] row = GameMap.eventTable[index];
        row[1] = 1;
        GameMap.pranksDone++;
        if (row[5] >= 0) {
            // Column 5 names a flag to raise; negative means none.
            GameMap.flags[row[5]] = 1;
        }
        meter += 50;
        charges++;
        hidden = true;
        focusMode = true;
        focusX = game.player.posX;
        focusY = game.player.posY;
        // The sign points from the player's spot toward his; 0 when they share that line.
        focusDx = (byte) (posX > focusX ? 4 : posX < focusX ? -4 : 0);
        focusDy = (byte) (posY > focusY ? 4 : posY < focusY ? -4 : 0);
        setState((byte) 5);
    }

    // Back on his round, bound for the next place
    private void leave() {
        inEncounter = false;
        subState = 0;
        nextPlace();
        setState((byte) 2);
    }

    final void draw() {
        // move has already advanced, so the frame shown is the one before moveIndex.
        byte frame = path[moveIndex > 0 ? moveIndex - 1 : 0];
        if (frame == -128) {
            return;
        }
        if (state == 2) {
            SpriteData.setOffset(frame);
            SpriteData.drawSecondaryOps(posX, posY, frame, facingLeft);
        } else if (state == 5) {
            SpriteData.drawSecondaryOps(posX, posY, 36, facingLeft);
        } else {
            SpriteData.setOffsetFromTable(frame);
            SpriteData.drawTertiaryOps(posX, posY, frame, facingLeft);
        }
    }
}
