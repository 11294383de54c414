/*
 * Sits in a chain of receivers and forwards only the document events that the query's path map
 * needs. Each kept element gets a State that reach computes from its parent's State. The State
 * records which map nodes reach the element, which map nodes with descendant arcs still apply
 * below it, and whether its whole subtree is kept. States are pushed in startElement and popped in
 * endElement. A dropped element starts a skip count that swallows its whole subtree, while
 * attributes and other leaf nodes are tested against the top State without being pushed.
 */
package com.welromex.extra;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.expr.PathMap;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * Document projection: a filter on the events of a source document that passes on only the nodes
 * a query's path map can reach. An element is kept if an arc reaches it, or (without its
 * attributes and text) if a descendant arc may still reach a node below it; the subtree of a
 * node that is returnable or atomized is kept whole; everything else is dropped.
 */
public class Projector extends ProxyReceiver {

    private PathMap.PathMapRoot map;
    /** One State per open node that is passed on, the document node first */
    private List stack = new ArrayList();
    /** Depth within a dropped subtree (0 when not in one) */
    private int skipDepth = 0;

    public Projector(PathMap.PathMapRoot map) {
        this.map = map;
    }

    /**
     * Get the path map that says which nodes are needed
     */
    public PathMap.PathMapRoot getPathMapRoot() {
        return map;
    }

    /** What the path map says about one node */
    private static class State {
        List reached = new ArrayList(2);    // the map nodes that reach this node
        List inherited;                     // map nodes whose descendant arcs reach below this node
        boolean keepAll;                    // inside a returnable or atomized node
    }

    /** Find the map nodes that reach a child (or attribute) of the parent: null parent = document node */
    private State reach(State parent, int kind, int fingerprint, int annotation) {
        State s = new State();
        if (parent == null) {
            // The document node is reached by the map root itself and starts with no inherited
            // descendant arcs.
            s.reached.add(map);
            s.inherited = new ArrayList(2);
        } else {
            s.keepAll = parent.keepAll;
            s.inherited = parent.inherited;
            if (s.keepAll) {
                // Inside a subtree that is kept whole, no arcs are followed; every descendant is
                // kept.
                return s;
            }
            addTargets(parent.reached, s, false, kind, fingerprint, annotation);
            // Attributes are reached only by attribute arcs from the parent's own map nodes,
            // because descendant arcs never select attributes.
            if (kind != Type.ATTRIBUTE) {
                addTargets(parent.inherited, s, true, kind, fingerprint, annotation);
            }
        }
        // The loop runs by index because s.reached grows while it runs. A target added by a self
        // arc is itself examined later in the same loop, so a chain of self arcs is followed to
        // its end.
        for (int i = 0; i < s.reached.size(); i++) {
            PathMap.PathMapNode n = (PathMap.PathMapNode)s.reached.get(i);
            s.keepAll |= n.isReturnable() || n.isAtomized();
            PathMap.PathMapArc[] arcs = n.getArcs();
            for (int a = 0; a < arcs.length; a++) {
                byte axis = arcs[a].getAxis();
                // an arc on a self axis reaches this node again
                if ((axis == Axis.SELF || axis == Axis.DESCENDANT_OR_SELF)
                        && arcs[a].getNodeTest().matches(kind, fingerprint, annotation)
                        && !s.reached.contains(arcs[a].getTarget())) {
                    s.reached.add(arcs[a].getTarget());
                }
                if ((axis == Axis.DESCENDANT || axis == Axis.DESCENDANT_OR_SELF) && !s.inherited.contains(n)) {
                    // The list is copied before the node is added, because it may be shared with
                    // the parent State and with sibling States.
                    s.inherited = new ArrayList(s.inherited);
                    s.inherited.add(n);
                }
            }
        }
        return s;
    }

    private static void addTargets(List from, State s, boolean descending, int kind, int fingerprint, int annotation) {
        for (int i = 0; i < from.size(); i++) {
            PathMap.PathMapArc[] arcs = ((PathMap.PathMapNode)from.get(i)).getArcs();
            for (int a = 0; a < arcs.length; a++) {
                byte axis = arcs[a].getAxis();
                boolean applies = (descending ? axis == Axis.DESCENDANT || axis == Axis.DESCENDANT_OR_SELF
                        : axis == (kind == Type.ATTRIBUTE ? Axis.ATTRIBUTE : Axis.CHILD));
                if (applies && arcs[a].getNodeTest().matches(kind, fingerprint, annotation)
                        && !s.reached.contains(arcs[a].getTarget())) {
                    s.reached.add(arcs[a].getTarget());
                }
            }
        }
    }

    /**
     * The document State is created on first need, so a leaf event arriving with an empty stack
     * still finds a State to test against.
     */
    private State top() {
        if (stack.isEmpty()) {
            stack.add(reach(null, Type.DOCUMENT, -1, -1));
        }
        return (State)stack.get(stack.size() - 1);
    }

    /** Ask whether a leaf node (attribute, text, comment, PI) of the current element is reached */
    private boolean wanted(int kind, int fingerprint, int annotation) {
        if (skipDepth > 0) {
            return false;
        }
        State s = reach(top(), kind, fingerprint, annotation);
        // A leaf is kept only if it is reached directly or lies in a kept subtree. Inherited
        // descendant arcs alone do not keep it, since nothing lies below a leaf.
        return s.keepAll || !s.reached.isEmpty();
    }

    public void startDocument(int properties) throws XPathException {
        stack.clear();
        top();
        nextReceiver.startDocument(properties);
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        if (skipDepth > 0) {
            skipDepth++;
            return;
        }
        State s = reach(top(), Type.ELEMENT, nameCode & NamePool.FP_MASK, typeCode);
        // An element that no arc reaches is still passed on, as a shell, while inherited
        // descendant arcs may reach something beneath it. Only when none apply is its subtree
        // dropped.
        if (s.keepAll || !s.reached.isEmpty() || !s.inherited.isEmpty()) {
            stack.add(s);
            nextReceiver.startElement(nameCode, typeCode, locationId, properties);
        } else {
            // skipDepth 1 means inside the dropped element. Nested starts raise the count and each
            // endElement lowers it, so the dropped element's own end returns it to 0 without
            // popping the stack.
            skipDepth = 1;
        }
    }

    public void namespace(int namespaceCode, int properties) throws XPathException {
        if (skipDepth == 0) {
            nextReceiver.namespace(namespaceCode, properties);
        }
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        if (wanted(Type.ATTRIBUTE, nameCode & NamePool.FP_MASK, typeCode)) {
            nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
        }
    }

    public void startContent() throws XPathException {
        if (skipDepth == 0) {
            nextReceiver.startContent();
        }
    }

    public void endElement() throws XPathException {
        if (skipDepth > 0) {
            skipDepth--;
        } else {
            // This pop pairs with the push in startElement, since only elements that were passed
            // on were pushed.
            stack.remove(stack.size() - 1);
            nextReceiver.endElement();
        }
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (wanted(Type.TEXT, -1, -1)) {
            nextReceiver.characters(chars, locationId, properties);
        }
    }

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
        if (wanted(Type.COMMENT, -1, -1)) {
            nextReceiver.comment(chars, locationId, properties);
        }
    }

    public void processingInstruction(String target, CharSequence data, int locationId, int properties)
            throws XPathException {
        // A processing instruction is matched by a fingerprint allocated for its target as a local
        // name with an empty prefix and namespace.
        if (wanted(Type.PROCESSING_INSTRUCTION, getNamePool().allocate("", "", target) & NamePool.FP_MASK, -1)) {
            nextReceiver.processingInstruction(target, data, locationId, properties);
        }
    }
}
