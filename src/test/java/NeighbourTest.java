/*
 * Drives the game through the Play harness, which paints frames until a condition holds, and
 * checks how the neighbour moves and acts on levels 0 and 1. The tests read and set static game
 * state, namely Enemy.place, GameMap.pranksDone and the rows of GameMap.eventTable, and check it
 * after a bounded number of frames. The route test, the activity test and the item tests all
 * follow what the neighbour does at his places, and whether an item the player set there turns his
 * visit into a prank.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NeighbourTest {

    @Test
    public void fromRoomTwoHeTakesTheShortestWayToHisFirstPlace() {
        Play p = new Play().level(0);
        Enemy him = p.game().enemy;
        // Holds each lane he is on while off the ground, adding a lane only when it differs from
        // the last one kept, so a climb over several frames counts once.
        List<Integer> connections = new ArrayList<Integer>();
        p.until(() -> {
            if (!him.onGround && (connections.isEmpty() || connections.get(connections.size() - 1) != him.lane)) {
                connections.add((int) him.lane);
            }
            // Stops as soon as he leaves state 2, failing after 200 frames.
            return him.state != 2;
        }, 200);
        // place 5 lies in room 4: down stairs 3 to room 5, then stairs 5 to room 4
        assertEquals(5, Enemy.place);
        // He was off the ground on lane 3 and then on lane 5, and on no other lane.
        assertEquals(Arrays.asList(3, 5), connections);
        assertEquals(4, him.lane);
        assertEquals(254, him.posX);
        assertEquals(3, him.state);
        assertTrue(him.inEncounter);
        assertEquals(1, him.subState);
        assertEquals(60, Enemy.patience);
    }

    @Test
    public void hisActivitiesDrawThroughToTheirEndsAndWithoutAnItemNoPrankFollows() {
        Play p = new Play().level(0);
        Enemy him = p.game().enemy;
        List<Integer> states = new ArrayList<Integer>();
        // places 5, 3, 0 and 4 in turn; then place 5 again, in the second round
        p.until(() -> {
            // Keeps only the first time each state appears, so repeats in the second round add
            // nothing.
            if (!states.contains((int) him.state)) {
                states.add((int) him.state);
            }
            // Fails unless stage 2 comes within 1200 frames.
            return him.stage == 2;
        }, 1200);
        assertEquals(Arrays.asList(2, 3, 14, 13), states);
        assertEquals(5, Enemy.place);
        // No item was set, so no visit became a prank.
        assertEquals(0, GameMap.pranksDone);
        assertFalse(him.inEncounter);
        // level 1: place 11, then place 6 with the arm sequence
        p = new Play().level(1);
        Enemy next = p.game().enemy;
        p.until(() -> next.state == 11, 600);
        // From state 11 he must be back in state 2 within 53 frames, with place reset to 0.
        p.until(() -> next.state == 2, 53);
        assertEquals(0, Enemy.place);
        assertEquals(0, GameMap.pranksDone);
    }

    @Test
    public void anItemSetAtHisPlaceTurnsHisVisitIntoAPrank() {
        Play p = new Play().level(0);
        Animation me = p.game().player;
        Enemy him = p.game().enemy;
        // The first press picks up the items and the second sets one; a column 4 of 2 marks a row
        // as set, as PlayerTest also shows.
        p.fireAt(0, 160);
        p.fireAt(5, 480);
        byte[] row = GameMap.eventTable[1];
        assertEquals(2, row[4]);
        Play.put(me, 3, 30);
        // The visit to place 3 reaches state 5 because row 1's item lies there.
        p.until(() -> him.state == 5, 400);
        assertEquals(3, Enemy.place);
        assertEquals(1, row[1]);
        assertEquals(1, GameMap.pranksDone);
        // The prank raises the flag whose index is stored in column 5 of the row.
        assertEquals(1, GameMap.flags[row[5]]);
        assertEquals(50, Enemy.meter);
        assertEquals(1, Enemy.charges);
        assertTrue(Enemy.focusMode);
        assertTrue(Enemy.hidden);
        // Within 40 frames of the prank he is back in state 2, and place, focus, hiding and alert
        // are all cleared.
        p.until(() -> him.state == 2, 40);
        assertEquals(0, Enemy.place);
        assertFalse(Enemy.focusMode);
        assertFalse(Enemy.hidden);
        assertFalse(him.inEncounter);
        assertEquals(-1, Enemy.alertIndex);
    }

    @Test
    public void theFirecrackerFitsOnlyWhileHeIsAtItsPlace() {
        Play p = new Play().level(1);
        Animation me = p.game().player;
        Enemy him = p.game().enemy;
        p.fireAt(2, 340);
        Play.put(me, 3, 160);
        p.frame();
        assertFalse(GameEngine.showHint);
        // He is not at place 8 yet, so FIRE leaves row 6 unset.
        p.press(Canvas.FIRE);
        assertEquals(0, GameMap.eventTable[6][4]);
        // he goes to place 8, beside the player
        Enemy.place = 8;
        Play.put(him, 3, 180);
        p.until(() -> him.state == 3, 5);
        // Column 6 of row 6 is 2 while he is at this place, and only then does the firecracker
        // fit.
        assertEquals(2, GameMap.eventTable[6][6]);
        p.frame();
        assertTrue(GameEngine.showHint);
        p.press(Canvas.FIRE);
        assertEquals(2, GameMap.eventTable[6][4]);
        p.until(() -> him.state == 5, 60);
        // When his visit ends in state 5, column 6 drops back to 0 and column 1 becomes 1, so the
        // firecracker no longer fits.
        assertEquals(0, GameMap.eventTable[6][6]);
        assertEquals(1, GameMap.eventTable[6][1]);
        assertFalse(p.game().map.selectedItemFits((byte) 10));
    }
}
