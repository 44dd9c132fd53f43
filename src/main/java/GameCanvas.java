/*
 * Runs the game's single screen as a state machine held in screenState. Each paint clears to
 * black, queues the current screen's sprites and texts into DrawQueue, sorts the queued slots by
 * depth, draws them and then empties the queue. Key presses are routed by screenState: the main
 * menu moves its cursor and picks a row, play passes keys to GameEngine or its in-level menu, and
 * the end screen returns to the menu. Picking a level goes through loading screen 10, which loads
 * the map and resets the engine before switching to screen 7. The best level is read from the
 * record store on construction and written back by saveGame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The one screen of the game; each paint is one frame. It queues the current screen (0 menu, 10
 * loading, 7 playing, 12 end) and draws the queue in depth order.
 */
public class GameCanvas extends Canvas {

    static GameEngine game;
    static byte screenState;
    /**
     * Its meaning depends on the screen: the cursor row on the main menu, the row (0 or 1) of the
     * in-level menu during play, and a paint counter on the loading screen; setScreen zeroes it.
     */
    static int screenStep;
    // the highest level reached, kept in the record store "save"
    static int bestLevel;
    static Font currentFont;
    static int lineHeight;
    /**
     * True exactly while screenState is 7, because setScreen sets it on every screen change.
     */
    static boolean levelActive;
    /**
     * While set, the controls box is drawn over the level and the next key press during play only
     * clears it; loading sets it only for level 6.
     */
    static boolean waitingInput;
    // x of the two menu arrows
    static int[] xPositions;

    // y of the first menu row's middle, and the rows' spacing
    private static final int MENU_TOP = 80;
    private static final int MENU_STEP = 20;
    /**
     * The lines shown in the controls box while waitingInput is set.
     */
    private static final String[] CONTROLS = {"Влево/вправо: идти", "Вверх/вниз: двери", "Огонь: действие", "1/3: предмет"};

    public GameCanvas() {
        setFullScreenMode(true);
        currentFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = currentFont.getHeight();
        SpriteData.loadGameData();
        bestLevel = 0;
        try {
            // Record 1 holds the best level in its first byte; opening with create set to false
            // throws when no store exists, and the catch then leaves bestLevel at 0.
            RecordStore store = RecordStore.openRecordStore("save", false);
            bestLevel = store.getRecord(1)[0];
            store.closeRecordStore();
        } catch (Exception e) {
            // nothing saved yet
        }
        game = new GameEngine();
        setScreen((byte) 0);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        switch (screenState) {
            case 0:
                drawMenu();
                break;
            case 10:
                DrawQueue.addText((byte) 4, "Загрузка...", 64, 80, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 100);
                // The first paint after setScreen(10) finds screenStep at 0, so it only queues the
                // loading text; the load runs on the second paint, which then switches to screen
                // 7.
                if (screenStep++ > 0) {
                    game.map.loadMap("level");
                    DrawQueue.loadMapImages(game.map.objectNames, 0);
                    game.reset();
                    MusicPlayer.playMusic(GameMap.level % 3);
                    setScreen((byte) 7);
                    // Only the training level waits under the controls box until a key.
                    waitingInput = GameMap.level == 6;
                }
                break;
            case 7:
                play();
                break;
            case 12:
                DrawQueue.addSpriteById(22, 64, 10, Graphics.HCENTER | Graphics.TOP, (byte) 0, 100);
                DrawQueue.addText((byte) 4, "Завершено", 64, 100, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 100);
                break;
        }
        // A stable insertion sort of the queued slots by depth, then drawn back to front
        int[] log = DrawQueue.drawLog;
        // Queue entries start at index 100, so a single entry needs no sorting and insertion
        // begins at 101; the strict > keeps equal depths in the order they were queued, e.g.
        // depths 50, 10, 50, 30 draw as 10, 30, 50, 50 with the two 50s in their original order.
        for (int i = 101; i < DrawQueue.drawCount; i++) {
            int slot = log[i];
            int j = i;
            for (; j > 100 && DrawQueue.depth[log[j - 1]] > DrawQueue.depth[slot]; j--) {
                log[j] = log[j - 1];
            }
            log[j] = slot;
        }
        for (int i = 100; i < DrawQueue.drawCount; i++) {
            DrawQueue.drawItem(g, log[i]);
        }
        // Dropping back to 100 empties the queue, so every frame queues its items afresh.
        DrawQueue.drawCount = 100;
    }

    private void drawMenu() {
        DrawQueue.addSpriteById(22, 64, 10, Graphics.HCENTER | Graphics.TOP, (byte) 0, 100);
        String[] rows = {"Играть", "Обучение", MusicPlayer.musicDisabled == 0 ? "Музыка: вкл" : "Музыка: выкл", "Выход"};
        for (int i = 0; i < rows.length; i++) {
            // MENU_TOP + i * MENU_STEP is the row's middle, and half a line height is taken off
            // for the top anchor: row 0 centres at y 80 and row 3 at y 140.
            DrawQueue.addText((byte) 4, rows[i], 64, MENU_TOP + i * MENU_STEP - lineHeight / 2,
                    Graphics.HCENTER | Graphics.TOP, i == screenStep ? 0x00FF00 : 0xFFFF00, 100);
        }
        drawCursor(screenStep);
    }

    private void play() {
        game.update();
        // advanceLevel may switch the screen, so the check below stops the level from being
        // rendered on the frame it is left.
        GameEngine.advanceLevel();
        // training goes back to the menu after the same wait as advanceLevel's
        if (GameMap.level == 6 && GameEngine.levelComplete && GameEngine.frameCounter - GameEngine.stateStartFrame >= 40) {
            setScreen((byte) 0);
        }
        if (screenState != 7) {
            return;
        }
        game.render();
        if (waitingInput) {
            int left = GameMap.cameraX + 4;
            int top = GameMap.cameraY + 30;
            int height = CONTROLS.length * lineHeight + 8;
            // Fill and outline share depth 100, and the stable sort keeps queue order, so the
            // outline is drawn over the fill.
            DrawQueue.addRect((byte) 1, left, top, 120, height, true, 20, 0, 100);
            DrawQueue.addRect((byte) 1, left, top, 120, height, false, 20, 0xFFFFFF, 100);
            for (int i = 0; i < CONTROLS.length; i++) {
                DrawQueue.addText((byte) 4, CONTROLS[i], left + 60, top + 4 + i * lineHeight,
                        Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 100);
            }
        }
    }

    protected void keyPressed(int key) {
        int action = getGameAction(key);
        switch (screenState) {
            case 0:
                if (action == UP || action == DOWN) {
                    // Adding 3 modulo 4 steps up with wraparound: UP from row 0 gives row 3, and
                    // DOWN from row 3 gives row 0.
                    screenStep = (screenStep + (action == UP ? 3 : 1)) % 4;
                } else if (action == FIRE) {
                    pick();
                }
                break;
            case 7:
                if (waitingInput) {
                    waitingInput = false;
                } else if (game.menuOpen) {
                    if (action == UP || action == DOWN) {
                        // The in-level menu has two rows: FIRE on row 0 reloads the current level
                        // through the loading screen, and row 1 returns to the main menu.
                        screenStep = 1 - screenStep;
                    } else if (action == FIRE) {
                        setScreen(screenStep == 0 ? (byte) 10 : (byte) 0);
                    }
                } else if (key == KEY_NUM1 || key == KEY_NUM3) {
                    select(key == KEY_NUM1 ? -1 : 1);
                } else {
                    game.steerPlayer(action);
                }
                break;
            case 12:
                setScreen((byte) 0);
                break;
        }
    }

    protected void keyReleased(int key) {
        if (screenState == 7) {
            game.releasePlayer(getGameAction(key));
        }
    }

    private void pick() {
        switch (screenStep) {
            case 0:
                // The play row resumes at the best level reached rather than at level 0.
                GameMap.level = bestLevel;
                setScreen((byte) 10);
                break;
            case 1:
                GameMap.level = 6;
                setScreen((byte) 10);
                break;
            case 2:
                // The music row flips between 0 and 1 and stops the current tune when music
                // becomes disabled.
                MusicPlayer.musicDisabled = 1 - MusicPlayer.musicDisabled;
                if (MusicPlayer.musicDisabled != 0) {
                    MusicPlayer.stopMusic();
                }
                break;
            default:
                GameMIDlet.instance.destroyApp(true);
                GameMIDlet.instance.notifyDestroyed();
        }
    }

    // Moves the inventory selection; scrollOffset keeps it in the 3 visible slots
    private void select(int step) {
        int index = game.selectedIndex + step;
        // An out-of-range step is ignored, so the selection never wraps, and nothing changes when
        // the inventory is empty.
        if (index >= 0 && index < game.inventory.size()) {
            game.selectedIndex = index;
            // This clamps the offset between index-2 and index: with the offset at 0 and the index
            // moving to 3, max(1, min(0, 3)) gives 1, so slots 1 to 3 show.
            game.scrollOffset = Math.max(index - 2, Math.min(game.scrollOffset, index));
        }
    }

    static void setScreen(byte s) {
        screenState = s;
        screenStep = 0;
        levelActive = s == 7;
        // Going back to the main menu always stops the music.
        if (s == 0) {
            MusicPlayer.stopMusic();
        }
    }

    // The two arrows beside menu row row, the right one mirrored
    static void drawCursor(int row) {
        // The arrows use the same row middle as the menu texts.
        int y = MENU_TOP + row * MENU_STEP;
        DrawQueue.addSpriteById(0, xPositions[0], y, Graphics.HCENTER | Graphics.VCENTER, (byte) 0, 100);
        DrawQueue.addSpriteById(0, xPositions[1], y, Graphics.HCENTER | Graphics.VCENTER, (byte) 1, 100);
    }

    static void saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            byte[] data = {(byte) bestLevel};
            // A new store gets its first record with ID 1, which the constructor and later saves
            // read and overwrite.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
