/* Part of the engine stand-in: helpers for navigating trees. */
package net.sf.saxon.om;

import net.sf.saxon.type.Type;

/**
 * Static helpers over NodeInfo.
 */
public final class Navigator {

    private Navigator() {
    }

    /** Get a path to the node, such as /doc[1]/item[3]/@code, for messages */
    public static String getPath(NodeInfo node) {
        NodeInfo parent = node.getParent();
        String pre = parent == null ? "" : getPath(parent);
        switch (node.getNodeKind()) {
            case Type.DOCUMENT:
                return "/";
            case Type.ELEMENT:
                if (parent == null) {
                    return node.getDisplayName();
                }
                return (pre.equals("/") ? "" : pre) + '/' + node.getDisplayName() + '[' + number(node) + ']';
            case Type.ATTRIBUTE:
                return pre + "/@" + node.getDisplayName();
            case Type.TEXT:
                return (pre.equals("/") ? "" : pre) + "/text()[" + number(node) + ']';
            case Type.COMMENT:
                return (pre.equals("/") ? "" : pre) + "/comment()[" + number(node) + ']';
            case Type.PROCESSING_INSTRUCTION:
                return (pre.equals("/") ? "" : pre) + "/processing-instruction()[" + number(node) + ']';
            default:
                return pre + "/namespace::" + node.getLocalPart();
        }
    }

    /** Position of a node among its preceding siblings of the same kind and name, from 1 */
    private static int number(NodeInfo node) {
        int n = 1;
        AxisIterator iter = node.iterateAxis(Axis.PRECEDING_SIBLING);
        NodeInfo sib;
        while ((sib = (NodeInfo)iter.next()) != null) {
            if (sib.getNodeKind() == node.getNodeKind() && sib.getFingerprint() == node.getFingerprint()) {
                n++;
            }
        }
        return n;
    }
}
