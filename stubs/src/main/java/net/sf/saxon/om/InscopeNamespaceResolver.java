/* Part of the engine stand-in: resolves prefixes using the namespaces in scope on a node. */
package net.sf.saxon.om;

import java.util.Collections;
import java.util.Iterator;

import net.sf.saxon.tree.ElementImpl;

/**
 * A NamespaceResolver over the in-scope namespaces of an element (or of the parent element of
 * another kind of node).
 */
public class InscopeNamespaceResolver implements NamespaceResolver {

    private NodeInfo node;

    public InscopeNamespaceResolver(NodeInfo node) {
        if (node.getNodeKind() != net.sf.saxon.type.Type.ELEMENT && node.getParent() != null) {
            node = node.getParent();
        }
        this.node = node;
    }

    public NodeInfo getNode() {
        return node;
    }

    public String getURIForPrefix(String prefix, boolean useDefault) {
        // Only linked-tree elements consult their namespace declarations; on any other tree only
        // xml and the empty prefix resolve, unlike Saxon, which reads in-scope namespaces from any
        // node.
        if (node instanceof ElementImpl) {
            return ((ElementImpl)node).getURIForPrefix(prefix, useDefault);
        }
        if ("xml".equals(prefix)) {
            return StandardNames.XML;
        }
        return prefix.length() == 0 ? "" : null;
    }

    public Iterator iteratePrefixes() {
        if (node instanceof ElementImpl) {
            return ((ElementImpl)node).iteratePrefixes();
        }
        return Collections.singletonList("xml").iterator();
    }
}
