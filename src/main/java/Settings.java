/**
 * Tuning constants read by Gunner and Bullet. Times are in ms, distances in world units.
 */
public final class Settings {

    // Sight and distances
    public static final float SIGHT_RANGE = 8.0f;
    public static final float ESCAPE_DISTANCE = 3.0f;
    public static final float GRENADE_MIN_DISTANCE = 3.0f;
    public static final float BLAST_RANGE = 1.5f;
    public static final float PATROL_RANGE = 3.0f;
    /**
     * Enemies farther than this along the lane stop thinking and animating.
     */
    public static final float FREEZE_LIMIT = 30.0f;
    /**
     * The gun height is measured from the player's feet. On one floor, a standing shot at 1.4
     * passes over a crouched enemy, whose body ends at 1.0, while a crouched shot at 0.8 hits
     * either stance.
     */
    public static final float GUN_HEIGHT = 1.4f;
    public static final float GUN_HEIGHT_LOW = 0.8f;

    // Health
    public static final int GUARD_HEALTH = 40;
    public static final int ARCHER_HEALTH = 30;
    public static final int BOUNCER_HEALTH = 60;
    public static final int LEADER_HEALTH = 120;
    /**
     * GameCanvas sets the level's retreat flag once a type-99 mode-0 enemy is at 50 or less, half
     * of this value.
     */
    public static final int BOSS_HEALTH = 100;
    public static final int HEALTH_DROP_LIMIT = 20;

    // Damage per shot
    public static final int GUARD_POWER = 5;
    public static final int ARCHER_POWER = 8;
    public static final int BOUNCER_POWER = 10;
    public static final int SNIPER_POWER = 15;
    public static final int LEADER_POWER = 10;
    public static final int BOSS_POWER = 10;
    public static final int BLAST_DAMAGE = 20;

    // Ammunition
    public static final int MAX_AMMO = 10;
    public static final int MAX_BURST = 5;

    // Timing
    public static final long SHOT_DELAY = 300L;
    public static final long FIRE_COOLDOWN = 500L;
    public static final long RELOAD_TIME = 1500L;
    public static final long STUN_TIME = 2000L;
    public static final long CHASE_TIME = 3000L;
    public static final long TURN_DELAY = 3000L;
    public static final long PAUSE_TIME = 1000L;
    public static final long GRENADE_COOLDOWN = 5000L;
    public static final long GRENADE_FUSE = 2000L;
    public static final int GRENADE_MAX_BOUNCES = 5;
}
