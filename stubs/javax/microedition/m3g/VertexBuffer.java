// Stand-in for the Mobile 3D Graphics API (JSR 184): holds a mesh's positions.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

    private VertexArray positions;
    private float scale;
    private float[] bias;

    /**
     * Skips JSR 184's component-count and bias-length checks.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        this.scale = scale;
        this.bias = bias;
    }
}
