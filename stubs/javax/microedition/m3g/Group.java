// Stand-in for the Mobile 3D Graphics API (JSR 184): a node that keeps its children.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    private final Vector children = new Vector();

    /**
     * Adds without JSR 184's null, cycle, World or reparenting checks.
     */
    public void addChild(Node child) {
        children.addElement(child);
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }
}
