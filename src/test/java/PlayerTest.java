/*
 * Checks the player's controls on a fresh Play at level 0 or 1: walking and its bounds, going up
 * stairs, picking up items with FIRE, and setting the selected item where it fits. Each test
 * drives keys and frames through the Play harness and then reads the player's Animation, the
 * engine's inventory and the static tables of GameMap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayerTest {

    @Test
    public void walkingGoesTheWayPressedAndStopsAtTheRoomsBound() {
        Play p = new Play().level(0);
        Animation me = p.game().player;
        p.press(Canvas.LEFT);
        // Twelve frames with LEFT held are enough to reach the room's left bound at x 16 and stay
        // there.
        p.frames(12);
        assertEquals(16, me.posX);
        assertTrue(me.facingLeft);
        assertEquals(1, me.state);
        p.release(Canvas.LEFT);
        assertEquals(0, me.state);
        p.frame();
        // After the release one more frame leaves x at 16, so walking stops when the key is
        // released.
        assertEquals(16, me.posX);
        // scared by the neighbour in his room, he still walks the way pressed
        Play.put(p.game().enemy, 0, 200);
        p.press(Canvas.RIGHT);
        p.frames(5);
        assertEquals(4, me.state);
        // Five frames take x from 16 to 31, 3 pixels a frame, in state 4 while the neighbour
        // shares the room.
        assertEquals(31, me.posX);
        assertFalse(me.facingLeft);
    }

    @Test
    public void upInAStairsRangeLandsInTheRoomAboveAndElsewhereDoesNothing() {
        Play p = new Play().level(0);
        Animation me = p.game().player;
        Play.put(me, 3, 30);
        p.press(Canvas.UP);
        p.frame();
        // At x 30 no stairs are in range, so UP changes nothing: he stays on the ground on lane 3.
        assertTrue(me.onGround);
        assertEquals(3, me.lane);
        p.press(Canvas.RIGHT);
        p.until(() -> me.posX >= 120, 40);
        p.release(Canvas.RIGHT);
        p.press(Canvas.UP);
        // UP takes effect at once, before any frame is painted: he leaves the ground on lane 0 in
        // state 2.
        assertFalse(me.onGround);
        assertEquals(0, me.lane);
        assertEquals(2, me.state);
        p.until(() -> me.onGround, 60);
        assertEquals(0, me.lane);
        assertEquals(0, me.room);
        assertEquals(145, me.posX);
        // He lands in room 0 at a fixed spot, 145 by 117, whatever x he had when he pressed UP at
        // 120 or more.
        assertEquals(117, me.posY);
        assertEquals(0, me.state);
    }

    @Test
    public void fireAtAMarkedSlotPicksUpItsItemsOnce() {
        Play p = new Play().level(0);
        p.fireAt(3, 30);
        // No slot at room 3, x 30, so nothing is picked up.
        assertEquals(0, p.game().inventory.size());
        p.fireAt(0, 60);
        // slot 0 holds two rows on level 0
        assertEquals(2, p.game().inventory.size());
        // The inventory holds the table row itself, and column 4 becomes 1 for a row that was
        // picked up.
        assertSame(GameMap.eventTable[2], p.game().inventory.elementAt(0));
        assertEquals(1, GameMap.eventTable[2][4]);
        assertEquals(0, GameMap.slotFlags[0]);
        p.press(Canvas.FIRE);
        assertEquals(2, p.game().inventory.size());
    }

    @Test
    public void theSelectedItemIsSetWhereItFitsWithTheHintShownBefore() {
        Play p = new Play().level(0);
        Animation me = p.game().player;
        p.fireAt(0, 60);
        // place 0, where the first item (row 2) fits, lies in room 3
        Play.put(me, 3, 70);
        p.frame();
        // Standing at a place where the selected item fits shows the hint and draws its text.
        assertTrue(GameEngine.showHint);
        assertTrue(p.texts.contains("Исп"));
        p.canvas.keyPressed(Canvas.KEY_NUM3);
        p.frame();
        assertEquals(1, p.game().selectedIndex);
        // Selecting the second item, which does not fit here, hides the hint.
        assertFalse(GameEngine.showHint);
        p.press(Canvas.FIRE);
        // FIRE with the item that does not fit changes nothing: row 3 keeps column 4 at 1 and
        // placeCounts[0] stays at 1.
        assertEquals(1, GameMap.eventTable[3][4]);
        assertEquals(1, GameMap.placeCounts[0]);
        p.canvas.keyPressed(Canvas.KEY_NUM1);
        p.press(Canvas.FIRE);
        assertEquals(2, GameMap.eventTable[2][4]);
        // Setting row 2 marks column 4 with 2, lowers placeCounts[0] from 1 to 0 and takes the row
        // out of the inventory.
        assertEquals(0, GameMap.placeCounts[0]);
        assertEquals(1, p.game().inventory.size());
        assertSame(GameMap.eventTable[3], p.game().inventory.elementAt(p.game().selectedIndex));
        p.frame();
        assertFalse(GameEngine.showHint);
    }

    @Test
    public void theFirecrackerStaysAfterUse() {
        Play p = new Play().level(1);
        p.fireAt(2, 340);
        byte[] firecracker = GameMap.eventTable[4];
        assertSame(firecracker, p.game().inventory.elementAt(0));
        // as while the neighbour is at places 8 and 10
        GameMap.eventTable[5][6] = 2;
        GameMap.eventTable[6][6] = 2;
        p.fireAt(3, 160);
        p.fireAt(0, 125);
        assertEquals(2, GameMap.eventTable[6][4]);
        assertEquals(2, GameMap.eventTable[5][4]);
        // The firecracker is set at both places and stays in the inventory, and neither place
        // count is left above 0.
        assertEquals(0, GameMap.placeCounts[8] + GameMap.placeCounts[10]);
        assertEquals(1, p.game().inventory.size());
        assertSame(firecracker, p.game().inventory.elementAt(0));
    }
}
