import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the repaint thread and the single canvas; instance points at the most recent MIDlet built.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    private GameCanvas canvas;
    public static GameMIDlet instance = null;
    private Thread thread;

    public void startApp() {
    }

    /**
     * Asks for a repaint about every 80 ms and yields while it waits; any exception is swallowed
     * so the loop keeps running.
     */
    public void run() {
        while (true) {
            try {
                long tempt = System.currentTimeMillis();
                canvas.repaint();
                while (System.currentTimeMillis() - tempt < 80){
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
        thread.start();
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void destroyApp(boolean unconditional) {
    }
}
