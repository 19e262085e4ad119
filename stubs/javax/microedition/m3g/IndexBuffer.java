// Stand-in for the Mobile 3D Graphics API (JSR 184): how a mesh's vertices form triangles.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
