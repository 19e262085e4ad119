/*
 * Gives tests the running MIDlet and helpers that feed keys and ticks straight into a GameCanvas,
 * so a test steps the game in place of its thread. start boots the emulator once per JVM and
 * caches the MIDlet; every other helper goes through it.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts TRL in MicroEmulator's headless mode, once per test JVM, and drives canvases as a
 * player would.
 */
public class EmulatorTestHelper {

    private static TRL midlet;

    public static synchronized TRL start() throws Exception {
        if (midlet == null) {
            // Headless AWT lets the emulator run on a machine with no display.
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--appclassloader", "system", "TRL"});
            // Polls up to 200 times at 50 ms, about 10 seconds, for the MIDlet to appear; after
            // that the cast runs anyway.
            for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof TRL); i++) {
                Thread.sleep(50);
            }
            midlet = (TRL) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /**
     * The canvas that the MIDlet's own start built and shows.
     */
    public static GameCanvas shownCanvas() throws Exception {
        return (GameCanvas) Display.getDisplay(start()).getCurrent();
    }

    /**
     * A canvas of its own, past the intro, in a new level; its loop is driven by tick.
     */
    public static GameCanvas newLevel() throws Exception {
        // This canvas's run is never started, so only the test's ticks move it. FIRE followed by
        // one tick leaves the intro and calls startLevel.
        GameCanvas game = new GameCanvas(start(), 20);
        game.init();
        press(game, Canvas.FIRE);
        game.tick();
        return game;
    }

    public static void press(GameCanvas game, int action) {
        // getKeyCode maps the game action back to a key, so keyPressed handles it as a real key.
        game.keyPressed(game.getKeyCode(action));
    }

    public static void release(GameCanvas game, int action) {
        game.keyReleased(game.getKeyCode(action));
    }

    /**
     * Ticks as the game loop does, every 20 ms, for ms milliseconds.
     */
    public static void play(GameCanvas game, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The loop runs on wall time, so the number of ticks depends on how long each tick takes.
        while (System.currentTimeMillis() < end) {
            game.tick();
            Thread.sleep(20);
        }
    }

    /**
     * Ticks until the condition holds, for ms milliseconds at most; returns whether it held.
     */
    public static boolean playUntil(GameCanvas game, BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            game.tick();
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * Leaves only the enemy at index in the level and puts the player at lane position y.
     */
    public static Gunner only(GameCanvas game, int index, float y) {
        Gunner[] enemies = game.level.enemies;
        for (int i = 0; i < enemies.length; i++) {
            if (i != index) {
                // Emptied slots are skipped by the canvas and the shots. The player is then put at
                // the floor height for y.
                enemies[i] = null;
            }
        }
        game.playerY = y;
        game.playerZ = game.level.floorHeight(y);
        return enemies[index];
    }

    public static void crouch(GameCanvas game) {
        press(game, Canvas.DOWN);
        game.tick();
    }

    public static void paint(GameCanvas game) {
        // Paints into an off-screen image the size of the canvas, so drawing runs without showing
        // anything.
        game.paint(Image.createImage(game.getWidth(), game.getHeight()).getGraphics());
    }
}
