/*
 * Runs the MIDlet's own canvas and thread, then pauses and resumes the MIDlet. It checks that the
 * player stands still while paused, that the last effect is stopped and started again, that enemy
 * 0's lostSightTime moves forward by the pause, and that speed is 20 again.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseStopsTheLoopAndTheSoundAndResumeShiftsTheEnemiesClocks() throws Exception {
        TRL midlet = EmulatorTestHelper.start();
        GameCanvas game = EmulatorTestHelper.shownCanvas();
        // FIRE leaves the intro, and the 200 ms lets the loop tick into the level.
        EmulatorTestHelper.press(game, Canvas.FIRE);
        Thread.sleep(200);

        // A player that records its calls, since this machine has no audio line
        final List<String> calls = new ArrayList<String>();
        Player effect = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[]{Player.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName());
                        if (method.getName().equals("getState")) {
                            // getState reports STARTED while the last start is newer than the last
                            // stop, so Sound.stop sees a playing effect.
                            return calls.lastIndexOf("start") > calls.lastIndexOf("stop") ? Player.STARTED : Player.PREFETCHED;
                        }
                        // Methods that return long get 0; every other call returns null.
                        return method.getReturnType() == long.class ? Long.valueOf(0) : null;
                    }
                });
        game.sound.play(effect);
        // RIGHT stays held, so the player keeps walking until the pause.
        EmulatorTestHelper.press(game, Canvas.RIGHT);
        Thread.sleep(200);
        long lostSight = game.level.enemies[0].lostSightTime;

        midlet.pauseApp();
        assertEquals("stop", calls.get(calls.size() - 1));
        // The extra 100 ms lets a tick already under way finish before the position is read.
        Thread.sleep(100);
        float y = game.playerY;
        Thread.sleep(400);
        assertEquals(y, game.playerY, 0.0f);

        midlet.startApp();
        assertEquals("start", calls.get(calls.size() - 1));
        Thread.sleep(200);
        assertTrue(game.playerY > y);
        // About 500 ms pass between pauseApp and startApp, and the shifted clock must gain at
        // least 400.
        assertTrue(game.level.enemies[0].lostSightTime - lostSight >= 400);
        assertEquals(20, game.speed);
    }
}
