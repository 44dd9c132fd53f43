import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Boots MicroEmulator's headless device once per JVM, builds a GameCanvas and paints it frame by
 * frame into itself, recording what the last frame drew.
 */
class Play extends Graphics {

    /**
     * Static, so the headless device is booted only for the first Play in a JVM.
     */
    private static boolean booted;
    final GameCanvas canvas;
    // the last frame's texts, the colours it filled in order, and its 32x32 map tiles
    List<String> texts = new ArrayList<String>();
    List<Integer> fills = new ArrayList<Integer>();
    int tiles;
    private int color;

    /**
     * The game, screen state and best level are statics of GameCanvas, so every Play in the JVM
     * shares them.
     */
    Play() {
        if (!booted) {
            Headless.main(new String[0]);
            booted = true;
        }
        canvas = new GameCanvas();
    }

    /** Plays level through the menu's first row, as the best level reached, and paints a frame of it. */
    Play level(int level) {
        // Set before FIRE so that the menu's first row starts this level.
        GameCanvas.bestLevel = level;
        press(Canvas.FIRE);
        until(() -> GameCanvas.screenState == 7, 3);
        frame();
        return this;
    }

    GameEngine game() {
        return GameCanvas.game;
    }

    /**
     * Records are replaced before painting, so they hold only this frame.
     */
    void frame() {
        texts = new ArrayList<String>();
        fills = new ArrayList<Integer>();
        tiles = 0;
        canvas.paint(this);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Paints frames until done holds, at most most of them; returns how many. */
    int until(BooleanSupplier done, int most) {
        // The condition is checked before each frame, so at most `most` frames are painted, and
        // none if it already holds.
        for (int i = 0; i <= most; i++) {
            if (done.getAsBoolean()) {
                return i;
            }
            frame();
        }
        fail("not reached in " + most + " frames");
        // Only there for the compiler, since fail throws.
        return -1;
    }

    void press(int action) {
        // Keys go through the canvas's game-action mapping, so tests don't depend on the device's
        // key codes.
        canvas.keyPressed(canvas.getKeyCode(action));
    }

    void release(int action) {
        canvas.keyReleased(canvas.getKeyCode(action));
    }

    /** Stands the player on the floor of room at x, paints a frame and presses FIRE there. */
    void fireAt(int room, int x) {
        put(game().player, room, x);
        frame();
        press(Canvas.FIRE);
    }

    /** Stands an actor on the floor of room at x. */
    static void put(Actor actor, int room, int x) {
        actor.onGround = true;
        // Column 2 of roomBounds is the room's floor. A room outside the table throws.
        actor.lane = actor.room = (byte) room;
        actor.posX = x;
        actor.posY = Actor.roomBounds[room][2];
    }

    public void setColor(int rgb) {
        color = rgb;
    }

    public int getColor() {
        return color;
    }

    public void setFont(Font font) {
    }

    public void fillRect(int x, int y, int w, int h) {
        // Only fills record the current colour. The other shape calls are ignored.
        fills.add(color);
    }

    public void drawRect(int x, int y, int w, int h) {
    }

    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
    }

    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
    }

    public void fillArc(int x, int y, int w, int h, int start, int angle) {
    }

    public void drawArc(int x, int y, int w, int h, int start, int angle) {
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
    }

    public void drawString(String text, int x, int y, int anchor) {
        texts.add(text);
    }

    public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        // Only 32x32 regions count as map tiles.
        if (w == 32 && h == 32) {
            tiles++;
        }
    }
}
