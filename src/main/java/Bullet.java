/*
 * Simulates one thrown grenade. launch sets its position and speeds, and update then steps it
 * under gravity each tick, using collide to bounce off object walls, object tops, flat floors and
 * slopes. When the fuse runs out it plays the explosion frames and then returns to the done state.
 * applyTransform pushes the position into the grenade sprite or the current explosion frame.
 * Timing uses wall-clock milliseconds, and advanceTime shifts the stored timestamps so a pause
 * does not count. Callers go through the static wrappers, and launch can reuse a bullet once
 * isFinished reports true.
 */
import javax.microedition.m3g.Sprite3D;

public final class Bullet {

    private float x;
    private float y;
    private float z;
    private float nextY;
    private float nextZ;
    private Sprite3D sprite;
    /**
     * Shared explosion sprites taken from the world by reference; while landing, every frame
     * except frames[frameIndex] is hidden.
     */
    private Sprite3D[] frames;
    private int frameIndex;
    private long startTime;
    private long lifetime;
    private long fallStart;
    private long frameDuration;
    private int bounceCount;
    private float velocityZ;
    private float initialVelocity;
    private float velocityY;
    private float initialVelocityY;
    private int direction;
    private Gunner shooter;
    /**
     * One of stateFlying, stateLanding or stateDone; it starts at stateDone, so a new bullet
     * already counts as finished and can be launched.
     */
    private int state;

    private final int stateFlying = 0;
    private final int stateLanding = 1;
    private final int stateDone = 2;

    private long lastUpdate;
    private final Gunner enemy;

    public Bullet(Gunner enemy, Sprite3D sprite, Gunner shooter) {
        this.enemy = enemy;
        this.shooter = shooter;
        this.sprite = sprite;
        // The grenade sprite stays hidden until the first flying tick enables it, and the loop
        // below hides every explosion frame as well.
        this.sprite.setRenderingEnable(false);

        frames = new Sprite3D[enemy.world.explosionSprites.length];
        int count = enemy.world.explosionSprites.length;
        while (--count >= 0) {
            frames[count] = enemy.world.explosionSprites[count];
            frames[count].setRenderingEnable(false);
        }

        frameIndex = 0;
        lifetime = Settings.GRENADE_FUSE;
        frameDuration = 300L;
        state = stateDone;
    }

    private final void launch(float startX, float startY, float startZ, float speed) {
        bounceCount = 0;
        // Horizontal speed is the launch speed divided by 18, so a speed of 9 gives 0.5; vertical
        // speed starts at 0.25 upward on every launch.
        initialVelocity = speed / 18.0F;
        initialVelocityY = 0.25F;
        velocityZ = initialVelocity;
        velocityY = initialVelocityY;
        startTime = System.currentTimeMillis();
        // Direction is read from the shooter once, so a later turn by the shooter does not change
        // the flight; lastUpdate equals startTime, so the first tick covers zero time.
        direction = shooter.direction;
        x = startX;
        y = startY;
        z = startZ;
        state = stateFlying;
        lastUpdate = startTime;
    }

    private final void update() {
        long now = System.currentTimeMillis();
        long dt = now - lastUpdate;
        switch (state) {
            case stateFlying:
                // Flight continues only while the fuse runs and bounceCount is below
                // GRENADE_MAX_BOUNCES. Once the limit is reached, neither branch runs and the
                // bullet stays where it is until the fuse expires and the else branch explodes it.
                if (now - startTime < lifetime && bounceCount < Settings.GRENADE_MAX_BOUNCES) {
                    sprite.setRenderingEnable(true);
                    // Gravity is scaled by the tick length at 0.001 per millisecond, so a 50 ms
                    // tick lowers velocityY by 0.05.
                    velocityY -= (now - lastUpdate) / 100.0F * 0.1F;
                    // The horizontal step is scaled by time but the vertical step is not: with
                    // velocityZ 0.5 and dt 50, z moves 0.25 along direction.
                    nextZ = z + direction * velocityZ * (dt / 100.0F);
                    nextY = y + velocityY;
                    // On a hit, collide repositions the bullet itself, so the planned position is
                    // taken only when nothing was hit.
                    if (!collide()) {
                        z = nextZ;
                        y = nextY;
                    }
                    lastUpdate = now;
                } else if (now - startTime >= lifetime) {
                    // Explodes; hurts the player when within the blast range
                    if (Math.abs(enemy.world.playerY + enemy.world.playerOffsetY - z) <= Settings.BLAST_RANGE &&
                            Math.abs(enemy.world.playerZ + enemy.world.playerOffsetZ - y) <= 1.0F) {
                        enemy.world.level.hurtPlayer(Settings.BLAST_DAMAGE);
                    }
                    state = stateLanding;
                    fallStart = now;
                    enemy.world.sound.play(enemy.world.sound.explosionSound);
                }
                break;
            case stateLanding:
                sprite.setRenderingEnable(false);
                // progress runs from 0 to 1 over frameDuration (300 ms), and the explosion also
                // rises by 0.1 on each tick.
                float progress = (float) (now - fallStart) / frameDuration;
                int frameCount = enemy.world.explosionSprites.length;
                y += 0.1F;
                // Past 300 ms every frame is hidden and the bullet becomes done, ready for the
                // next launch.
                if (progress > 1.0F) {
                    for (int i = 0; i < frameCount; i++) {
                        frames[i].setRenderingEnable(false);
                    }
                    state = stateDone;
                } else {
                    frameIndex = (int) ((progress % (int) ((float) frameDuration / frameCount)) + 1.0F);
                    for (int i = 0; i < frameCount; i++) {
                        if (i != frameIndex) {
                            frames[i].setRenderingEnable(false);
                        }
                    }
                }
                break;
        }
    }

    private boolean isDone() {
        return state == stateDone;
    }

    private final boolean collide() {
        // Midpoint of the step; it becomes the resting z after a bounce on a block top or a flat
        // floor.
        float midY = (y + nextY) / 2.0F;
        float midZ = (z + nextZ) / 2.0F;

        if (state == stateFlying && bounceCount < Settings.GRENADE_MAX_BOUNCES) {

            for (int i = 0; i < enemy.world.objectCount; i++) {
                // objectData holds 12 ints and objectBounds 5 floats per object; only objects
                // whose first data field is 0 are tested here.
                if (enemy.world.objectData[i * 12 + 0] == 0) {
                    int base = i * 5;
                    float hi = enemy.world.objectBounds[base + 3];
                    float lo = enemy.world.objectBounds[base + 1];
                    float wallZ;

                    // The face tested is the one the bullet is heading into: bounds 0 when moving
                    // with direction 1, bounds 2 otherwise.
                    if (direction == 1) {
                        wallZ = enemy.world.objectBounds[base + 0];
                    } else {
                        wallZ = enemy.world.objectBounds[base + 2];
                    }

                    // A product of zero or less means z and nextZ lie on opposite sides of the
                    // face or on it, so the step reaches it. If either height is within the block,
                    // the bullet sticks to the face at mid height and reverses.
                    if ((nextZ - wallZ) * (z - wallZ) <= 0.0F) {
                        if ((nextY <= hi && nextY >= lo) || (y <= hi && y >= lo)) {
                            z = wallZ;
                            y = midY;
                            direction = -1 * direction;
                            return true;
                        }
                    }

                    float left = enemy.world.objectBounds[base + 0];
                    float right = enemy.world.objectBounds[base + 2];

                    // Landing on a top requires the midpoint to lie over the block and the step to
                    // start at or above hi and end at or below it.
                    if (midZ <= right && midZ >= left && nextY <= hi && y >= hi) {
                        bounceCount++;
                        // The first two bounces keep 75% of the horizontal speed and reverse half
                        // the vertical speed, so velocityY -0.2 becomes 0.1; the third bounce
                        // stops the bullet.
                        if (bounceCount < 3) {
                            y = hi + 0.1F;
                            z = midZ;
                            velocityZ = 0.75F * velocityZ;
                            velocityY = -0.5F * velocityY;
                        } else {
                            velocityY = 0.0F;
                            velocityZ = 0.0F;
                        }
                        return true;
                    }
                }
            }


            for (int i = 0; i < enemy.world.floorCount; i++) {
                int base = i * 4;
                // floorData holds 3 ints and floorBounds 4 floats per floor. Segments whose first
                // data field is 5 are handled as slopes below; all others are flat at the height
                // in bounds 2.
                if (enemy.world.floorData[i * 3 + 0] != 5) {

                    float zLeft = enemy.world.floorBounds[base + 0];
                    float zRight = enemy.world.floorBounds[base + 1];
                    float height = enemy.world.floorBounds[base + 2];
                    if (nextZ <= zRight && nextZ >= zLeft && y >= height && nextY <= height) {
                        bounceCount++;
                        if (bounceCount < 3) {
                            z = midZ;
                            y = height + 0.1F;
                            velocityZ = 0.75F * velocityZ;
                            velocityY = -0.5F * velocityY;
                        } else {
                            velocityY = 0.0F;
                            velocityZ = 0.0F;
                        }
                        return true;
                    }
                } else {
                    float slopeStart = enemy.world.floorBounds[base + 0];
                    float slopeStartY = enemy.world.floorBounds[base + 2];
                    float slopeEnd = enemy.world.floorBounds[base + 1];
                    float slopeEndY = enemy.world.floorBounds[base + 3];
                    if ((z >= slopeStart && z <= slopeEnd) || (nextZ >= slopeStart && nextZ <= slopeEnd)) {
                        // Height is interpolated linearly along the slope: with a start at 0 and
                        // height 0, and an end at 10 and height 2, z 5 gives a height of 1.
                        float heightAtZ = slopeStartY + (slopeEndY - slopeStartY) * ((z - slopeStart) / (slopeEnd - slopeStart));
                        float heightAtNextZ = slopeStartY + (slopeEndY - slopeStartY) * ((nextZ - slopeStart) / (slopeEnd - slopeStart));

                        if (y >= heightAtZ && nextY <= heightAtNextZ) {
                            bounceCount++;
                            // Slopes allow four bounces. Each bounce sets a fixed upward speed of
                            // 0.1, keeps the horizontal speed and turns a bullet heading toward
                            // the higher end back downhill.
                            if (bounceCount < 5) {
                                y = heightAtZ + 0.1F;
                                if ((slopeEndY >= slopeStartY && direction == 1) || (slopeEndY <= slopeStartY && direction == -1)) {
                                    direction = -1 * direction;
                                }
                                velocityY = 0.1F;
                            } else {
                                velocityY = 0.0F;
                                velocityZ = 0.0F;
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only the flying and landing states move a sprite; a done bullet leaves both the grenade
     * sprite and the frames untouched.
     */
    private final synchronized void applyTransform() {
        switch (state) {
            case stateFlying:
                sprite.setTranslation(x, y, z);
                break;
            case stateLanding:
                frames[frameIndex].setTranslation(x, y, z);
                frames[frameIndex].setRenderingEnable(true);
                break;
        }
    }

    public void advanceTime(long delta) {
        // Shifting both timestamps by the paused span keeps that time out of the fuse and out of
        // the next gravity step.
        startTime += delta;
        lastUpdate += delta;
    }

    public static boolean isFinished(Bullet bullet) {
        return bullet.isDone();
    }

    public static void launchBullet(Bullet bullet, float startX, float startY, float startZ, float speed) {
        bullet.launch(startX, startY, startZ, speed);
    }

    public static void tickBullet(Bullet bullet) {
        bullet.update();
    }

    public static void renderBullet(Bullet bullet) {
        bullet.applyTransform();
    }

}
