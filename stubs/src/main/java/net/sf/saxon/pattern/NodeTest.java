/* Part of the engine stand-in: a test applied to nodes (an item type for nodes). */
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;

/**
 * A test that a node must satisfy, used as an item type and to filter axes.
 */
public abstract class NodeTest implements ItemType {

    /** Test whether a node satisfies this test */
    public abstract boolean matches(NodeInfo node);

    public ItemType getPrimitiveItemType() {
        return this;
    }

    public int getPrimitiveType() {
        return Type.NODE;
    }
}
