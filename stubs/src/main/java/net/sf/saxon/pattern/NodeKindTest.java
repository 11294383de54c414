/* Part of the engine stand-in: a test that matches nodes of one kind (element(), text(), ...). */
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * Matches every node of one kind.
 */
public final class NodeKindTest extends NodeTest {

    public static final NodeKindTest DOCUMENT = new NodeKindTest(Type.DOCUMENT);
    public static final NodeKindTest ELEMENT = new NodeKindTest(Type.ELEMENT);
    public static final NodeKindTest ATTRIBUTE = new NodeKindTest(Type.ATTRIBUTE);
    public static final NodeKindTest TEXT = new NodeKindTest(Type.TEXT);
    public static final NodeKindTest COMMENT = new NodeKindTest(Type.COMMENT);
    public static final NodeKindTest PROCESSING_INSTRUCTION = new NodeKindTest(Type.PROCESSING_INSTRUCTION);
    public static final NodeKindTest NAMESPACE = new NodeKindTest(Type.NAMESPACE);

    private int kind;

    private NodeKindTest(int kind) {
        this.kind = kind;
    }

    /** Get the test for a node kind; node() for any other value */
    public static NodeTest makeNodeKindTest(int kind) {
        switch (kind) {
            case Type.DOCUMENT: return DOCUMENT;
            case Type.ELEMENT: return ELEMENT;
            case Type.ATTRIBUTE: return ATTRIBUTE;
            case Type.TEXT: return TEXT;
            case Type.COMMENT: return COMMENT;
            case Type.PROCESSING_INSTRUCTION: return PROCESSING_INSTRUCTION;
            case Type.NAMESPACE: return NAMESPACE;
            // Any unlisted kind, Type.NODE included, yields node() here; Saxon returns node() only
            // for Type.NODE and throws IllegalArgumentException for an unknown kind.
            default: return AnyNodeTest.getInstance();
        }
    }

    public boolean matches(NodeInfo node) {
        return node.getNodeKind() == kind;
    }

    public boolean matches(int nodeKind, int fingerprint, int annotation) {
        return nodeKind == kind;
    }

    public int getNodeKind() {
        return kind;
    }

    public int getPrimitiveType() {
        return kind;
    }

    /** Get the name of a node kind, as in "element" or "document-node" */
    public static String toString(int kind) {
        switch (kind) {
            case Type.DOCUMENT: return "document-node";
            case Type.ELEMENT: return "element";
            case Type.ATTRIBUTE: return "attribute";
            case Type.TEXT: return "text";
            case Type.COMMENT: return "comment";
            case Type.PROCESSING_INSTRUCTION: return "processing-instruction";
            case Type.NAMESPACE: return "namespace";
            default: return "node";
        }
    }

    public String toString() {
        return toString(kind) + "()";
    }
}
