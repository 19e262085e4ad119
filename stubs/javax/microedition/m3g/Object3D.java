// Stand-in for the Mobile 3D Graphics API (JSR 184), which no registry serves: it keeps what is
// set on it and draws nothing.
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {

    /**
     * Nothing is keyframed in the stand-in, so no animation needs a later call.
     */
    public final int animate(int worldTime) {
        return Integer.MAX_VALUE;
    }

    /**
     * A shallow copy, enough for the meshes duplicated here: their setters replace what they keep
     * rather than change it. A group's copy would share its children.
     */
    public final Object3D duplicate() {
        try {
            return (Object3D) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
