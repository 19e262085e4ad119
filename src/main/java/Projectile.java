/*
 * Moves a shot along the lane by elapsed time on each update, tests the step against its targets,
 * and copies the position into a private node on render. fire arms the shot, update moves it and
 * resolves hits, and render shows or hides the node. The canvas skips update while a player shot
 * is inactive but still renders it, which hides the node.
 */
import javax.microedition.m3g.Node;

/**
 * A shot flying along the lane. An enemy's shot hurts the player it reaches and the player's shot
 * hits the first living enemy it reaches; either ends on a hit or past its range. It keeps its own
 * clock, which advanceTime shifts over a pause.
 */
public class Projectile {

    /**
     * Units per ms; a shot crosses SIGHT_RANGE in 400 ms.
     */
    private static final float SPEED = 0.02f;
    /**
     * Shots end more than 16 units from where they were fired.
     */
    private static final float RANGE = 2 * Settings.SIGHT_RANGE;
    /**
     * A target is reached when the path of one update passes within this distance of it.
     */
    private static final float HIT_RADIUS = 0.4f;
    public static final float STAND_HEIGHT = 1.8f;
    public static final float CROUCH_HEIGHT = 1.0f;

    private final GameCanvas game;
    private final boolean playerShot;
    private final int power;
    private final Node node;
    private boolean active;
    private float x;
    /**
     * Height, as in Gunner: z is height and y the lane position.
     */
    private float z;
    private float y;
    private float startY;
    private int direction;
    private long lastUpdate;

    /**
     * The model is shared, so each shot flies its own copy. owner is the enemy that fires it, null
     * for the player's shots.
     */
    public Projectile(Node model, GameCanvas game, boolean playerShot, Gunner owner, int power) {
        this.game = game;
        this.playerShot = playerShot;
        this.power = power;
        // The copy lets shots built from one model sit at different places.
        node = (Node) model.duplicate();
        node.setRenderingEnable(false);
        game.scene.addChild(node);
    }

    public void fire(float x, float z, float y, int direction) {
        this.x = x;
        this.z = z;
        this.y = y;
        startY = y;
        this.direction = direction;
        lastUpdate = System.currentTimeMillis();
        active = true;
    }

    public boolean isActive() {
        return active;
    }

    public void update() {
        long now = System.currentTimeMillis();
        float from = y;
        // The distance is speed times elapsed ms, so 20 ms moves 0.4 units.
        y += direction * SPEED * (now - lastUpdate);
        lastUpdate = now;

        if (playerShot) {
            Gunner[] enemies = game.level.enemies;
            // The first living enemy in slot order that the step reaches takes the hit, even if
            // another enemy is nearer.
            for (int i = 0; i < enemies.length; i++) {
                Gunner e = enemies[i];
                if (e != null && e.isAlive() && reaches(from, e.y + e.offsetY, e.z, e.isUp)) {
                    active = false;
                    e.receiveHit(power);
                    return;
                }
            }
        } else if (reaches(from, game.playerY + game.playerOffsetY, game.playerZ + game.playerOffsetZ, game.playerState != 32)) {
            active = false;
            game.level.hurtPlayer(power);
            return;
        }
        if (Math.abs(y - startY) > RANGE) {
            active = false;
        }
    }

    /**
     * True when the step from -> y passes the target's lane position and the shot's height is
     * within the target's body; a crouched body is CROUCH_HEIGHT high.
     */
    private boolean reaches(float from, float targetY, float targetZ, boolean standing) {
        float height = standing ? STAND_HEIGHT : CROUCH_HEIGHT;
        // The swept interval is widened by HIT_RADIUS on both sides, so a long step cannot pass
        // through a target. A step from 10 to 10.4 catches targets between 9.6 and 10.8.
        return targetY >= Math.min(from, y) - HIT_RADIUS && targetY <= Math.max(from, y) + HIT_RADIUS &&
                z >= targetZ && z <= targetZ + height;
    }

    public void render() {
        if (active) {
            // The node's axes are (x, height, lane), so y goes last.
            node.setTranslation(x, z, y);
        }
        node.setRenderingEnable(active);
    }

    public void advanceTime(long delta) {
        // Only the clock moves, so the next update leaves the shifted span out of its step.
        lastUpdate += delta;
    }
}
