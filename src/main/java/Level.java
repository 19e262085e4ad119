/*
 * Copies the constant level tables into the canvas's flat arrays, where the canvas and floorHeight
 * read them back. The constructor builds the shared bullet models and sprites into game.scene, so
 * startLevel must create the World first. health drops through hurtPlayer, and the canvas rebuilds
 * the whole Level once it reaches zero.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Sprite3D;

/**
 * The one level: a lane of floors, blocks, ladder points and an exit zone, its enemies and shared
 * scene nodes, and the player's health and stance times. Positions along the lane are y, heights
 * are z.
 */
public class Level {

    /**
     * {type, left y, right y, height at left, height at right}; type 5 is a slope, others are flat.
     */
    private static final float[][] FLOORS = {
            {0, -5, 30, 0, 0},
            {5, 30, 40, 0, 2},
            {0, 40, 100, 2, 2},
    };
    /**
     * {type, flag (field 8), linked object (field 10), field 11, left y, bottom z, right y, top z}.
     * Type 0 is a block. Type-17 ladder points come in pairs linked to each other; field 11 is 2
     * until the ladder has been used. Type 19 is the exit zone of the mode-0 sniper.
     */
    private static final float[][] OBJECTS = {
            {0, 0, 0, 0, 14, 0, 15, 0.8f},
            {0, 0, 0, 0, 48, 2, 49, 2.8f},
            {19, 0, 0, 0, 53, 1, 55, 4},
            {17, 1, 4, 2, 62, 2, 63, 5},
            {17, 1, 3, 2, 62, 2, 63, 5},
            {17, 1, 6, 2, 65, 2, 66, 5},
            {17, 1, 5, 2, 65, 2, 66, 5},
            {17, 1, 8, 2, 68, 2, 69, 5},
            {17, 1, 7, 2, 68, 2, 69, 5},
            {17, 1, 10, 2, 87, 2, 88, 5},
            {17, 1, 9, 2, 87, 2, 88, 5},
            {17, 1, 12, 2, 90, 2, 91, 5},
            {17, 1, 11, 2, 90, 2, 91, 5},
            {17, 1, 14, 2, 93, 2, 94, 5},
            {17, 1, 13, 2, 93, 2, 94, 5},
    };
    /**
     * {type, mode, start direction (0 faces -y), x, z, y, platform width}.
     */
    private static final float[][] ENEMIES = {
            {0, 0, 0, 0, 0, 10, 0},
            {1, 0, 0, 0, 0, 18, 0},
            {2, 0, 0, 0, 0, 26, 6},
            {99, 0, 0, 0, 2, 45, 0},
            {99, 1, 0, 0, 2, 59, 0},
            {98, 0, 0, 0, 2, 76, 0},
            {100, 0, 0, 0, 2, 84, 0},
    };

    /**
     * Empty until spawnEnemies runs. Slots can be null later, and callers skip null slots.
     */
    public Gunner[] enemies = new Gunner[0];
    /**
     * The player's health; the level starts again at none.
     */
    public int health = 100;
    public Mesh bulletModel;
    public Mesh heavyBulletModel;
    public Mesh bossBulletModel;
    /**
     * GameCanvas sets standTime and crouchTime when the player stands up or crouches.
     */
    public long standTime;
    public long crouchTime;
    /**
     * How long the player must stay crouched before an enemy throws a grenade.
     */
    public long crouchDelay = 1000L;
    /**
     * GameCanvas sets retreat once the type-99 mode-0 enemy is at half health.
     */
    public boolean retreat;
    public Sprite3D stunIcon;
    public float stunOffset;
    public float stunStep = 0.1f;
    public Sprite3D dropItem;
    public float dropX;
    public float dropY;
    public float dropZ;
    public boolean dropActive;
    public long dropTime;
    private final GameCanvas game;

    /**
     * Fills the canvas's floor and object tables and builds the shared scene nodes. The enemies
     * come later, in spawnEnemies, because they read game.level while they are built.
     */
    public Level(GameCanvas game) {
        this.game = game;

        game.floorCount = FLOORS.length;
        game.floorData = new int[FLOORS.length * 3];
        game.floorBounds = new float[FLOORS.length * 4];
        for (int i = 0; i < FLOORS.length; i++) {
            // Only the type goes into floorData, so the other two ints per floor stay 0; the four
            // bounds are copied as they are.
            game.floorData[i * 3] = (int) FLOORS[i][0];
            System.arraycopy(FLOORS[i], 1, game.floorBounds, i * 4, 4);
        }

        game.objectCount = OBJECTS.length;
        game.objectData = new int[OBJECTS.length * 12];
        game.objectBounds = new float[OBJECTS.length * 5];
        for (int i = 0; i < OBJECTS.length; i++) {
            // Object fields 8, 10 and 11 go to the same offsets of the 12-int record, and the rest
            // stay 0. The four bounds fill the first four of the five floats.
            game.objectData[i * 12] = (int) OBJECTS[i][0];
            game.objectData[i * 12 + 8] = (int) OBJECTS[i][1];
            game.objectData[i * 12 + 10] = (int) OBJECTS[i][2];
            game.objectData[i * 12 + 11] = (int) OBJECTS[i][3];
            System.arraycopy(OBJECTS[i], 4, game.objectBounds, i * 5, 4);
        }

        // For example, ratio 4 and size 0.05 make a 0.05 by 0.2 quad; the boss bullet is 0.12 by
        // 0.36.
        bulletModel = game.createQuad(4, 0.05f);
        heavyBulletModel = game.createQuad(4, 0.08f);
        bossBulletModel = game.createQuad(3, 0.12f);
        game.grenadeSprite = sprite();
        game.explosionSprites = new Sprite3D[]{sprite(), sprite(), sprite()};
        stunIcon = sprite();
        dropItem = sprite();
        // The stun icon and the drop start hidden, although sprite has already added them to the
        // scene.
        stunIcon.setRenderingEnable(false);
        dropItem.setRenderingEnable(false);
    }

    /**
     * A sprite on a blank placeholder image, added to the scene.
     */
    private Sprite3D sprite() {
        // Every sprite is scaled and gets its own blank 8 by 8 image.
        Sprite3D sprite = new Sprite3D(true, new Image2D(Image2D.RGB, Image.createImage(8, 8)), new Appearance());
        game.scene.addChild(sprite);
        return sprite;
    }

    /**
     * Each enemy stands on a placeholder group of its own; its index in enemies is its slot.
     */
    public void spawnEnemies() {
        enemies = new Gunner[ENEMIES.length];
        for (int i = 0; i < ENEMIES.length; i++) {
            float[] e = ENEMIES[i];
            Group group = new Group();
            game.scene.addChild(group);
            // The row's fields are reordered for Gunner: position x, z, y, then platform width,
            // start direction, slot and type. Mode is set afterwards.
            enemies[i] = new Gunner(group, game, new float[]{e[3], e[4], e[5]}, e[6], (int) e[2], i, (int) e[0]);
            enemies[i].mode = (int) e[1];
        }
    }

    /**
     * Height of the floor under lane position y, interpolated along a slope; 0 off every floor.
     */
    public float floorHeight(float y) {
        // The first floor whose range holds y wins, so a shared edge such as y 30 takes the
        // earlier floor.
        for (int i = 0; i < game.floorCount; i++) {
            float left = game.floorBounds[i * 4];
            float right = game.floorBounds[i * 4 + 1];
            if (y >= left && y <= right) {
                float low = game.floorBounds[i * 4 + 2];
                // A linear blend: on the slope from 30 to 40 rising from 0 to 2, y 35 gives 0 + 2
                // * 5 / 10 = 1. On a flat floor the result is the same height everywhere.
                return low + (game.floorBounds[i * 4 + 3] - low) * (y - left) / (right - left);
            }
        }
        return 0.0f;
    }

    public void hurtPlayer(int damage) {
        // There is no lower bound, so health can go negative; the canvas checks for at most 0.
        health -= damage;
    }
}
