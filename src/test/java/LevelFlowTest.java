/*
 * Drives whole levels through the Play harness to check how a level ends: being caught, losing the
 * last life, the loss menu, winning through to the end screen, the training level, and which tune
 * plays. Each test builds a Play, often on a chosen level, then steps frames with until, giving a
 * condition and a frame count. It inspects the static state that GameEngine, GameMap, GameCanvas,
 * Animation and MusicPlayer share. The helpers put the player in the neighbour's way or mark the
 * level's required event rows as done, so each outcome comes about without playing the level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class LevelFlowTest {

    // Stands the player in room 4, where the neighbour passes on his way to place 5 on level 0
    private static void inHisWay(Play p) {
        // Room 4, x 300, then up to 150 frames for the subscene that the meeting starts.
        Play.put(p.game().player, 4, 300);
        p.until(() -> GameEngine.inSubScene, 150);
    }

    @Test
    public void caughtHeIsBeatenOnceAndPlayGoesOnFromTheStartSpot() {
        Play p = new Play().level(0);
        Animation me = p.game().player;
        Enemy him = p.game().enemy;
        inHisWay(p);
        // State 4 is the player's scared animation when the subscene begins.
        assertEquals(4, me.state);
        p.until(() -> me.state == 5, 60);
        // Entering state 5 costs one life, and only one: 3 becomes 2.
        assertEquals(2, Animation.lives);
        // When state 31 ends, the neighbour's finish ends the encounter and replays the level
        // tune.
        assertEquals(31, him.state);
        p.until(() -> !GameEngine.inSubScene, 20);
        assertEquals(2, him.state);
        assertFalse(him.inEncounter);
        p.until(() -> me.onGround, 40);
        assertEquals(0, me.state);
        // The start spot is x 30 on room 0's floor, which is y 117 on this map.
        assertEquals(30, me.posX);
        assertEquals(117, me.posY);
        assertEquals(0, me.lane);
        assertFalse(GameEngine.lost);
        assertTrue(p.texts.contains("0/4"));
    }

    @Test
    public void caughtBesideHisPlaceInRoomThreeHeIsNotCaughtAgainAtTheStartSpot() {
        Play p = new Play().level(2);
        Animation me = p.game().player;
        Enemy him = p.game().enemy;
        // place 7 lies in room 3 at x 20
        p.until(() -> Enemy.place == 7 && him.state == 3, 900);
        Play.put(me, 3, 30);
        p.until(() -> GameEngine.inSubScene, 20);
        p.until(() -> !GameEngine.inSubScene, 80);
        // A one-element array lets the lambda count subscene frames for the rest of his visit;
        // none should occur once the player is back at the start spot.
        int[] subscenes = {0};
        p.until(() -> {
            if (GameEngine.inSubScene) {
                subscenes[0]++;
            }
            return Enemy.place != 7;
        }, 200);
        assertEquals(0, subscenes[0]);
        assertEquals(2, Animation.lives);
        assertEquals(0, me.lane);
        assertFalse(GameEngine.lost);
    }

    @Test
    public void caughtOnTheLastLifeTheLevelIsLostAndItsMenuReplaysOrLeaves() {
        Play p = new Play().level(0);
        // With one life left, the catch's setState(5) takes the count to 0 and the level is lost.
        Animation.lives = 1;
        inHisWay(p);
        p.until(() -> GameEngine.lost, 60);
        p.frame();
        assertTrue(p.texts.contains("Ошибка"));
        p.until(() -> p.game().menuOpen, 30);
        p.frame();
        assertTrue(p.texts.contains("Переиграть"));
        assertTrue(p.texts.contains("В меню"));
        // DOWN selects row 1 and UP returns to row 0, so FIRE replays level 0 through the loading
        // screen with lives back at 3.
        p.press(Canvas.DOWN);
        assertEquals(1, GameCanvas.screenStep);
        p.press(Canvas.UP);
        p.press(Canvas.FIRE);
        p.until(() -> GameCanvas.screenState == 7, 2);
        assertEquals(0, GameMap.level);
        assertEquals(3, Animation.lives);
        assertFalse(GameEngine.lost);

        Animation.lives = 1;
        p.frame();
        inHisWay(p);
        p.until(() -> p.game().menuOpen, 100);
        // This time row 1 is picked, which leaves for the main menu at once.
        p.press(Canvas.DOWN);
        p.press(Canvas.FIRE);
        assertEquals(0, GameCanvas.screenState);
    }

    // As if the level's required pranks had happened, one a row with a place
    private static void allPranksDone() {
        // Marks the first requiredCounts[level] rows that have a place (column 2 not negative) as
        // done in column 1.
        int left = GameEngine.requiredCounts[GameMap.level];
        for (int i = 0; left > 0; i++) {
            if (GameMap.eventTable[i][2] >= 0) {
                GameMap.eventTable[i][1] = 1;
                left--;
            }
        }
    }

    @Test
    public void wonTheNextLevelLoadsTheBestLevelIsSavedAndTheLastLeadsToTheEnd() {
        Play p = new Play().level(0);
        allPranksDone();
        // With every required prank done the player cheers (state 10), and the end of the cheer
        // sets levelComplete.
        p.until(() -> p.game().player.state == 10, 200);
        p.until(() -> GameEngine.levelComplete, 20);
        p.frame();
        assertTrue(p.texts.contains("Завершено"));
        // The screen leaves 7 for loading and returns on level 1 with the prank count reset.
        p.until(() -> GameCanvas.screenState != 7, 40);
        p.until(() -> GameCanvas.screenState == 7, 2);
        assertEquals(1, GameMap.level);
        assertEquals(0, GameMap.pranksDone);
        assertEquals(1, GameCanvas.bestLevel);
        GameCanvas.bestLevel = 0;
        // A fresh Play rereads bestLevel from the record store, so clearing the field above shows
        // the save took place.
        Play again = new Play();
        assertEquals(1, GameCanvas.bestLevel);

        // Level 5 is the last; winning it leads to end screen 12, where any key returns to the
        // menu.
        again.level(5);
        allPranksDone();
        again.until(() -> GameCanvas.screenState == 12, 300);
        again.frame();
        assertTrue(again.texts.contains("Завершено"));
        again.canvas.keyPressed(Canvas.KEY_NUM0);
        assertEquals(0, GameCanvas.screenState);
    }

    @Test
    public void trainingWaitsUnderTheControlsUntilAKeyThenReturnsToTheMenu() {
        Play p = new Play();
        p.press(Canvas.DOWN);
        p.press(Canvas.FIRE);
        p.until(() -> GameCanvas.screenState == 7, 2);
        Enemy him = p.game().enemy;
        int x = him.posX;
        int y = him.posY;
        // While the controls box waits, the neighbour stays in place; after a key he moves.
        p.frames(5);
        assertTrue(p.texts.contains("Вверх/вниз: двери"));
        assertEquals(x, him.posX);
        assertEquals(y, him.posY);
        p.canvas.keyPressed(Canvas.KEY_NUM0);
        p.frame();
        assertFalse(p.texts.contains("Вверх/вниз: двери"));
        assertTrue(him.posY != y || him.posX != x);
        // the one prank: the item from slot 1 set at place 3, where his round keeps him busy
        p.fireAt(0, 160);
        p.fireAt(5, 475);
        Play.put(p.game().player, 3, 30);
        p.until(() -> GameMap.pranksDone == 1, 300);
        p.until(() -> GameEngine.levelComplete, 100);
        // Training returns to the menu 40 frames after levelComplete.
        p.until(() -> GameCanvas.screenState == 0, 40);
    }

    private static Player tune() throws Exception {
        // Reads MusicPlayer's private player field by reflection to get the current Player.
        Field field = MusicPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return (Player) field.get(null);
    }

    @Test
    public void eachLevelPlaysItsTuneUnlessTheMusicRowIsOffAndCuesReplaceIt() throws Exception {
        Play p = new Play().level(0);
        Player level = tune();
        assertTrue(level.getState() != Player.CLOSED);
        inHisWay(p);
        // The encounter's cue replaces the level tune with a new Player and closes the old one.
        assertNotSame(level, tune());
        assertEquals(Player.CLOSED, level.getState());
        Play menu = new Play();
        // A new Play starts on the menu, where setScreen(0) has stopped the music.
        assertEquals(Player.CLOSED, tune().getState());
        // DOWN, DOWN, FIRE turns music off from row 2, then UP, UP goes back to row 0; loading
        // level 1 then creates no new Player.
        menu.press(Canvas.DOWN);
        menu.press(Canvas.DOWN);
        menu.press(Canvas.FIRE);
        menu.press(Canvas.UP);
        menu.press(Canvas.UP);
        Player before = tune();
        menu.level(1);
        assertSame(before, tune());
        assertEquals(Player.CLOSED, before.getState());
        // musicDisabled is static, so it is restored for the tests that follow.
        MusicPlayer.musicDisabled = 0;
    }
}
