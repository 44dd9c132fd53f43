/*
 * Starts the real MIDlet through the headless host, waits for its GameCanvas to become the current
 * screen, then selects the menu's exit row and waits for the host to drop the MIDlet's context.
 * The canvas appears only after the host starts the MIDlet, so the test polls for it rather than
 * reading it at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet as the host starts it; a JVM of its own (surefire reuseForks=false). */
public class StartTest {

    @Test
    public void startsAtTheMenuAndItsExitRowDestroysTheMIDlet() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
        Displayable shown = null;
        // Polls every 100 ms, up to 100 times, until GameMIDlet.instance exists and its display
        // shows a GameCanvas.
        for (int i = 0; i < 100 && !(shown instanceof GameCanvas); i++) {
            Thread.sleep(100);
            shown = GameMIDlet.instance == null ? null : Display.getDisplay(GameMIDlet.instance).getCurrent();
        }
        GameCanvas canvas = (GameCanvas) shown;
        assertEquals(0, GameCanvas.screenState);
        assertNotNull(MIDletBridge.getMIDletContext(GameMIDlet.instance));
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        // One UP press from the opening menu moves the selection to step 3.
        assertEquals(3, GameCanvas.screenStep);
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        // The context goes null once the MIDlet is destroyed; the test waits up to 50 polls of 100
        // ms for that.
        for (int i = 0; i < 50 && MIDletBridge.getMIDletContext(GameMIDlet.instance) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(MIDletBridge.getMIDletContext(GameMIDlet.instance));
    }
}
