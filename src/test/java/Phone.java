import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.microemu.app.Headless;

// Starts the real MIDlet once in this test JVM, in MicroEmulator's headless mode,
// and plays it as a user does: keys on the game's canvas, then the states polled.
final class Phone {

    /**
     * Key codes as the canvas gets them: negative for arrows, fire and soft keys; 42 is MIDP's
     * KEY_STAR.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

    private static boolean started;

    /**
     * Every test class calls this, but only the first call in a JVM starts the MIDlet. Later
     * classes find the game as earlier ones left it.
     */
    static synchronized void start() {
        if (!started) {
            started = true;
            // The system class loader makes GameMidlet here the MIDlet's own class, so its statics
            // are the game's. The record store lives in memory and is empty on each run.
            Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "GameMidlet"});
        }
    }

    /**
     * Gives null while the MIDlet has no canvas: before its start or after Exit.
     */
    static Object canvasField(String name) throws Exception {
        Field field = GameLoopCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return GameMidlet.gameCanvas == null ? null : field.get(GameMidlet.gameCanvas);
    }

    static int screen() throws Exception {
        Object id = canvasField("screenId");
        return id == null ? 0 : (Integer) id;
    }

    static GameScreen gameScreen() throws Exception {
        return (GameScreen) canvasField("gameScreen");
    }

    static VideoPoker table() throws Exception {
        return (VideoPoker) canvasField("videoPoker");
    }

    /**
     * Press and release at once, on the test thread. A held key needs keyPressed alone.
     */
    static void press(int key) {
        GameMidlet.gameCanvas.keyPressed(key);
        GameMidlet.gameCanvas.keyReleased(key);
    }

    /**
     * Polls every 5 ms and fails after 20 seconds, naming what it waited for.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    // Waits until screen id (3 the main menu, 12 the languages) has slid in.
    static GameScreen awaitMenu(int id) throws Exception {
        await("menu " + id, () -> screen() == id && gameScreen() != null && gameScreen().state == 2);
        return gameScreen();
    }

    static GameScreen awaitScreen(int id) throws Exception {
        await("screen " + id, () -> screen() == id && gameScreen() != null);
        return gameScreen();
    }

    static VideoPoker awaitTable() throws Exception {
        await("the table", () -> screen() == 5 && table() != null);
        return table();
    }

    // Moves the main menu's choice to item and fires on it.
    static void choose(int item) throws Exception {
        GameScreen menu = awaitMenu(3);
        while (menu.selected > item) {
            press(UP);
        }
        while (menu.selected < item) {
            press(DOWN);
        }
        press(FIRE);
    }

    // From the table: pause, then save and go to the menu.
    static GameScreen toMenu() throws Exception {
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        return awaitMenu(3);
    }

    // Saves a start as the game does: stage, bet and credits.
    static void save(int stage, int bet, int credits) {
        GameMidlet.saveStage = stage;
        GameMidlet.saveBet = bet;
        GameMidlet.saveCredits = credits;
        GameMidlet.saveGame();
    }

    // The record store's save: stage, bonus, reached stage, bet, credits.
    static int[] saved() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameMidlet.readRecord("rms_data")));
        int[] values = new int[5];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    static int pixel(FontSheet sheet, int frame, int x, int y) {
        int[] argb = new int[1];
        sheet.getFrame(frame).getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }
}
