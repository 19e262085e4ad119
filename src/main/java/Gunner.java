/*
 * Drives every enemy kind through one numbered state machine. update runs the behaviour routine
 * for the type (0, 1, 2, 98, 99 or 100), which compares the enemy with the player fields on the
 * world, decides whether it sees the player, and sets states to aim, crouch, fire, throw grenades,
 * reload, patrol or climb away. advanceFrame steps frame through the state's range in
 * GameCanvas.animFrames and picks the follow-up state at its end. applyAnimation applies per-state
 * effects, and render moves the model and steps the owned grenades and projectiles. All of them
 * share state, frame, offsetY and millisecond timestamps, which advanceTime shifts after a pause.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;

// Represents enemy entities in the game (guards, archers, sniper, bouncers, bosses).
public class Gunner {

    /**
     * Source of the player's position and state, the level, the scene and the sounds.
     */
    public GameCanvas world;
    public Random random = new Random();
    public int power;
    public int type;
    public int slot;
    public Group group;
    /**
     * Numbered state. Values below 100 index pairs of first and last frame in
     * GameCanvas.animFrames; die sets 40, and the death blink ends in 200.
     */
    public int state;
    /**
     * render places the group at (x, z, y + offsetY), so z is the height and y the position along
     * the walk axis that the player's playerY is compared with.
     */
    public float x;
    public float z;
    public float y;
    /**
     * spawnZ and spawnY keep the spawn position; the bouncer patrol is measured from spawnY.
     */
    public float spawnZ;
    public float spawnY;
    /**
     * Movement made so far within a walking or climbing animation; setState folds it into y.
     */
    public float offsetY;
    public int frame;
    private long stateStartTime;
    private float animSpeed;
    private float prevOffsetY;
    private boolean pendingReset;
    private int prevFrame;
    private int maxAmmo;
    /**
     * Rounds left before a reload; burstLeft is how many of them the current burst still fires.
     */
    private int ammo;
    private int burstLeft;
    /**
     * Millisecond timestamps from System.currentTimeMillis; advanceTime moves them forward by a
     * pause so that elapsed-time checks skip it.
     */
    private long lastShotTime;
    private boolean alerted = false;
    /**
     * Length of a reload before tryFinishReload refills ammo; it is doubled for type 1.
     */
    private long reloadWindow;
    private long reloadStartTime;
    private boolean reloading;
    /**
     * Set when a detected player is behind the enemy; advanceFrame consumes it by flipping
     * direction at the end of certain animations.
     */
    private boolean turnPending;
    /**
     * Set by beginAttack; at the end of state 23 it routes into the grenade throw 39, whose end
     * clears it.
     */
    private boolean firing;
    private long lastTurnTime;
    /**
     * Used only by type 1: the time spent in state 0 between idle turn-arounds.
     */
    private long idleDelay;
    /**
     * Set once the bouncer passes spawnY + bounceRange (High) or spawnY - bounceRange (Low); they
     * start the pause at that end.
     */
    private boolean peakedHigh = false;
    private boolean peakedLow = false;
    /**
     * Start and length of the pause at a patrol end.
     */
    private long bounceStart;
    private long bounceDuration;
    private float bounceRange;
    private long stunStart;
    private long stunDuration;
    /**
     * Set by takeDamage; render clears it after stunDuration and makes a living enemy face the
     * player.
     */
    private boolean stunned;
    /**
     * Once takeDamage sets it, later takeDamage calls are ignored.
     */
    public boolean hurt;
    private int maxHealth;
    public int health;
    /**
     * Health when the last climb-away started or ended; a drop of more than healthDropLimit below
     * it starts another climb.
     */
    public int healthMark;
    private int healthDropLimit;
    /**
     * Facing along y, +1 or -1; shots and grenades travel this way.
     */
    public int direction;
    /**
     * Whether the enemy stands (true) or crouches; most behaviour routines switch it after the
     * player's crouch or stand timing.
     */
    public boolean isUp;
    /**
     * Three grenades sharing world.grenadeSprite; shots holds three projectiles.
     */
    private Bullet[] bullets;
    private Projectile[] shots;
    private Mesh marker;
    private long lastFireTime;
    private long lastAttackTime;
    private int bulletIndex;
    private long deathStart;
    private long blinkTime;
    private boolean blinkOn;
    public boolean detected;
    public boolean wasHit = false;
    /**
     * When detection was last lost; within chaseTimeout of it the enemy keeps aiming.
     */
    public long lostSightTime;
    public long chaseTimeout;
    /**
     * Read only by the type 99 routine, where 1 selects the ladder climb-away.
     */
    public int mode;
    private boolean lastDetected;
    /**
     * ascending stays true while a type 99 or 100 enemy climbs away; finished is set once it has
     * grabbed the ladders and blocks a new climb until cleared.
     */
    public boolean ascending = false;
    public boolean finished = false;
    /**
     * Cleared at the end of the death blink, after which render skips the model.
     */
    public boolean visible;
    /**
     * When set, applyAnimation skips the death sequence and advanceFrame returns state 40 to 0.
     */
    private boolean respawning;
    private float[] tmpPos = new float[3];
    /**
     * Above Settings.FREEZE_LIMIT, update, advanceFrame and applyAnimation do nothing, and render
     * only steps bullets and projectiles.
     */
    public float freezeTime;
    public Sprite3D healthIcon;
    public Slot[] slots = new Slot[6];
    public Transform scratch;
    public float[] matrixA;
    public float[] matrixB;
    public Transform scratch2;
    /**
     * Object indices of the two ladders found by tryGrabLadder, or -1 when none are held.
     */
    private int[] ladderIndices;
    /**
     * Three ladder uses; once all are true hasLadderUseLeft is false and no further retreat starts.
     */
    public boolean[] laddersUsed;
    private float standHeight;
    private int yaw;

    /**
     * pos holds x, z and y in that order; startDir 0 faces -1 and any other value faces +1. type
     * selects health, power, reload window and projectile model.
     */
    public Gunner(Group enemyGroup, GameCanvas gc, float[] pos, float platformWidth, int startDir, int spawnIdx, int type) {


        // Scratch variables
        scratch = new Transform();
        matrixA = new float[16];
        matrixB = new float[16];
        scratch2 = new Transform();
        ladderIndices = new int[]{-1, -1};
        laddersUsed = new boolean[]{false, false, false};
        standHeight = 1.5f;

        this.type = type;
        world = gc;
        this.maxAmmo = Settings.MAX_AMMO;
        this.ammo = maxAmmo;
        burstLeft = 0;
        reloading = false;
        reloadStartTime = 0L;
        lastFireTime = 0L;
        lastShotTime = 0;
        firing = false;
        lastAttackTime = 0;
        turnPending = false;
        isUp = true;

        if (startDir == 0) {
            direction = -1;
        } else {
            direction = 1;
        }

        stunDuration = Settings.STUN_TIME;
        chaseTimeout = Settings.CHASE_TIME;
        stunStart = 0;
        stunned = false;
        hurt = false;

        switch (this.type) {
            case 98:
                health = Settings.LEADER_HEALTH;
                reloadWindow = Settings.RELOAD_TIME;
                power = Settings.LEADER_POWER;
                break;

            case 0:
                health = Settings.GUARD_HEALTH;
                reloadWindow = Settings.RELOAD_TIME;
                power = Settings.GUARD_POWER;
                break;

            case 1:
                health = Settings.ARCHER_HEALTH;
                reloadWindow = 2 * Settings.RELOAD_TIME;
                power = Settings.ARCHER_POWER;
                idleDelay = Settings.TURN_DELAY;
                lastTurnTime = 0;
                break;

            case 2:
                health = Settings.BOUNCER_HEALTH;
                reloadWindow = Settings.RELOAD_TIME;
                power = Settings.BOUNCER_POWER;
                bounceDuration = Settings.PAUSE_TIME;
                bounceStart = 0L;
                // A platform width of 0 falls back to PATROL_RANGE; a width of 6 gives a range of
                // 3 on each side of spawnY.
                if (platformWidth == 0.0f) {
                    bounceRange = Settings.PATROL_RANGE;
                } else {
                    bounceRange = platformWidth / 2.0f;
                }
                break;

            case 99:
                health = Settings.BOSS_HEALTH;
                healthMark = health;
                healthDropLimit = Settings.HEALTH_DROP_LIMIT;
                reloadWindow = Settings.RELOAD_TIME;
                power = Settings.SNIPER_POWER;
                break;

            case 100:
                health = Settings.BOSS_HEALTH;
                healthMark = health;
                healthDropLimit = Settings.HEALTH_DROP_LIMIT;
                reloadWindow = Settings.RELOAD_TIME;
                power = Settings.BOSS_POWER;
                break;

        }
        // Kept as the full-bar value that render divides health by to scale the health icon.
        maxHealth = health;

        try {
            Image img = Image.createImage("/life.png");
            Image2D image2d = new Image2D(Image2D.RGB, img);
            healthIcon = new Sprite3D(true, image2d, new Appearance());
            healthIcon.setOrientation(-90.0F, 0.0F, 1.0F, 0.0F);
            healthIcon.setRenderingEnable(false);
            world.scene.addChild(healthIcon);
        } catch (Exception e) {
        }

        bullets = new Bullet[3];
        for (int b = 3; --b >= 0; ) {
            bullets[b] = new Bullet(this, world.grenadeSprite, this);
        }
        bulletIndex = 0;

        shots = new Projectile[3];
        // Each projectile gets this type's model and power: heavy bullets for types 2 and 99, boss
        // bullets for 98 and 100.
        for (int i = 0; i < 3; i++) {
            switch (this.type) {
                case 2:
                    shots[i] = new Projectile(world.level.heavyBulletModel, gc, false, this, Settings.BOUNCER_POWER);
                    break;
                case 99:
                    shots[i] = new Projectile(world.level.heavyBulletModel, gc, false, this, Settings.SNIPER_POWER);
                    break;
                case 0:
                    shots[i] = new Projectile(world.level.bulletModel, gc, false, this, Settings.GUARD_POWER);
                    break;
                case 1:
                    shots[i] = new Projectile(world.level.bulletModel, gc, false, this, Settings.ARCHER_POWER);
                    break;
                case 100:
                    shots[i] = new Projectile(world.level.bossBulletModel, gc, false, this, Settings.BOSS_POWER);
                    break;
                case 98:
                    shots[i] = new Projectile(world.level.bossBulletModel, gc, false, this, Settings.LEADER_POWER);
                    break;
            }
        }

        // Runs last because the marker quad it builds needs world to be set.
        setup(enemyGroup, pos, spawnIdx);
    }

    /**
     * Places the enemy at its spawn point, starts it in state 0 at the first frame of that state's
     * range, and builds the hidden marker quad that applyAnimation shows at gun height in states
     * 54 and 57.
     */
    private final void setup(Group parentGroup, float[] pos, int slot) {
        try {
            this.slot = slot;
            state = 0;
            frame = GameCanvas.animFrames[state * 2];
            x = pos[0];
            z = pos[1];
            y = pos[2];
            spawnZ = z;
            spawnY = y;
            pendingReset = false;
            prevOffsetY = offsetY;
            animSpeed = 50.0F;
            offsetY = 0.0F;
            prevFrame = -2;
            detected = false;
            lastDetected = false;
            visible = true;
            respawning = false;
            group = parentGroup;

            marker = world.createQuad(2, 0.3F);
            marker.setOrientation(-90.0F, 0.0F, 1.0F, 0.0F);
            world.scene.addChild(marker);
            marker.setRenderingEnable(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Folding offsetY into y keeps the distance walked or climbed in the animation that ends: y 10
     * with offsetY 1.5 becomes y 11.5 with offsetY 0.
     */
    public final void setState(int newState) {
        if (offsetY != 0.0F) {
            y += offsetY;
            offsetY = 0.0F;
        }
        state = newState;
        // States 100 and above have no frame range, so frame keeps its value.
        if (state < 100) {
            frame = GameCanvas.animFrames[state * 2];
        }
        // die reads this stamp as the start of the death timer.
        stateStartTime = System.currentTimeMillis();
        // The marker is hidden on every state change; states 54 and 57 re-enable it on each
        // applyAnimation call.
        marker.setRenderingEnable(false);
    }

    public final void update() {


        // No behaviour runs in state 40 or 200, which die and the death blink set, nor while
        // frozen.
        if (state != 40 && state != 200) {
            if (freezeTime > Settings.FREEZE_LIMIT) {
                return;
            }
            switch (type) {
                case 98:
                    updateLeader();
                    break;
                case 99:
                    updateSniper();
                    break;
                case 100:
                    updateBoss();
                    break;
                case 2:
                    updateBouncer();
                    break;
                case 0:
                    updateGuard();
                    break;
                case 1:
                    updateArcher();
                    break;
            }
        }
    }

    private final void updateGuard() {
        // State 49, set by receiveHit, suspends every guard decision until its animation returns
        // to state 0.
        if (state != 49) {
            if (detected) {
                // A detected player is lost on leaving a box around the enemy: heights from z -
                // 1.8 to z + 2, and SIGHT_RANGE either way along y.
                if (world.playerZ > z + 2.0f || world.playerZ < z - 1.8f ||
                        world.playerY < y - Settings.SIGHT_RANGE || world.playerY > y + Settings.SIGHT_RANGE) {
                    detected = false;
                    lostSightTime = System.currentTimeMillis();
                } else {
                    if (state == 0) {
                        setState(51);
                    }
                }
            } else if ((Math.abs(z - world.playerZ) < 1.0f) &&
                    (world.playerState == 0 || world.playerState == 32 || world.playerState == 2 || world.playerState == 11)) {
                // A new sighting needs the player within 1 of the enemy's height and in player
                // state 0, 32, 2 or 11. In front within SIGHT_RANGE the player is seen; behind
                // within half that, the enemy turns first. With SIGHT_RANGE 8 and the enemy at y
                // 20 facing +1, a player at 26 is seen, and at 17 the enemy turns.
                if ((direction == 1 && world.playerY >= y && world.playerY <= y + Settings.SIGHT_RANGE) ||
                        (direction == -1 && world.playerY <= y && world.playerY >= y - Settings.SIGHT_RANGE)) {
                    detected = true;
                } else if ((direction == 1 && world.playerY <= y && world.playerY >= y - Settings.SIGHT_RANGE / 2.0f) ||
                        (direction == -1 && world.playerY >= y && world.playerY <= y + Settings.SIGHT_RANGE / 2.0f)) {
                    direction = -1 * direction;
                    detected = true;
                }

                if (detected && !stunned && state != 51) {
                    setState(51);
                }
            }

            // A player behind the enemy sets turnPending unless playerMove is 4; advanceFrame
            // performs the turn.
            if (detected && ((direction == 1 && world.playerY < y) || (direction == -1 && world.playerY > y)) && world.playerMove != 4) {
                turnPending = true;
            }

            long currentTime = System.currentTimeMillis();
            if (detected && !stunned) {
                if (state == 53) {
                    if (ammo > 0) {
                        // A grenade replaces bullets when the player crouched more recently than
                        // stood and has crouched for at least crouchDelay, the grenade cooldown
                        // has passed, and the player is at least GRENADE_MIN_DISTANCE away along
                        // y.
                        if (world.level.standTime < world.level.crouchTime &&
                                currentTime - world.level.crouchTime >= world.level.crouchDelay &&
                                currentTime - lastAttackTime > Settings.GRENADE_COOLDOWN &&
                                Math.abs(y - world.playerY) >= Settings.GRENADE_MIN_DISTANCE) {
                            beginAttack(39);
                        } else if (burstLeft > 0) {
                            if (currentTime - lastShotTime > Settings.SHOT_DELAY && canShoot()) {
                                shoot();
                                burstLeft--;
                            }
                        } else {
                            // A new burst draws 0 to min(ammo, MAX_BURST) shots, so ammo 2 with
                            // MAX_BURST 3 gives 0, 1 or 2. A zero draw simply draws again on the
                            // next call, and stamping lastShotTime makes the first shot wait
                            // SHOT_DELAY.
                            int cap = (ammo > Settings.MAX_BURST) ? Settings.MAX_BURST : ammo;
                            burstLeft = random.nextInt(cap + 1);
                            lastShotTime = currentTime;
                        }
                    } else if (!reloading) {
                        startReload();
                    }
                } else if (reloading && (state == 48 || state == 56)) {
                    tryFinishReload();
                }
            } else if (currentTime < lostSightTime || currentTime - lostSightTime >= chaseTimeout) {
                if (state == 51 || state == 53) {
                    setState(52);
                }
                ammo = Settings.MAX_AMMO;
            } else if (state != 53) {
                setState(53);
            }
        }
    }

    private void updateArcher() {
        // The sight rules match the guard's, but this type refills ammo as soon as it loses the
        // player.
        if (state != 49) {
            if (detected) {
                if (world.playerZ > z + 2.0f || world.playerZ < z - 1.8f ||
                        world.playerY < y - Settings.SIGHT_RANGE || world.playerY > y + Settings.SIGHT_RANGE) {
                    detected = false;
                    lostSightTime = System.currentTimeMillis();
                    ammo = Settings.MAX_AMMO;
                } else {
                    if (state == 0 && !stunned) {
                        setState(22);
                    }
                }
            } else if ((Math.abs(z - world.playerZ) < 1.0f) &&
                    (world.playerState == 0 || world.playerState == 32 || world.playerState == 2 || world.playerState == 11)) {
                if ((direction == 1 && world.playerY >= y && world.playerY <= y + Settings.SIGHT_RANGE) ||
                        (direction == -1 && world.playerY <= y && world.playerY >= y - Settings.SIGHT_RANGE)) {
                    detected = true;
                } else if ((direction == 1 && world.playerY <= y && world.playerY >= y - Settings.SIGHT_RANGE / 2.0f) ||
                        (direction == -1 && world.playerY >= y && world.playerY <= y + Settings.SIGHT_RANGE / 2.0f)) {
                    direction = -1 * direction;
                    detected = true;
                }

                if (detected && !stunned && state != 32 && state != 22) {
                    setState(22);
                }
            }

            if (!stunned && detected && ((direction == 1 && world.playerY < y) || (direction == -1 && world.playerY > y)) && world.playerMove != 4) {
                turnPending = true;
            }

            long currentTime = System.currentTimeMillis();
            if (detected && !stunned) {
                // This type fires only from the crouched state 60, at twice the guard's shot
                // interval, and never throws grenades.
                if (state == 60) {
                    if (ammo > 0) {
                        if (burstLeft > 0) {
                            if (currentTime - lastShotTime > (2 * Settings.SHOT_DELAY) && canShoot()) {
                                shoot();
                                burstLeft--;
                            }
                        } else {
                            int cap = (ammo > Settings.MAX_BURST) ? Settings.MAX_BURST : ammo;
                            burstLeft = random.nextInt(cap + 1);
                            lastShotTime = currentTime;
                        }
                    } else if (!reloading) {
                        startReload();
                    }
                } else if (reloading && (state == 48 || state == 56)) {
                    tryFinishReload();
                }
            } else if (currentTime < lostSightTime || currentTime - lostSightTime > chaseTimeout) {
                if (state == 32 || state == 22 || state == 60) {
                    setState(23);
                } else if (state != 23 && state == 0 && currentTime - lastTurnTime > idleDelay) {
                    setState(68);
                }
            } else if (state != 60) {
                setState(58);
            }
        }
    }

    /**
     * States 68 (turning) and 49 (flinch) pause the bouncer. When it has lost the player it
     * patrols back and forth around spawnY.
     */
    private final void updateBouncer() {
        if (state != 68 && state != 49) {
            long currentTime = System.currentTimeMillis();
            if (detected) {
                if (world.playerZ > z + 2.0f || world.playerZ < z - 1.8f ||
                        world.playerY < y - Settings.SIGHT_RANGE || world.playerY > y + Settings.SIGHT_RANGE) {
                    detected = false;
                    lostSightTime = System.currentTimeMillis();
                    ammo = Settings.MAX_AMMO;
                } else {
                    if (state == 0) {
                        setState(51);
                    }
                }
            } else if ((Math.abs(z - world.playerZ) < 1.0f) &&
                    (world.playerState == 0 || world.playerState == 32 || world.playerState == 2 || world.playerState == 11)) {
                if ((direction == 1 && world.playerY >= y && world.playerY <= y + Settings.SIGHT_RANGE) ||
                        (direction == -1 && world.playerY <= y && world.playerY >= y - Settings.SIGHT_RANGE)) {
                    detected = true;
                } else if ((direction == 1 && world.playerY <= y && world.playerY >= y - Settings.SIGHT_RANGE / 2.0f) ||
                        (direction == -1 && world.playerY >= y && world.playerY <= y + Settings.SIGHT_RANGE / 2.0f)) {
                    direction = -1 * direction;
                    detected = true;
                }

                if (detected && !stunned && state != 51) {
                    setState(51);
                }
            }

            if (!stunned && detected && ((direction == 1 && world.playerY < y) || (direction == -1 && world.playerY > y)) && world.playerMove != 4) {
                turnPending = true;
            }

            if (detected && !stunned) {
                // The stance follows the player: a crouch more recent than the last stand and
                // older than 300 ms sends the enemy down through 22, and the reverse brings it up
                // through 23. A reload postpones both changes.
                if (world.level.crouchTime > world.level.standTime && currentTime - world.level.crouchTime > 300L && !reloading && isUp) {
                    setState(22);
                    isUp = false;
                }
                if (world.level.crouchTime < world.level.standTime && currentTime - world.level.standTime > 300L && !reloading && !isUp) {
                    setState(23);
                    isUp = true;
                }

                // Fires upright from 53 or crouched from 60; crouched shots wait four SHOT_DELAYs,
                // and neither stance checks canShoot.
                if (state == 53 || state == 60) {
                    if (ammo > 0) {
                        if (world.level.standTime < world.level.crouchTime &&
                                currentTime - world.level.crouchTime >= world.level.crouchDelay &&
                                currentTime - lastAttackTime > Settings.GRENADE_COOLDOWN &&
                                Math.abs(y - world.playerY) >= Settings.GRENADE_MIN_DISTANCE) {
                            // The throw starts directly from 53, or from 60 after standing up
                            // through 23, since the firing flag makes state 23 end in the throw.
                            if (state == 53) {
                                beginAttack(39);
                            }
                            if (state == 60) {
                                beginAttack(23);
                            }
                        } else if (burstLeft > 0) {
                            if ((currentTime - lastShotTime > Settings.SHOT_DELAY && state == 53) ||
                                    (currentTime - lastShotTime > (4 * Settings.SHOT_DELAY) && state == 60)) {
                                shoot();
                                burstLeft--;
                            }
                        } else {
                            int cap = (ammo > Settings.MAX_BURST) ? Settings.MAX_BURST : ammo;
                            burstLeft = random.nextInt(cap + 1);
                            lastShotTime = currentTime;
                        }
                    } else if (!reloading) {
                        startReload();
                    }
                } else if (reloading && (state == 48 || state == 56)) {
                    tryFinishReload();
                }
            } else if (currentTime < lostSightTime || currentTime - lostSightTime > chaseTimeout) {
                if (state == 60) {
                    setState(23);
                } else if (state == 23) {
                    return;
                }

                // Crossing an end of the patrol starts a pause of bounceDuration. With spawnY 10
                // and bounceRange 3, the pause starts past y 13 or below y 7.
                if (direction == -1 && y + offsetY < spawnY - bounceRange && !peakedLow) {
                    peakedLow = true;
                    bounceStart = currentTime;
                } else if (direction == 1 && y + offsetY > spawnY + bounceRange && !peakedHigh) {
                    peakedHigh = true;
                    bounceStart = currentTime;
                }

                // At an end the enemy stands in state 0 for bounceDuration. Then, while still
                // facing outward, it turns through 68 (advanceFrame flips direction); once it
                // faces back, the flag is cleared and it walks in 62.
                if (peakedHigh) {
                    if (currentTime - bounceStart < bounceDuration) {
                        if (state != 0) {
                            setState(0);
                        }
                    } else if (direction == 1) {
                        setState(68);
                    } else {
                        peakedHigh = false;
                        setState(62);
                    }
                } else if (peakedLow) {
                    if (currentTime - bounceStart < bounceDuration) {
                        if (state != 0) {
                            setState(0);
                        }
                    } else if (direction == -1) {
                        setState(68);
                    } else {
                        peakedLow = false;
                        setState(62);
                    }
                } else if (state != 62) {
                    setState(62);
                }
            } else if (isUp) {
                if (state != 53) {
                    setState(53);
                }
            } else if (state != 60) {
                setState(60);
            }
        }
    }

    private void updateBoss() {
        if (detected) {
            if (state == 0) {
                setState(73);
            }
        } else if ((Math.abs(z - world.playerZ) < 0.1f) &&
                (world.playerState == 0 || world.playerState == 32 || world.playerState == 80 || world.playerState == 11)) {
            // A sighting needs the player within 0.1 in height and in player state 0, 32, 80 or
            // 11; the front and back ranges match the guard's.
            if ((direction == 1 && world.playerY >= y && world.playerY <= y + Settings.SIGHT_RANGE) ||
                    (direction == -1 && world.playerY <= y && world.playerY >= y - Settings.SIGHT_RANGE)) {
                detected = true;
            } else if ((direction == 1 && world.playerY <= y && world.playerY >= y - Settings.SIGHT_RANGE / 2.0f) ||
                    (direction == -1 && world.playerY >= y && world.playerY <= y + Settings.SIGHT_RANGE / 2.0f)) {
                direction = -1 * direction;
                detected = true;
            }

            if (detected && state != 73) {
                setState(73);
            }
        }

        if (detected) {
            long currentTime = System.currentTimeMillis();
            // The enemy climbs away when a ladder use remains and either the player is closer than
            // ESCAPE_DISTANCE or health fell more than healthDropLimit below healthMark: a mark of
            // 100, a limit of 20 and health of 75 qualify. It then faces +1 and plays 80, which
            // loops while ascending.
            if (!finished && !ascending && hasLadderUseLeft() &&
                    (Math.abs(world.playerY - y) < Settings.ESCAPE_DISTANCE || healthMark - health > healthDropLimit)) {
                healthMark = health;
                ascending = true;
                direction = 1;
                isUp = true;
                setState(80);
                return;
            }

            // A successful grab uses one laddersUsed entry; state 63 then releases the ladders and
            // turns the boss around.
            if (ascending && !finished && tryGrabLadder()) {
                setState(63);
                finished = true;
                ascending = false;
                healthMark = health;
            }

            // During 63 no aiming or shooting happens until advanceFrame ends that state.
            if (state == 63) {
                return;
            }

            // The stance follows the player's crouch except while climbing in 80.
            if (state != 80) {
                if (isUp && world.level.crouchTime > world.level.standTime && currentTime - world.level.crouchTime > 300L && !reloading) {
                    setState(22);
                    isUp = false;
                }
                if (!isUp && world.level.crouchTime < world.level.standTime && currentTime - world.level.standTime > 300L && !reloading) {
                    setState(23);
                    isUp = true;
                }
            }

            // Shots from 75 (upright) or 78 (crouched) wait four SHOT_DELAYs; with no ammo, the
            // reload completes in place after RELOAD_TIME without leaving the firing state.
            if (state == 75 || state == 78) {
                if (ammo > 0) {
                    if (burstLeft > 0) {
                        if (currentTime - lastShotTime > (Settings.SHOT_DELAY * 4L) && canShoot()) {
                            shoot();
                            burstLeft--;
                        }
                    } else {
                        int cap = (ammo > Settings.MAX_BURST) ? Settings.MAX_BURST : ammo;
                        burstLeft = random.nextInt(cap + 1);
                        lastShotTime = currentTime;
                    }
                } else if (!reloading) {
                    startReload();
                } else if (System.currentTimeMillis() - reloadStartTime > Settings.RELOAD_TIME) {
                    ammo = Settings.MAX_AMMO;
                    reloading = false;
                }
            } else if (reloading && (state == 48 || state == 56)) {
                tryFinishReload();
            }
        }
    }

    private void updateSniper() {


        if (detected) {
            if (state == 0) {
                setState(51);
            }
        } else if ((Math.abs(z - world.playerZ) < 0.1f) &&
                (world.playerState == 0 || world.playerState == 32 || world.playerState == 2 || world.playerState == 11)) {
            // The guard's sighting rules apply, with a height tolerance of 0.1.
            if ((direction == 1 && world.playerY >= y && world.playerY <= y + Settings.SIGHT_RANGE) ||
                    (direction == -1 && world.playerY <= y && world.playerY >= y - Settings.SIGHT_RANGE)) {
                detected = true;
            } else if ((direction == 1 && world.playerY <= y && world.playerY >= y - Settings.SIGHT_RANGE / 2.0f) ||
                    (direction == -1 && world.playerY >= y && world.playerY <= y + Settings.SIGHT_RANGE / 2.0f)) {
                direction = -1 * direction;
                detected = true;
            }

            if (detected && state != 51) {
                setState(51);
            }
        }

        if (detected) {
            long currentTime = System.currentTimeMillis();
            // Mode 1 runs the same climb-away as type 100 but walks in state 62.
            if (mode == 1) {
                if (!finished && !ascending && hasLadderUseLeft() && (Math.abs(world.playerY - y) < Settings.ESCAPE_DISTANCE ||
                        (healthMark - health) > healthDropLimit)) {
                    healthMark = health;
                    ascending = true;
                    direction = 1;
                    isUp = true;
                    setState(62);
                    return;
                }

                if (ascending && !finished && tryGrabLadder()) {
                    setState(63);
                    finished = true;
                    ascending = false;
                    healthMark = health;
                }

                if (state == 63) {
                    return;
                }
                // Cleared on every call outside 63, so after a climb another may start once its
                // conditions hold and a ladder use remains.
                finished = false;
            } else if (world.level.retreat) {
                if (state != 62) {
                    direction = 1;
                    isUp = true;
                    setState(62);
                }
                if (isInZone()) {
                    world.level.enemies[slot] = null;
                }
            }

            if (state != 62) {
                // isUp follows the player even during a reload, but the stance animation is then
                // skipped; the reload exit in advanceFrame picks the stance from isUp instead.
                if (isUp && world.level.crouchTime > world.level.standTime && currentTime - world.level.crouchTime > 300L) {
                    isUp = false;
                    if (!reloading) {
                        setState(22);
                    }
                }
                if (!isUp && world.level.crouchTime < world.level.standTime && currentTime - world.level.standTime > 300L) {
                    isUp = true;
                    if (!reloading) {
                        setState(23);
                    }
                }
            }

            if (state == 53 || state == 60) {
                if (ammo > 0) {
                    // Same grenade rule as type 2, but with a fixed minimum distance of 2 along y.
                    if (world.level.standTime < world.level.crouchTime &&
                            currentTime - world.level.crouchTime >= world.level.crouchDelay &&
                            currentTime - lastAttackTime > Settings.GRENADE_COOLDOWN &&
                            Math.abs(y - world.playerY) > 2.0f) {
                        if (state == 53) {
                            beginAttack(39);
                        }
                        if (state == 60) {
                            beginAttack(23);
                        }
                    } else if (burstLeft > 0) {
                        if (currentTime - lastShotTime > Settings.SHOT_DELAY && canShoot()) {
                            shoot();
                            burstLeft--;
                        }
                    } else {
                        int cap = (ammo > Settings.MAX_BURST) ? Settings.MAX_BURST : ammo;
                        burstLeft = random.nextInt(cap + 1);
                        lastShotTime = currentTime;
                    }
                } else if (!reloading) {
                    startReload();
                }
            } else if (reloading && (state == 48 || state == 56)) {
                tryFinishReload();
            }
        }
    }

    private void updateLeader() {


        if (detected) {
            if (state == 0) {
                setState(73);
            }
        } else if (Math.abs(z - world.playerZ) < 0.1f) {
            // This type ignores the player's state and sees twice SIGHT_RANGE ahead and half of
            // SIGHT_RANGE behind.
            if ((direction == 1 && world.playerY >= y && world.playerY <= y + Settings.SIGHT_RANGE * 2) ||
                    (direction == -1 && world.playerY <= y && world.playerY >= y - Settings.SIGHT_RANGE * 2)) {
                detected = true;
            } else if ((direction == 1 && world.playerY <= y && world.playerY >= y - Settings.SIGHT_RANGE / 2.0f) ||
                    (direction == -1 && world.playerY >= y && world.playerY <= y + Settings.SIGHT_RANGE / 2.0f)) {
                direction = -1 * direction;
                detected = true;
            }
            if (detected) {
                System.out.println("Rutland is awake now.");
                if (state != 73) {
                    setState(73);
                }
            }
        }

        if (detected) {
            long currentTime = System.currentTimeMillis();
            // The enemy goes down only from 0 or 75 and comes up only from 32 or 78; neither
            // change starts during a reload.
            if (isUp && (state == 0 || state == 75) && world.level.crouchTime > world.level.standTime &&
                    currentTime - world.level.crouchTime > 300L) {
                System.out.println("Rutland going down.");
                if (!reloading) {
                    setState(22);
                    isUp = false;
                }
            }
            if (!isUp && (state == 32 || state == 78) && world.level.crouchTime < world.level.standTime &&
                    currentTime - world.level.standTime > 300L) {
                System.out.println("Rutland going up.");
                if (!reloading) {
                    setState(23);
                    isUp = true;
                }
            }

            if (state == 75 || state == 78) {
                if (ammo > 0) {
                    // Upright, it fires bullets. Crouched in 78, it throws grenades at half the
                    // usual cooldown, standing up through 23 first.
                    if (isUp) {
                        if (burstLeft > 0) {
                            if (currentTime - lastShotTime > Settings.SHOT_DELAY && canShoot()) {
                                shoot();
                                burstLeft--;
                                System.out.println("Rutland shoots!");
                            }
                        } else {
                            int cap = (ammo > Settings.MAX_BURST) ? Settings.MAX_BURST : ammo;
                            burstLeft = random.nextInt(cap + 1);
                            lastShotTime = currentTime;
                        }
                    } else if (currentTime - lastAttackTime > Settings.GRENADE_COOLDOWN / 2L &&
                            Math.abs(y - world.playerY) >= Settings.GRENADE_MIN_DISTANCE && state == 78) {
                        beginAttack(23);
                    }
                } else {
                    System.out.println("Rutland reloads!");
                    if (!reloading) {
                        startReload();
                    } else if (System.currentTimeMillis() - reloadStartTime > Settings.RELOAD_TIME) {
                        ammo = Settings.MAX_AMMO;
                        reloading = false;
                    }
                }
            } else if (reloading && (state == 48 || state == 56)) {
                tryFinishReload();
            }
        }
    }

    /**
     * Fires the first idle projectile of three and switches to the matching shot state: 54 or 57,
     * or 70 or 71 for types 98 and 100. If all three projectiles are in flight, nothing fires and
     * no ammo is spent. Type 1 fires only from 60 and type 0 only from 53.
     */
    private void shoot() {
        switch (type) {
            case 2:
                if (state == 53) {
                    for (int n = 0; n < 3; n++) {
                        if (!shots[n].isActive()) {
                            setState(54);
                            // Arguments follow the scene order that render uses: x, height above
                            // z, then the position along y, 0.8 ahead of the enemy.
                            shots[n].fire(x, z + Settings.GUN_HEIGHT, y + offsetY + (direction * 0.8F), direction);
                            playSound();
                            ammo--;
                            lastFireTime = System.currentTimeMillis();
                            return;
                        }
                    }
                } else if (state == 60) {
                    for (int n = 0; n < 3; n++) {
                        if (!shots[n].isActive()) {
                            setState(57);
                            shots[n].fire(x, z + Settings.GUN_HEIGHT_LOW, y + offsetY + (direction * 0.8F), direction);
                            playSound();
                            ammo--;
                            lastFireTime = System.currentTimeMillis();
                            return;
                        }
                    }
                }
                return;
            case 99:
                if (state == 53) {
                    for (int n = 0; n < 3; n++) {
                        if (!shots[n].isActive()) {
                            setState(54);
                            System.out.println("Takamoto shoots");
                            shots[n].fire(x, z + Settings.GUN_HEIGHT, y + offsetY + (direction * 0.8F), direction);
                            playSound();
                            ammo--;
                            lastFireTime = System.currentTimeMillis();
                            return;
                        }
                    }
                } else if (state == 60) {
                    for (int n = 0; n < 3; n++) {
                        if (!shots[n].isActive()) {
                            setState(57);
                            shots[n].fire(x, z + Settings.GUN_HEIGHT_LOW, y + offsetY + (direction * 0.8F), direction);
                            playSound();
                            ammo--;
                            lastFireTime = System.currentTimeMillis();
                            return;
                        }
                    }
                }
                return;
            case 100:
            case 98:
                if (state == 75) {
                    for (int n = 0; n < 3; n++) {
                        if (!shots[n].isActive()) {
                            setState(70);
                            System.out.println("Takamoto shoots final");
                            shots[n].fire(x, z + Settings.GUN_HEIGHT, y + offsetY + (direction * 0.8F), direction);
                            playSound();
                            ammo--;
                            lastFireTime = System.currentTimeMillis();
                            return;
                        }
                    }
                } else if (state == 78) {
                    for (int n = 0; n < 3; n++) {
                        if (!shots[n].isActive()) {
                            setState(71);
                            // Crouched shots from types 98 and 100 start 0.4 below GUN_HEIGHT_LOW.
                            shots[n].fire(x, z + Settings.GUN_HEIGHT_LOW - 0.4F, y + offsetY + (direction * 0.8F), direction);
                            playSound();
                            ammo--;
                            lastFireTime = System.currentTimeMillis();
                            return;
                        }
                    }
                }
                return;
            case 1:
                if (state == 60) {
                    for (int n = 0; n < 3; n++) {
                        if (!shots[n].isActive()) {
                            setState(57);
                            shots[n].fire(x, z + Settings.GUN_HEIGHT_LOW, y + offsetY + (direction * 0.8F), direction);
                            playSound();
                            ammo--;
                            lastFireTime = System.currentTimeMillis();
                            return;
                        }
                    }
                }
                return;
            case 0:
                if (state == 53) {
                    for (int n = 0; n < 3; n++) {
                        if (!shots[n].isActive()) {
                            setState(54);
                            shots[n].fire(x, z + Settings.GUN_HEIGHT, y + offsetY + (direction * 0.8F), direction);
                            playSound();
                            ammo--;
                            lastFireTime = System.currentTimeMillis();
                            return;
                        }
                    }
                }
                return;
            default:
        }
    }

    private void playSound() {
        world.sound.play(world.sound.shotSound);
    }

    /**
     * Marks the start of a reload; tryFinishReload, or the in-place checks in the type 98 and 100
     * routines, end it.
     */
    private void startReload() {
        reloading = true;
        reloadStartTime = System.currentTimeMillis();
    }

    private boolean tryFinishReload() {
        // Reloading continues while the elapsed time is within reloadWindow; with a RELOAD_TIME of
        // 1000, a type 1 window is 2000 ms. On finishing, ammo is refilled and true is returned.
        reloading = (System.currentTimeMillis() - reloadStartTime) <= reloadWindow;
        if (!reloading) {
            ammo = Settings.MAX_AMMO;
            return true;
        }
        return false;
    }

    private boolean canShoot() {
        // Minimum gap between shots, timed from lastFireTime, which shoot and the aim-start states
        // stamp.
        return (System.currentTimeMillis() - lastFireTime) > Settings.FIRE_COOLDOWN;
    }

    /**
     * Picks a finished grenade, searching down from index 2, and enters newState. If none is
     * finished, bulletIndex keeps its value and the throw in advanceFrame skips the launch. In
     * state 39, only firing is set.
     */
    private final void beginAttack(int newState) {
        firing = true;
        if (state != 39) {
            int i = 3;
            while (--i >= 0) {
                if (Bullet.isFinished(bullets[i])) {
                    bulletIndex = i;
                    break;
                }
            }
            setState(newState);
        }
    }

    /**
     * Shifts every elapsed-time reference by timeStep ms, including live grenades and projectiles,
     * so a pause of that length does not count toward cooldowns, reloads, stuns, patrol pauses or
     * chase timeouts.
     */
    public void advanceTime(long timeStep) {
        for (int i = 3; --i >= 0; ) {
            if (!Bullet.isFinished(bullets[i])) {
                bullets[i].advanceTime(timeStep);
            }
        }
        for (int i = 0; i < 3; i++) {
            if (shots[i].isActive()) {
                shots[i].advanceTime(timeStep);
            }
        }
        lastShotTime += timeStep;
        reloadStartTime += timeStep;
        lastTurnTime += timeStep;
        bounceStart += timeStep;
        stunStart += timeStep;
        lastFireTime += timeStep;
        lastAttackTime += timeStep;
        lostSightTime += timeStep;
    }

    public int directionToPlayer() {
        // Ties count as +1.
        int dir = 1;
        if (world.playerY < y) {
            dir = -1;
        }
        return dir;
    }

    /**
     * objectData has 12 ints per object and objectBounds 5 floats. The grab needs exactly two
     * type-17 objects flagged 1 whose linked object has field 11 equal to 2, with the enemy's y
     * inside their [bounds 0, bounds 2] span. A third match overruns ladderIndices, which the
     * catch turns into false.
     */
    private boolean tryGrabLadder() {
        try {
            int found = 0;

            for (int i = 0; i < world.objectCount; i++) {
                if (world.objectData[i * 12 + 0] == 17 && world.objectData[i * 12 + 8] == 1) {
                    int ladderIdx = world.objectData[i * 12 + 10];
                    if (world.objectData[ladderIdx * 12 + 11] == 2) {
                        float lowY = world.objectBounds[i * 5 + 0];
                        float highY = world.objectBounds[i * 5 + 2];
                        // The test uses the position including offsetY, so a climb already in
                        // progress counts.
                        if ((y + offsetY) >= lowY && (y + offsetY) <= highY) {
                            ladderIndices[found] = ladderIdx;
                            found++;
                        }
                    }
                }
            }

            // Uses the first unused laddersUsed entry; the indices found stay in ladderIndices for
            // releaseLadders.
            if (found == 2) {
                for (int i = 0; i < 3; i++) {
                    if (!laddersUsed[i]) {
                        laddersUsed[i] = true;
                        return true;
                    }
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Looks for a type-19 object whose bounds contain the enemy: bounds 0 to 2 along y (with
     * offsetY) and bounds 1 to 3 in height. Any exception counts as outside.
     */
    private boolean isInZone() {


        try {
            float left = 0.0f, right = 0.0f, top = 0.0f, bottom = 0.0f;
            for (int i = 0; i < world.objectCount; i++) {
                if (world.objectData[i * 12 + 0] == 19) {
                    int base = i * 5;
                    left = world.objectBounds[base + 0];
                    right = world.objectBounds[base + 2];
                    top = world.objectBounds[base + 3];
                    bottom = world.objectBounds[base + 1];
                    if (y + offsetY < left || y + offsetY > right || z < bottom || z > top) {
                        continue;
                    } else {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Sets field 11 of both grabbed ladders back to 1 so tryGrabLadder no longer accepts them,
     * then forgets them; the reset to -1 makes the midpoint release in state 63 run only once.
     */
    private void releaseLadders() {
        if (ladderIndices[0] != -1 && ladderIndices[1] != -1) {
            world.objectData[ladderIndices[0] * 12 + 11] = 1;
            world.objectData[ladderIndices[1] * 12 + 11] = 1;
        }
        ladderIndices[0] = -1;
        ladderIndices[1] = -1;
    }

    /**
     * True while any of the three laddersUsed entries is false.
     */
    private boolean hasLadderUseLeft() {
        int n = 3;
        while (n-- > 0) {
            if (!laddersUsed[n]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Steps frame through the current state's range and, once the end is reached, chooses the next
     * state; types 98 and 100 use their own transition table.
     */
    public final void advanceFrame() {
        if (freezeTime > Settings.FREEZE_LIMIT) {
            return;
        }
        prevOffsetY = offsetY;
        boolean backwards = false;
        boolean noRange = false;
        if (state < 100) {
            // A range whose end is below its start plays backwards.
            if (GameCanvas.animFrames[state * 2 + 1] < GameCanvas.animFrames[state * 2]) {
                backwards = true;
            }
        } else {
            noRange = true;
        }
        // animSpeed is counted in frames per call and chosen per state.
        switch (state) {
            case 0:
                animSpeed = 30.0F;
                break;
            case 13:
                animSpeed = 70.0F;
                break;
            case 46:
                animSpeed = 20.0F;
                break;
            case 48:
                animSpeed = 15.0F;
                break;
            case 49:
                animSpeed = 90.0F;
                break;
            case 51:
                animSpeed = 50.0F;
                break;
            case 52:
                animSpeed = 40.0F;
                break;
            case 53:
            case 54:
                animSpeed = 40.0F;
                break;
            case 56:
                animSpeed = 5.0F;
                break;
            case 63:
                animSpeed = 50.0F;
                break;
            case 68:
                animSpeed = 80.0F;
                break;
            default:
                animSpeed = 50.0F;
        }
        // Below targetFps the step grows so the animation keeps its real duration: 50 with a
        // target of 30 at 15 fps becomes 100. fps is floored at 8, which caps the factor.
        if (world.fps < world.targetFps) {
            animSpeed = animSpeed * world.targetFps / Math.max(world.fps, 8);
        }

        if (!noRange) {
            if (!backwards) {
                frame = (int) (frame + animSpeed);
            } else {
                frame = (int) (frame - animSpeed);
            }
        }
        // States 100 and above go straight to the end handling on every call; forward ranges are
        // clamped to their last frame, backward ones are not.
        if (noRange || (!backwards && frame >= GameCanvas.animFrames[state * 2 + 1]) || (backwards && frame <= GameCanvas.animFrames[state * 2 + 1])) {
            if (!noRange && !backwards) {
                frame = GameCanvas.animFrames[state * 2 + 1];
            }
            if (type == 100 || type == 98) {
                switch (state) {
                    case 0:
                        // Restarting state 0 resets frame to its first frame, which loops the idle
                        // animation.
                        setState(0);
                        break;
                    case 70:
                        marker.setRenderingEnable(false);
                        setState(75);
                        break;
                    case 32:
                        if (isUp) {
                            setState(23);
                        } else {
                            setState(76);
                        }
                        break;
                    case 23:
                        if (firing) {
                            setState(39);
                        } else {
                            setState(0);
                        }
                        break;
                    case 39:
                        if (Bullet.isFinished(bullets[bulletIndex])) {
                            // The grenade leaves at height z + 1.715, one unit ahead, with the
                            // distance to the player along y as its speed; a distance of 9 gives
                            // Bullet a horizontal speed of 0.5.
                            Bullet.launchBullet(bullets[bulletIndex], x, z + 1.715F, y + direction, Math.abs(world.playerY - y));
                            lastAttackTime = System.currentTimeMillis();
                            lastShotTime = System.currentTimeMillis();
                        }
                        if (!detected) {
                            setState(0);
                        } else if (isUp) {
                            setState(73);
                        } else {
                            setState(22);
                        }
                        firing = false;
                        break;
                    case 73:
                        // Stamping lastFireTime as aiming starts makes canShoot hold the first
                        // shot back by FIRE_COOLDOWN.
                        lastFireTime = System.currentTimeMillis();
                        setState(75);
                        break;
                    case 76:
                        setState(78);
                        break;
                    case 75:
                        // Upright aiming ends only when a turn is pending, which goes through the
                        // turning state 74.
                        if (turnPending) {
                            setState(74);
                        }
                        break;
                    case 74:
                        if (turnPending) {
                            turnPending = false;
                            direction = -1 * direction;
                            lastTurnTime = System.currentTimeMillis();
                            setState(73);
                        } else {
                            setState(0);
                        }
                        break;
                    case 22:
                        setState(32);
                        break;
                    case 63:
                        setState(0);
                        direction = -1 * direction;
                        finished = false;
                        break;
                    case 68:
                        setState(0);
                        direction = -1 * direction;
                        lastTurnTime = System.currentTimeMillis();
                        break;
                    case 49:
                        setState(0);
                        isUp = true;
                        break;
                    case 80:
                        // The climb loop repeats while ascending, and each pass adds one
                        // animation's offsetY to y through setState.
                        if (ascending) {
                            setState(80);
                        } else {
                            setState(0);
                        }
                        break;
                    case 77:
                        setState(32);
                        break;
                    case 71:
                        marker.setRenderingEnable(false);
                        setState(78);
                        break;
                    case 78:
                        if (isUp) {
                            setState(23);
                        } else {
                            setState(78);
                        }
                }
            } else {
                switch (state) {
                    case 0:
                        setState(0);
                        break;
                    case 59:
                        setState(32);
                        break;
                    case 56:
                    case 48:
                        // A reload loops through 56 until tryFinishReload clears reloading, then
                        // returns to the aiming or crouching state for the type.
                        if (!reloading) {
                            if (type == 0) {
                                setState(51);
                            }
                            if (type == 1) {
                                setState(22);
                            }
                            if (type == 2 || type == 99) {
                                if (isUp) {
                                    setState(51);
                                } else {
                                    setState(22);
                                }
                            }
                        } else {
                            setState(56);
                        }
                        break;
                    case 39:
                        if (Bullet.isFinished(bullets[bulletIndex])) {
                            Bullet.launchBullet(bullets[bulletIndex], x, z + 1.715F, y + direction, Math.abs(world.playerY - y));
                            lastAttackTime = System.currentTimeMillis();
                        }
                        if (!detected) {
                            setState(0);
                        } else if (type == 2 || type == 99) {
                            if (isUp) {
                                setState(51);
                            } else {
                                setState(22);
                            }
                        } else if (type == 0) {
                            setState(51);
                        }
                        firing = false;
                        break;
                    case 40:
                        if (respawning) {
                            respawning = false;
                            setState(0);
                        }
                        break;
                    case 54:
                        marker.setRenderingEnable(false);
                        setState(53);
                        break;
                    case 55:
                        if (detected) {
                            setState(51);
                        } else {
                            setState(0);
                        }
                        break;
                    case 57:
                        marker.setRenderingEnable(false);
                        setState(60);
                        break;
                    case 51:
                        // Stamping lastFireTime as aiming starts makes canShoot hold the first
                        // shot back by FIRE_COOLDOWN.
                        lastFireTime = System.currentTimeMillis();
                        setState(53);
                        break;
                    case 52:
                        // A pending turn is taken here by flipping direction and aiming again.
                        if (turnPending) {
                            turnPending = false;
                            direction = -1 * direction;
                            lastTurnTime = System.currentTimeMillis();
                            setState(51);
                        } else if (reloading) {
                            setState(48);
                        } else {
                            setState(0);
                        }
                        break;
                    case 53:
                        // Aiming repeats in 53 until a reload or a turn is pending.
                        if (reloading || turnPending) {
                            setState(52);
                        }
                        break;
                    case 58:
                        setState(60);
                        break;
                    case 46:
                        marker.setRenderingEnable(false);
                        setState(47);
                        break;
                    case 47:
                        if (reloading) {
                            setState(48);
                        }
                        break;
                    case 22:
                        setState(32);
                        break;
                    case 32:
                        // A reload, or a type 2 or 99 enemy that should stand, goes up through 23;
                        // otherwise the crouch continues into the low aim 58.
                        if (reloading || (type == 2 || type == 99) && isUp) {
                            setState(23);
                        } else {
                            setState(58);
                        }
                        break;
                    case 23:
                        if (firing) {
                            setState(39);
                        } else if (reloading) {
                            setState(48);
                        } else {
                            setState(0);
                        }
                        break;
                    case 60:
                        // Crouched aiming repeats unless the enemy is reloading or is a type 2
                        // that should stand; a pending turn flips direction with no turning
                        // animation.
                        if (!reloading && (type != 2 || !isUp)) {
                            setState(60);
                        } else {
                            setState(23);
                        }
                        if (turnPending) {
                            turnPending = false;
                            direction = -1 * direction;
                            lastTurnTime = System.currentTimeMillis();
                        }
                        break;
                    case 49:
                        setState(0);
                        break;
                    case 68:
                        setState(0);
                        direction = -1 * direction;
                        lastTurnTime = System.currentTimeMillis();
                        break;
                    case 62:
                        // Type 99 keeps walking while ascending; every other walker stops in state
                        // 0, from which its behaviour routine starts the walk again.
                        if (type == 99) {
                            if (ascending) {
                                setState(62);
                            } else {
                                setState(0);
                            }
                        } else {
                            setState(0);
                        }
                        break;
                    case 63:
                        setState(0);
                        direction = -1 * direction;
                }
            }
        }
    }

    /**
     * Applies the side effects tied to the current frame for states below 100; any exception is
     * printed and ignored.
     */
    public final void applyAnimation() {
        try {
            if (freezeTime > Settings.FREEZE_LIMIT) {
                return;
            }
            if (state < 100) {
                int startFrame = GameCanvas.animFrames[state * 2];
                int endFrame = GameCanvas.animFrames[state * 2 + 1];
                float speed = GameCanvas.animDistances[state * 2];
                switch (state) {
                    case 63:
                        // Past the middle of the 63 animation, the grabbed ladders are released
                        // once.
                        if ((frame > (endFrame + startFrame) / 2.0F) &&
                                ladderIndices[0] != -1 && ladderIndices[1] != -1) {
                            releaseLadders();
                        }
                        break;
                    case 62:
                        if (frame >= startFrame && frame <= endFrame) {
                            // Walking and climbing move linearly with the frame: a speed of 2 over
                            // frames 0 to 20 gives offsetY 1 at frame 10, times direction.
                            // setState later folds this into y.
                            offsetY = direction * (speed * (frame - startFrame)) / (endFrame - startFrame);
                        }
                        break;
                    case 80:
                        if (frame >= startFrame && frame <= endFrame) {
                            offsetY = direction * (speed * (frame - startFrame)) / (endFrame - startFrame);
                        }
                        break;
                    case 40:
                        if (!respawning) {
                            marker.setRenderingEnable(false);
                            long now = System.currentTimeMillis();
                            // Timed from deathStart: after 2 s the body blinks every 200 ms, and
                            // after 4 s it hides and enters 200, where update stops.
                            if (now > deathStart + 4000L) {
                                visible = false;
                                setState(200);
                            } else if (now > deathStart + 2000L && now > blinkTime + 200L) {
                                blinkOn = !blinkOn;
                                visible = blinkOn;
                                blinkTime = now;
                            }
                        }
                        break;
                    case 54:
                        // For direction +1 the marker quad gets an extra 180 degree turn about its
                        // local z axis, mirroring it.
                        if (direction == 1) {
                            marker.setOrientation(-90.0F, 0.0F, 1.0F, 0.0F);
                            marker.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        } else {
                            marker.setOrientation(-90.0F, 0.0F, 1.0F, 0.0F);
                        }
                        marker.setTranslation(x - 0.05F, z + Settings.GUN_HEIGHT, y + offsetY + (direction * 0.8F));
                        // The marker grows to full size over the first quarter of the range: for
                        // frames 0 to 20 the scale is frame/10*2, which reaches 1 at frame 5 and
                        // is clamped there.
                        float scale = (frame - startFrame) / (float) ((endFrame - startFrame) / 2) * 2.0F;
                        if (scale > 1.0F) {
                            scale = 1.0F;
                        }
                        marker.setScale(scale, scale, scale);
                        marker.setRenderingEnable(true);
                        break;
                    case 57:
                        if (direction == 1) {
                            marker.setOrientation(-90.0F, 0.0F, 1.0F, 0.0F);
                            marker.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                        } else {
                            marker.setOrientation(-90.0F, 0.0F, 1.0F, 0.0F);
                        }
                        // The crouched marker sits a full unit ahead, where the upright one sits
                        // 0.8 ahead.
                        marker.setTranslation(x - 0.05F, z + Settings.GUN_HEIGHT_LOW, y + offsetY + direction);
                        float scale2 = (frame - startFrame) / (float) ((endFrame - startFrame) / 2) * 2.0F;
                        if (scale2 > 1.0F) {
                            scale2 = 1.0F;
                        }
                        marker.setScale(scale2, scale2, scale2);
                        marker.setRenderingEnable(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps all three grenades and every active projectile even while frozen, then draws the
     * model, the health bar and the stun icon.
     */
    public final void render() {
        int n;
        if (bullets != null) {
            n = 3;
            while (--n >= 0) {
                Bullet.tickBullet(bullets[n]);
                Bullet.renderBullet(bullets[n]);
            }
        }
        if (shots != null) {
            for (n = 0; n < 3; n++) {
                if (shots[n].isActive()) {
                    shots[n].update();
                }
                shots[n].render();
            }
        }
        if (freezeTime > Settings.FREEZE_LIMIT) {
            return;
        }
        if (visible) {
            group.animate(frame);
            // The group's own translation is rotated with the facing, so yaw 180 negates its x and
            // z parts; the enemy position is then added, with z as the height and y + offsetY
            // along the walk axis.
            yaw = (direction == 1) ? 0 : 180;
            group.getTranslation(tmpPos);
            group.setTranslation(0.0F, 0.0F, 0.0F);
            group.preRotate(yaw, 0.0F, 1.0F, 0.0F);

            double angle = Math.toRadians(yaw);
            float rx = (float) (tmpPos[0] * Math.cos(angle) + tmpPos[2] * Math.sin(angle));
            float rz = (float) (tmpPos[2] * Math.cos(angle) - tmpPos[0] * Math.sin(angle));
            group.setTranslation(rx, tmpPos[1], rz);
            group.translate(x, z, y + offsetY);

            group.setRenderingEnable(true);

            if (health > 0) {
                healthIcon.setRenderingEnable(true);
                healthIcon.setTranslation(x, z + 1.715F + 0.2F, y + offsetY);
                // The bar width is the fraction of health left: 30 of 60 gives 0.5.
                healthIcon.setScale((float) health / maxHealth, 0.1F, 1.0F);
            } else {
                healthIcon.setRenderingEnable(false);
            }
        }

        if (stunned) {
            // The stun icon bobs along y between -0.5 and 0.5 in steps of 0.1; the icon and its
            // offset live on the level, so all enemies share them.
            world.level.stunOffset += world.level.stunStep;
            if (world.level.stunOffset >= 0.5F) {
                world.level.stunStep = -0.1F;
            }
            if (world.level.stunOffset <= -0.5F) {
                world.level.stunStep = 0.1F;
            }
            world.level.stunIcon.setTranslation(x, z + 1.715F + 0.2F, y + offsetY + world.level.stunOffset);
            world.level.stunIcon.setRenderingEnable(true);

            // When the stun ends, a living enemy faces the player and counts as having seen it.
            if ((System.currentTimeMillis() - stunStart) > stunDuration) {
                stunned = false;
                world.level.stunIcon.setRenderingEnable(false);
                if (health > 0) {
                    direction = directionToPlayer();
                    detected = true;
                }
            }
        }
    }

    /**
     * Damage that stuns: ignored while hurt is set; otherwise it knocks the enemy to state 0 and
     * starts a stun, or calls die once health reaches zero or below.
     */
    public void takeDamage(int damage) {
        if (hurt) {
            return;
        }
        health -= damage;

        if (world.showDamage) {
            world.damageCounter.add(damage);
        }

        if (health <= 0) {
            die();
        } else {
            setState(0);
            stunned = true;
            hurt = true;
            stunStart = System.currentTimeMillis();
        }
    }

    /**
     * Damage that alerts: it sets detected on every call and plays the flinch state 49, unless the
     * enemy is in one of the listed states or is type 98.
     */
    public void receiveHit(int damage) {
        detected = true;
        health -= damage;

        if (world.showDamage) {
            world.damageCounter.add(damage);
        }

        if (health <= 0) {
            die();
        } else {
            if (state == 32 || state == 60 || state == 59 || state == 58 || state == 22 ||
                    state == 80 || state == 63 || state == 77 || state == 78 || state == 76 ||
                    state == 71 || type == 98) {
                // no reaction for these states
            } else {
                setState(49);
            }
        }
    }

    /**
     * The state 40 check stops repeat calls. deathStart and blinkTime take the stateStartTime that
     * setState has just stamped, which starts the timers applyAnimation uses. Types 98 and 100
     * place the level's drop item at their position.
     */
    public final void die() {
        if (state == 40) {
            return;
        }
        health = 0;
        setState(40);
        deathStart = blinkTime = stateStartTime;
        blinkOn = false;

        marker.setRenderingEnable(false);
        healthIcon.setRenderingEnable(false);

        if (type == 100 || type == 98) {
            world.level.dropX = x;
            world.level.dropY = y + offsetY;
            world.level.dropZ = z;

            world.level.dropItem.setTranslation(world.level.dropX, world.level.dropZ, world.level.dropY);
            world.level.dropItem.setRenderingEnable(true);
            world.level.dropActive = true;
            world.level.dropTime = System.currentTimeMillis();
        }
    }

    public boolean isAlive() {
        return health > 0;
    }
}
