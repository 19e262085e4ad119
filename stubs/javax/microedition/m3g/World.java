// Stand-in for the Mobile 3D Graphics API (JSR 184): the root group of a scene.
package javax.microedition.m3g;

public class World extends Group {
}
