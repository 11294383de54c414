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

    /** Test whether a node of this kind, name (fingerprint, -1 if none) and type annotation would satisfy this test */
    public abstract boolean matches(int nodeKind, int fingerprint, int annotation);

    /**
     * Returns this test itself; Saxon maps the primitive type to node() or to the matching
     * NodeKindTest instead.
     */
    public ItemType getPrimitiveItemType() {
        return this;
    }

    public int getPrimitiveType() {
        return Type.NODE;
    }

    /** Test whether an item is a node that satisfies this test */
    public boolean matchesItem(net.sf.saxon.om.Item item, boolean allowURIPromotion, net.sf.saxon.Configuration config) {
        return item instanceof NodeInfo && matches((NodeInfo)item);
    }
}
