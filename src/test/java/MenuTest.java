/*
 * Checks the main menu and the drawing path through Play: the play and training rows load the
 * right level, the music row toggles, the draw queue sorts by depth stably, and packaged resources
 * and the sprite op tables load and draw. Assertions read what Play collects in texts, fills and
 * tiles, along with static fields of GameCanvas, GameMap and MusicPlayer.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {

    @Test
    public void playRowLoadsTheBestLevelReachedWithItsMapAndHud() {
        Play p = new Play();
        p.frame();
        assertTrue(p.texts.containsAll(Arrays.asList("Играть", "Обучение", "Музыка: вкл", "Выход")));
        // Set after construction so that the play row loads level 2 rather than any saved level.
        GameCanvas.bestLevel = 2;
        p.press(Canvas.FIRE);
        p.frame();
        // The first paint of the loading screen only queues its text; the next paint loads.
        assertTrue(p.texts.contains("Загрузка..."));
        p.until(() -> GameCanvas.screenState == 7, 1);
        p.frame();
        assertEquals(2, GameMap.level);
        assertTrue(GameCanvas.levelActive);
        assertTrue(p.tiles > 0);
        // Level 2's counter starts at none of five.
        assertTrue(p.texts.contains("0/5"));
    }

    @Test
    public void trainingRowLoadsLevelSix() {
        Play p = new Play();
        // UP wraps from row 0 to row 3, then moves to row 2 and then row 1, the training row.
        p.press(Canvas.UP);
        p.press(Canvas.UP);
        p.press(Canvas.UP);
        assertEquals(1, GameCanvas.screenStep);
        p.press(Canvas.FIRE);
        p.until(() -> GameCanvas.screenState == 7, 2);
        assertEquals(6, GameMap.level);
    }

    @Test
    public void musicRowTogglesTheMusic() {
        Play p = new Play();
        p.press(Canvas.DOWN);
        p.press(Canvas.DOWN);
        p.press(Canvas.FIRE);
        // The music row stays on the menu and only flips musicDisabled; a second FIRE flips it
        // back.
        assertEquals(1, MusicPlayer.musicDisabled);
        p.frame();
        assertTrue(p.texts.contains("Музыка: выкл"));
        assertEquals(0, GameCanvas.screenState);
        p.press(Canvas.FIRE);
        assertEquals(0, MusicPlayer.musicDisabled);
    }

    @Test
    public void queueIsDrawnByDepthKeepingQueueOrderAmongEquals() {
        Play p = new Play();
        // Depths 50, 10, 50, 30 are queued, with the colour telling each rectangle apart.
        DrawQueue.addRect((byte) 1, 0, 0, 5, 5, true, 20, 0x500001, 50);
        DrawQueue.addRect((byte) 1, 0, 0, 5, 5, true, 20, 0x100000, 10);
        DrawQueue.addRect((byte) 1, 0, 0, 5, 5, true, 20, 0x500002, 50);
        DrawQueue.addRect((byte) 1, 0, 0, 5, 5, true, 20, 0x300000, 30);
        p.frame();
        // the screen is cleared first, then the queue is drawn back to front
        assertEquals(Arrays.asList(0, 0x100000, 0x300000, 0x500001, 0x500002), p.fills);
        p.frame();
        // The queue was emptied after the last frame, so only the screen clear remains.
        assertEquals(Arrays.asList(0), p.fills);
    }

    @Test
    public void placeholderResourcesReadBack() {
        Play p = new Play().level(0);
        assertEquals(1, DrawQueue.getImage(61).getWidth());
        GameMap map = p.game().map;
        assertEquals(544, map.pixelWidth);
        assertEquals(320, map.pixelHeight);
        assertArrayEquals(new String[]{"tile"}, map.objectNames);
        assertTrue(p.tiles > 0);
        // a name asked for twice, and one the package lacks (entry 0), fill every slot
        DrawQueue.loadMapImages(new String[]{"tile", "tile", "none"}, 0);
        int mapTiles = p.tiles;
        // Each of ids 200 to 202 queued as a region adds one tile draw.
        for (int id = 200; id < 203; id++) {
            DrawQueue.addSpriteRegion(id, 0, 0, 0, 0, 32, 32, 3, (byte) 0, 20);
        }
        p.frame();
        assertEquals(mapTiles + 3, p.tiles);
        // every frame of the three op tables draws
        for (int frame = 0; frame < 55; frame++) {
            SpriteData.drawPrimaryOps(0, 0, frame % 48, false);
            SpriteData.drawSecondaryOps(0, 0, frame % 36, false);
            SpriteData.drawTertiaryOps(0, 0, frame, false);
            // Resetting the count drops the queued ops so they don't pile up across iterations.
            DrawQueue.drawCount = 100;
        }
        assertFalse(GameEngine.levelComplete);
    }
}
