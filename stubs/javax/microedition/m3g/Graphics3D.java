// Stand-in for the Mobile 3D Graphics API (JSR 184) renderer: it checks that a target is bound and
// draws nothing.
package javax.microedition.m3g;

public class Graphics3D {

    private static Graphics3D instance;
    private Object target;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        if (this.target != null) {
            throw new IllegalStateException("target already bound");
        }
        this.target = target;
    }

    /**
     * Draws nothing and skips JSR 184's null-world and active-camera checks.
     */
    public void render(World world) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
    }

    public void releaseTarget() {
        target = null;
    }
}
