/*
 * Checks the intro in the emulator: starting the MIDlet fills the loading bar and opens cut scene
 * mode 1, and fire replaces it with a level. The other tests build their own GameCanvas, call
 * init, drive the intro by painting alone and check which of texts the prompt points at.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheIntroThenFireStartsTheLevel() throws Exception {
        TRL midlet = EmulatorTestHelper.start();
        GameCanvas game = EmulatorTestHelper.shownCanvas();
        // The sleep gives startup time to fill the bar and open the intro before anything is read.
        Thread.sleep(200);
        assertTrue(midlet.bRunning);
        assertEquals(100, game.loadingBar.progress);
        assertEquals(1, game.cutScene.mode);
        EmulatorTestHelper.paint(game);
        assertEquals(game.texts[5], game.prompt);

        EmulatorTestHelper.press(game, Canvas.FIRE);
        Thread.sleep(200);
        assertNull(game.cutScene);
        assertNotNull(game.level.enemies[0]);
    }

    @Test
    public void introPromptBlinksOnceTheLastLineIsInView() throws Exception {
        GameCanvas game = new GameCanvas(EmulatorTestHelper.start(), 20);
        game.init();
        boolean shown = false;
        boolean cleared = false;
        // Each paint scrolls the text one pixel up; 400 bring the last line into view.
        for (int i = 0; i < 400; i++) {
            EmulatorTestHelper.paint(game);
        }
        long end = System.currentTimeMillis() + 2100;
        while (System.currentTimeMillis() < end) {
            EmulatorTestHelper.paint(game);
            // Once the last line is in view texts[5] must not come back, and within 2.1 s the
            // prompt must be seen both as texts[10] and as null.
            assertNotSame(game.texts[5], game.prompt);
            shown |= game.prompt == game.texts[10];
            cleared |= game.prompt == null;
            Thread.sleep(20);
        }
        assertTrue(shown && cleared);
    }

    @Test
    public void introTextEndingInBlankLinesOrHoldingAWordWiderThanTheScreenIsLaidOut() throws Exception {
        GameCanvas game = new GameCanvas(EmulatorTestHelper.start(), 20);
        game.init();
        Field text = CutScene.class.getDeclaredField("text");
        text.setAccessible(true);
        // The private text is swapped through reflection; a short text ending in blank lines must
        // still give the texts[5] prompt on its first paint.
        text.set(game.cutScene, new StringBuffer("One.\nTwo.\nThree.\n\n"));
        EmulatorTestHelper.paint(game);
        assertEquals(game.texts[5], game.prompt);

        StringBuffer word = new StringBuffer("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW");
        // A positive end means a line is cut inside a word wider than the screen, rather than
        // ending at 0.
        assertTrue(game.cutScene.findLineEnd(0, word, game.getWidth()) > 0);
    }
}
