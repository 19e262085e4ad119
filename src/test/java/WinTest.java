/*
 * Kills the boss with one hit and walks the player onto its drop, expecting cut scene mode 2 with
 * the texts[10] prompt. Fire must then end the game, so TRL is neither running nor the current
 * MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class WinTest {

    @Test
    public void pickingUpTheBossDropShowsTheOutroAndFireEndsTheGame() throws Exception {
        GameCanvas game = EmulatorTestHelper.newLevel();
        Gunner boss = game.level.enemies[6];
        boss.receiveHit(Settings.BOSS_HEALTH);
        assertTrue(game.level.dropActive);

        game.playerY = boss.y - 2;
        EmulatorTestHelper.press(game, Canvas.RIGHT);
        // At most 100 ticks, so a missed pickup fails rather than hangs.
        for (int i = 0; i < 100 && game.cutScene == null; i++) {
            game.tick();
        }
        assertEquals(2, game.cutScene.mode);
        EmulatorTestHelper.paint(game);
        assertEquals(game.texts[10], game.prompt);

        EmulatorTestHelper.press(game, Canvas.FIRE);
        game.tick();
        assertFalse(EmulatorTestHelper.start().bRunning);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof TRL);
    }
}
