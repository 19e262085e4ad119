// Stand-in for the Mobile 3D Graphics API (JSR 184): strips of consecutive vertices.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

    private final int firstIndex;
    private final int[] stripLengths;

    /**
     * Skips JSR 184's strip-length and index-range checks.
     */
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        this.firstIndex = firstIndex;
        this.stripLengths = stripLengths;
    }
}
