// Stand-in for the Mobile 3D Graphics API (JSR 184): keeps vertex components as shorts.
package javax.microedition.m3g;

public class VertexArray extends Object3D {

    private final int numComponents;
    private final short[] values;

    /**
     * Ignores componentSize and skips JSR 184's argument range checks.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.numComponents = numComponents;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] source) {
        System.arraycopy(source, 0, values, firstVertex * numComponents, numVertices * numComponents);
    }
}
