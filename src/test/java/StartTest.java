import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheIntroThenFireStartsTheLevel() throws Exception {
        TRL midlet = EmulatorTestHelper.start();
        GameCanvas game = EmulatorTestHelper.shownCanvas();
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
}
