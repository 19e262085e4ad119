// Stand-in for the Mobile 3D Graphics API (JSR 184): a surface description with nothing to keep.
package javax.microedition.m3g;

public class Appearance extends Object3D {
}
