// Stand-in for the Mobile 3D Graphics API (JSR 184): a scene node that keeps its rendering flag.
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    private boolean renderingEnabled = true;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }
}
