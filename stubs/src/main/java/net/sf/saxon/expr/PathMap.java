/* Part of the engine stand-in: the map of the paths a query follows in its input documents. */
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.pattern.NodeTest;

/**
 * A path map: for each root expression, the paths navigated from it. The stand-in does not
 * analyze queries, so a map is built by its user: nodes joined by arcs (an axis and a node test).
 */
public class PathMap {

    private PathMapRoot[] roots;

    public PathMap(PathMapRoot[] roots) {
        this.roots = roots;
    }

    public PathMapRoot[] getPathMapRoots() {
        return roots;
    }

    /** A node of the map: the nodes reached by a path. Returnable or atomized: all of its subtree is used */
    public static class PathMapNode {

        private List arcs = new ArrayList(2);
        private boolean returnable;
        private boolean atomized;

        /** Add an arc (axis from om.Axis, node test) from this node to a new node, and return that node */
        public PathMapNode createArc(byte axis, NodeTest test) {
            PathMapArc arc = new PathMapArc(axis, test, new PathMapNode());
            arcs.add(arc);
            return arc.getTarget();
        }

        public PathMapArc[] getArcs() {
            return (PathMapArc[])arcs.toArray(new PathMapArc[arcs.size()]);
        }

        public void setReturnable(boolean returnable) {
            this.returnable = returnable;
        }

        public boolean isReturnable() {
            return returnable;
        }

        public void setAtomized() {
            atomized = true;
        }

        public boolean isAtomized() {
            return atomized;
        }
    }

    /** A step of a path: an axis and a node test, leading to a node */
    public static class PathMapArc {

        private byte axis;
        private NodeTest test;
        private PathMapNode target;

        public PathMapArc(byte axis, NodeTest test, PathMapNode target) {
            this.axis = axis;
            this.test = test;
            this.target = target;
        }

        public byte getAxis() {
            return axis;
        }

        public NodeTest getNodeTest() {
            return test;
        }

        public PathMapNode getTarget() {
            return target;
        }
    }

    /** The starting point of a set of paths (for example a call on doc()) */
    public static class PathMapRoot extends PathMapNode {

        private Expression rootExpression;

        public PathMapRoot(Expression root) {
            rootExpression = root;
        }

        public Expression getRootExpression() {
            return rootExpression;
        }
    }
}
