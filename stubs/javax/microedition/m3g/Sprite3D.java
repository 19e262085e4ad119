// Stand-in for the Mobile 3D Graphics API (JSR 184): a billboard image in the scene.
package javax.microedition.m3g;

public class Sprite3D extends Node {

    private final boolean scaled;
    private final Image2D image;
    private final Appearance appearance;

    /**
     * Accepts a null image, which JSR 184 rejects.
     */
    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
    }
}
