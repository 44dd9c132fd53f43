import javax.microedition.lcdui.Canvas;

/**
 * The player: walks his room, goes through doors and stairs, picks up what lies at a marked slot
 * and sets the selected item at a marked place where it fits.
 */
final class Animation extends Actor {

    /**
     * Set to 3 by reset and lowered by one each time setState enters state 5, so the count is of
     * catches rather than of beaten frames.
     */
    static int lives;

    // Frame lists (primary ops) of states 0 stand, 1 walk, 2 climb, 4 scared, 5 beaten, 10 cheer
    private static final byte[] STAND = {0, 1, 2, 1};
    private static final byte[] WALK = {3, 4, 5, 6, 7, 8, 9};
    private static final byte[] CLIMB = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22};
    private static final byte[] SCARED = {23, 24, 25, 26, 27, 27, 26, 25, 24, 23};
    /**
     * Forty steps, each frame shown twice; state 5 lasts this long before update sends him back to
     * the start spot.
     */
    private static final byte[] BEATEN = {35, 35, 36, 36, 37, 37, 38, 38, 39, 39, 35, 35, 36, 36, 37, 37, 38, 38, 39, 39,
            35, 35, 36, 36, 37, 37, 38, 38, 39, 39, 35, 35, 36, 36, 37, 37, 38, 38, 39, 39};
    /**
     * At its end update holds the last frame rather than wrapping, and marks the level complete.
     */
    private static final byte[] CHEER = {40, 41, 42, 43, 44, 45, 46, 47, 46, 47, 46, 47, 46, 47, 45, 44, 43, 42, 41, 40};

    private GameEngine game;
    // the way he walks while a key is held: -1 left, 1 right, 0 not walking (GameEngine turns
    // the mirror flag toward the neighbour, so the way can't be read from it)
    private int walking;

    Animation(GameEngine game) {
        this.game = game;
    }

    /**
     * Three lives, the start spot, on the floor facing right, not walking and standing.
     */
    final void reset() {
        lives = 3;
        toStart();
        onGround = true;
        facingLeft = false;
        walking = 0;
        setState((byte) 0);
    }

    // The start spot: x 30 on the floor of room 0, where his round never comes
    private void toStart() {
        posX = 30;
        posY = roomBounds[0][2];
        lane = room = 0;
    }

    /**
     * moveIndex goes back to 0, so draw starts the new list at its first frame. Every call with 5
     * costs a life, so one catch must call it once.
     */
    final void setState(byte s) {
        state = s;
        moveIndex = 0;
        switch (s) {
            case 1:
                path = WALK;
                break;
            case 2:
                path = CLIMB;
                break;
            case 4:
                path = SCARED;
                break;
            case 5:
                path = BEATEN;
                --lives;
                break;
            case 10:
                path = CHEER;
                break;
            default:
                path = STAND;
        }
    }

    /**
     * Takes a Canvas game action; ignored while beaten or cheering.
     */
    final void steer(int action) {
        // Keys are ignored while beaten or cheering; a key already held keeps its walking value.
        if (state == 5 || state == 10) {
            return;
        }
        switch (action) {
            case Canvas.LEFT:
            case Canvas.RIGHT:
                walking = action == Canvas.LEFT ? -1 : 1;
                facingLeft = action == Canvas.LEFT;
                // Off the floor only the way is recorded; update turns it into a walk when the
                // climb ends.
                if (onGround && state != 1) {
                    setState((byte) 1);
                }
                break;
            case Canvas.UP:
            case Canvas.DOWN:
                if (onGround) {
                    int way = action == Canvas.UP ? 0 : 1;
                    // the first connection out of this room that way whose range holds him
                    for (int k = lane * 3; k < lane * 3 + 3; k++) {
                        byte c = directionMap[way][k];
                        if (c >= 0 && connectionRanges[c][0] <= posX && posX <= connectionRanges[c][1]) {
                            onGround = false;
                            // While he climbs, lane holds the connection index, not a room.
                            lane = c;
                            setState((byte) 2);
                            break;
                        }
                    }
                }
                break;
            case Canvas.FIRE:
                if (onGround) {
                    use();
                }
                break;
        }
    }

    final void release(int action) {
        if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            walking = 0;
            if (state == 1) {
                setState((byte) 0);
            }
        }
    }

    // Picks up at a marked slot, else sets the selected item at the place he stands at
    private void use() {
        // Slots are checked before places, so FIRE where both lie picks up and sets nothing.
        for (int i = 0; i < GameMap.slotTable.length; i++) {
            if (GameMap.slotFlags[i] >= 1 && at(GameMap.slotTable[i])) {
                game.map.triggerSlot((byte) i);
                return;
            }
        }
        int k = place();
        if (k >= 0) {
            byte[] selected = (byte[]) game.inventory.elementAt(game.selectedIndex);
            // Column 4 becomes 2 to mark the row as set; Enemy.rowSetHere looks for that value.
            byte[] row = selected[2] == k ? selected : GameMap.eventTable[GameMap.findEntry(-1, k, -1)];
            row[4] = 2;
            // place() needs a count of at least 1, so a place takes as many items as its count.
            GameMap.placeCounts[k]--;
            // the firecracker's own row has no place, so it stays for its second place
            if (row == selected) {
                game.inventory.removeElementAt(game.selectedIndex);
                // Keeps the index inside the shorter list: with 3 items and the last one used, it
                // becomes 1; with none left, it becomes 0.
                game.selectedIndex = Math.max(0, Math.min(game.selectedIndex, game.inventory.size() - 1));
                game.scrollOffset = Math.min(game.scrollOffset, game.selectedIndex);
            }
        }
    }

    // The marked item place he stands at where the selected item fits, else -1
    private int place() {
        for (int k = 0; k < GameMap.placeCounts.length; k++) {
            if (GameMap.placeCounts[k] >= 1 && at(GameMap.placeTable[k]) && game.map.selectedItemFits((byte) k)) {
                return k;
            }
        }
        return -1;
    }

    /**
     * posY is his bottom edge, so the box runs frameHeight up from it; the size is that of the
     * frame draw set last.
     */
    private boolean at(short[] r) {
        return DrawQueue.intersects(posX, posY - SpriteData.frameHeight, SpriteData.frameWidth, SpriteData.frameHeight,
                r[0], r[1], r[2], r[3]);
    }

    /**
     * One step a frame. In the subscene he only animates.
     */
    final void update() {
        if (++moveIndex >= path.length) {
            switch (state) {
                case 4:
                    // Scared ends in standing during the subscene, otherwise in climbing if off
                    // the floor, walking if a key is held, else standing.
                    setState((byte) (GameEngine.inSubScene ? 0 : !onGround ? 2 : walking != 0 ? 1 : 0));
                    break;
                case 5:
                    toStart();
                    onGround = true;
                    setState((byte) 0);
                    break;
                case 10:
                    // This branch runs again on every later update, so the flags are set again
                    // each frame.
                    moveIndex = path.length - 1;
                    GameEngine.levelComplete = true;
                    GameEngine.stateStartFrame = GameEngine.frameCounter;
                    break;
                default:
                    moveIndex = 0;
            }
        }
        if (!GameEngine.inSubScene) {
            if (state == 5) {
                // back on the start spot, still off the floor, so no catch counts
                toStart();
            } else if (state != 10) {
                if (!onGround) {
                    if (climb()) {
                        setState((byte) (walking != 0 ? 1 : 0));
                    }
                } else if (walking != 0) {
                    walkTo(walking < 0 ? roomBounds[lane][0] : roomBounds[lane][1]);
                }
            }
        }
        // The hint shows only on the floor where a marked place fits the selected item.
        GameEngine.showHint = onGround && place() >= 0;
    }

    final void draw() {
        byte frame = path[moveIndex];
        SpriteData.setFrameSize(frame);
        SpriteData.drawPrimaryOps(posX, posY, frame, facingLeft);
    }
}
