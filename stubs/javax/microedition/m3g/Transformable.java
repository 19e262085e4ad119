// Stand-in for the Mobile 3D Graphics API (JSR 184): keeps translation, scale and orientation (as a
// quaternion) so that the getters answer truly.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    private float[] translation = new float[3];
    private float[] scale = {1.0F, 1.0F, 1.0F};
    /**
     * Orientation as a unit quaternion {x, y, z, w}.
     */
    private float[] rotation = {0.0F, 0.0F, 0.0F, 1.0F};

    public void setTranslation(float tx, float ty, float tz) {
        translation = new float[]{tx, ty, tz};
    }

    public void translate(float tx, float ty, float tz) {
        setTranslation(translation[0] + tx, translation[1] + ty, translation[2] + tz);
    }

    public void getTranslation(float[] xyz) {
        // A target shorter than three raises ArrayIndexOutOfBoundsException here, where JSR 184
        // throws IllegalArgumentException.
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setScale(float sx, float sy, float sz) {
        scale = new float[]{sx, sy, sz};
    }

    public void getScale(float[] xyz) {
        System.arraycopy(scale, 0, xyz, 0, 3);
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        rotation = quaternion(angle, ax, ay, az);
    }

    public void preRotate(float angle, float ax, float ay, float az) {
        rotation = multiply(quaternion(angle, ax, ay, az), rotation);
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        rotation = multiply(rotation, quaternion(angle, ax, ay, az));
    }

    /**
     * Fills {angle in degrees, axis x, y, z}.
     */
    public void getOrientation(float[] angleAxis) {
        float w = Math.max(-1.0F, Math.min(1.0F, rotation[3]));
        float s = (float) Math.sqrt(1.0F - w * w);
        angleAxis[0] = (float) Math.toDegrees(2.0 * Math.acos(w));
        for (int i = 0; i < 3; i++) {
            angleAxis[i + 1] = (s < 1e-6F) ? 0.0F : rotation[i] / s;
        }
    }

    private static float[] quaternion(float angle, float ax, float ay, float az) {
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a nonzero angle gives no rotation here, where JSR 184 throws
        // IllegalArgumentException.
        if (angle == 0.0F || length == 0.0F) {
            return new float[]{0.0F, 0.0F, 0.0F, 1.0F};
        }
        float s = (float) Math.sin(Math.toRadians(angle) / 2.0) / length;
        return new float[]{ax * s, ay * s, az * s, (float) Math.cos(Math.toRadians(angle) / 2.0)};
    }

    private static float[] multiply(float[] a, float[] b) {
        return new float[]{
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
    }
}
