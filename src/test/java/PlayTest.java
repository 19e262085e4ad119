/*
 * Plays single enemy behaviours on one level in the emulator, driven through EmulatorTestHelper. A
 * test usually keeps one enemy with only(), then sets the player up by crouching or by writing
 * playerY and playerZ. It then runs game.tick() directly, or through play and playUntil, whose
 * result says whether the condition came true within the given limit. Results are read from the
 * level's health, enemy fields such as state, direction and y + offsetY, and the rendering flags
 * of scene nodes.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {

    private final GameCanvas game;

    /**
     * JUnit 4 makes a new PlayTest for each test method, so each test gets its own fresh level and
     * never sees another test's removed enemies or moved player.
     */
    public PlayTest() throws Exception {
        game = EmulatorTestHelper.newLevel();
    }

    @Test
    public void guardSeesThePlayerAndItsShotsHurtHimUntilTheLevelStartsAgain() throws Exception {
        Gunner guard = EmulatorTestHelper.only(game, 0, 5);
        assertTrue(EmulatorTestHelper.playUntil(game, () -> game.level.health < 100, 4000));
        assertTrue(guard.detected);
        // The loss must be a whole number of guard shots: at health 100 - 2 * GUARD_POWER the
        // remainder is 0, while damage from anything else would generally leave one.
        assertEquals(0, (100 - game.level.health) % Settings.GUARD_POWER);

        Level level = game.level;
        // Hurting by exactly the health left brings it to zero. The next tick must then swap in a
        // new Level object at full health with the player back at y 0, and the new object is
        // checked by identity.
        level.hurtPlayer(level.health);
        game.tick();
        assertNotSame(level, game.level);
        assertEquals(100, game.level.health);
        assertEquals(0, game.playerY, 0.0f);
    }

    @Test
    public void archerFiresCrouchedAndHitsACrouchedPlayer() throws Exception {
        EmulatorTestHelper.only(game, 1, 13);
        EmulatorTestHelper.crouch(game);
        assertTrue(EmulatorTestHelper.playUntil(game, () -> game.level.health < 100, 5000));
        assertEquals(0, (100 - game.level.health) % Settings.ARCHER_POWER);
    }

    @Test
    public void farBouncerIsFrozenAndNearItPatrolsAndTurnsAtTheEnd() throws Exception {
        Gunner bouncer = EmulatorTestHelper.only(game, 2, -5);
        // Far from the player the bouncer must stay put: after 300 ms, y + offsetY, the position
        // these checks read, is still 26.
        EmulatorTestHelper.play(game, 300);
        assertEquals(26, bouncer.y + bouncer.offsetY, 0.0f);

        game.playerY = 40;
        game.playerZ = 2;
        assertTrue(EmulatorTestHelper.playUntil(game, () -> bouncer.direction == 1, 6000));
        float turnedAt = bouncer.y + bouncer.offsetY;
        // It must have walked more than 3 units down from 26 before turning, so the turn is not
        // made on the spot; 800 ms later it must be heading back up.
        assertTrue(turnedAt < 26 - 3);
        EmulatorTestHelper.play(game, 800);
        assertTrue(bouncer.y + bouncer.offsetY > turnedAt);
    }

    @Test
    public void bossRetreatsToALadderUsesItOnceAndLeavesItsDrop() throws Exception {
        Gunner boss = EmulatorTestHelper.only(game, 6, 82);
        assertTrue(EmulatorTestHelper.playUntil(game, () -> boss.laddersUsed[0], 4000));
        assertEquals(63, boss.state);
        assertTrue(boss.y + boss.offsetY >= 87);
        assertTrue(EmulatorTestHelper.playUntil(game, () -> boss.state != 63, 1000));
        assertEquals(-1, boss.direction);
        assertEquals(1, game.objectData[9 * 12 + 11]);
        assertEquals(1, game.objectData[10 * 12 + 11]);
        assertFalse(boss.laddersUsed[1]);

        boss.receiveHit(Settings.BOSS_HEALTH);
        assertTrue(game.level.dropActive);
        assertEquals(boss.y + boss.offsetY, game.level.dropY, 0.0f);
        assertTrue(game.level.dropItem.isRenderingEnabled());
    }

    @Test
    public void snipersRetreatToALadderAndAtHalfHealthToTheExit() throws Exception {
        Gunner ladderSniper = game.level.enemies[4];
        Gunner exitSniper = game.level.enemies[3];
        EmulatorTestHelper.only(game, 4, 57);
        // only() took enemies[3] out of the level, so the exit sniper is put back by hand to keep
        // both snipers in play.
        game.level.enemies[3] = exitSniper;

        // BOSS_HEALTH / 2 - 1 and then 1 add up to exactly BOSS_HEALTH / 2 (were it 15: 6, then 1,
        // making 7). Retreat must stay off one point short and come on at the point that reaches
        // half.
        exitSniper.receiveHit(Settings.BOSS_HEALTH / 2 - 1);
        EmulatorTestHelper.play(game, 300);
        assertFalse(game.level.retreat);
        exitSniper.receiveHit(1);
        assertTrue(EmulatorTestHelper.playUntil(game, () -> ladderSniper.laddersUsed[0], 4000));
        assertEquals(63, ladderSniper.state);
        assertTrue(game.level.retreat);
        assertTrue(EmulatorTestHelper.playUntil(game, () -> game.level.enemies[3] == null, 5000));
        assertTrue(exitSniper.y + exitSniper.offsetY >= 53);
    }

    @Test
    public void leaderThrowsAGrenadeWhenThePlayerCrouches() throws Exception {
        Gunner leader = EmulatorTestHelper.only(game, 5, 70);
        EmulatorTestHelper.play(game, 1500);
        assertFalse(game.grenadeSprite.isRenderingEnabled());
        EmulatorTestHelper.crouch(game);
        assertTrue(EmulatorTestHelper.playUntil(game, () -> game.grenadeSprite.isRenderingEnabled(), 5000));
        assertFalse(leader.isUp);
    }

    @Test
    public void guardGrenadeBouncesThenBlastsACrouchedPlayer() throws Exception {
        EmulatorTestHelper.only(game, 0, 6);
        EmulatorTestHelper.crouch(game);
        float[] position = new float[3];
        // lowest holds the smallest second coordinate the grenade has reached; the loop ticks by
        // hand every 20 ms until the player is hurt or 7 s pass.
        float lowest = Float.MAX_VALUE;
        boolean bounced = false;
        long end = System.currentTimeMillis() + 7000;
        while (game.level.health == 100 && System.currentTimeMillis() < end) {
            game.tick();
            if (game.grenadeSprite.isRenderingEnabled()) {
                game.grenadeSprite.getTranslation(position);
                // A bounce counts once the grenade has been below 0.5 and then rises more than 0.1
                // above its lowest: lowest 0.2 and then 0.35 sets it, 0.25 does not.
                bounced |= lowest < 0.5f && position[1] > lowest + 0.1f;
                lowest = Math.min(lowest, position[1]);
            }
            Thread.sleep(20);
        }
        assertTrue(bounced);
        assertEquals(100 - Settings.BLAST_DAMAGE, game.level.health);
        // The explosion plays for its 300 ms, not twice that
        assertTrue(EmulatorTestHelper.playUntil(game,
                () -> Arrays.stream(game.explosionSprites).noneMatch(s -> s.isRenderingEnabled()), 500));
    }

    @Test
    public void enemyFacingBackTurnsItsModelOffsetHalfAround() {
        Gunner guard = EmulatorTestHelper.only(game, 0, 5);
        guard.freezeTime = 0;
        guard.direction = -1;
        guard.group.setTranslation(1, 0, 2);
        guard.render();
        float[] position = new float[3];
        guard.group.getTranslation(position);
        // With direction -1 the (1, 0, 2) set before render comes out negated, at x - 1 and, on
        // the scene's third axis, y + offsetY - 2.
        assertEquals(guard.x - 1, position[0], 1e-4f);
        assertEquals(guard.y + guard.offsetY - 2, position[2], 1e-4f);
    }

    @Test
    public void kickStunsAnEnemyInReachUntilTheKickEnds() throws Exception {
        Gunner guard = EmulatorTestHelper.only(game, 0, 9);
        EmulatorTestHelper.press(game, Canvas.GAME_A);
        // One tick is enough: the kick must take exactly 15 health and stun the guard on the frame
        // of the press.
        game.tick();
        assertEquals(Settings.GUARD_HEALTH - 15, guard.health);
        assertTrue(guard.hurt);
        assertTrue(game.level.stunIcon.isRenderingEnabled());
        EmulatorTestHelper.play(game, 500);
        assertFalse(guard.hurt);
    }

    @Test
    public void playerShotsKillAnEnemyThatBlinksThenVanishesAndTheDamageIsCounted() throws Exception {
        Gunner guard = EmulatorTestHelper.only(game, 0, 8);
        EmulatorTestHelper.press(game, Canvas.GAME_B);
        game.tick();
        while (guard.isAlive()) {
            EmulatorTestHelper.press(game, Canvas.FIRE);
            EmulatorTestHelper.play(game, 100);
        }
        // The counted damage must equal GUARD_HEALTH, what the guard had, however the shots
        // divided it.
        assertEquals(Settings.GUARD_HEALTH, game.damageCounter.total);
        assertTrue(EmulatorTestHelper.playUntil(game, () -> !guard.visible, 3000));
        assertTrue(EmulatorTestHelper.playUntil(game, () -> guard.state == 200, 2000));
        assertFalse(guard.group.isRenderingEnabled());
    }

    @Test
    public void enemyShotInFlightDuringAPauseGoesOnFromWhereItWas() throws Exception {
        Gunner guard = EmulatorTestHelper.only(game, 0, 5);
        assertTrue(EmulatorTestHelper.playUntil(game, () -> guard.state == 54, 4000));
        int health = game.level.health;
        // The loop's resume: the paused span passes, then every enemy's clock skips it
        Thread.sleep(500);
        guard.advanceTime(500);
        game.tick();
        // The tick right after the skipped pause must not land the shot, yet the shot must still
        // land within the next 1000 ms.
        assertEquals(health, game.level.health);
        assertTrue(EmulatorTestHelper.playUntil(game, () -> game.level.health < health, 1000));
    }

    @Test
    public void sniperWithEveryLadderUseSpentStaysAfterABigLoss() throws Exception {
        Gunner sniper = EmulatorTestHelper.only(game, 4, 53);
        sniper.laddersUsed[0] = sniper.laddersUsed[1] = sniper.laddersUsed[2] = true;
        // One point over HEALTH_DROP_LIMIT is a big loss; with all three ladder uses spent, the
        // sniper must neither ascend nor enter state 62.
        sniper.receiveHit(Settings.HEALTH_DROP_LIMIT + 1);
        EmulatorTestHelper.play(game, 500);
        assertFalse(sniper.ascending);
        assertNotEquals(62, sniper.state);
    }
}
