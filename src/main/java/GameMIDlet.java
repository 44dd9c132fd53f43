import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the repaint thread and the single canvas; instance points at the most recent MIDlet built.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    private GameCanvas canvas;
    public static GameMIDlet instance = null;
    private volatile Thread thread;

    public void startApp() {
    }

    /**
     * Asks for a repaint about every 80 ms and yields while it waits; any exception is swallowed
     * so the loop keeps running until destroyApp.
     */
    public void run() {
        while (thread != null) {
            try {
                long start = System.currentTimeMillis();
                canvas.repaint();
                while (System.currentTimeMillis() - start < 80){
                    Thread.yield();
                }
            } catch (Exception e) {
            }
        }
    }

    public void pauseApp() {
    }

    public GameMIDlet() {
        GameMIDlet.instance = this;
        thread = new Thread(this);
        canvas = new GameCanvas();
        thread.start();
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void destroyApp(boolean unconditional) {
        thread = null;
    }
}
