// Stand-in for the Mobile 3D Graphics API (JSR 184): a texture image; the format constants keep the
// real API's values.
package javax.microedition.m3g;

public class Image2D extends Object3D {

    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final Object image;

    /**
     * Takes any non-null object and any format, where JSR 184 checks both.
     */
    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.format = format;
        this.image = image;
    }
}
