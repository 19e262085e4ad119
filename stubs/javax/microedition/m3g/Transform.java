// Stand-in for the Mobile 3D Graphics API (JSR 184): a 4x4 matrix, created but never read here.
package javax.microedition.m3g;

public class Transform {
}
