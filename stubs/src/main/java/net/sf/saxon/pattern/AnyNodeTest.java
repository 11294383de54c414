/* Part of the engine stand-in: the test node(), matching every node. */
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeInfo;

/**
 * Matches any node.
 */
public final class AnyNodeTest extends NodeTest {

    private static AnyNodeTest instance = new AnyNodeTest();

    private AnyNodeTest() {
    }

    public static AnyNodeTest getInstance() {
        return instance;
    }

    public boolean matches(NodeInfo node) {
        return node != null;
    }

    public boolean matches(int nodeKind, int fingerprint, int annotation) {
        return true;
    }

    public String toString() {
        return "node()";
    }
}
