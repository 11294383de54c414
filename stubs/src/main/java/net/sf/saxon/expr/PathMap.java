/* Part of the engine stand-in: the map of the paths a query follows in its input documents. */
package net.sf.saxon.expr;

/**
 * A path map: for each root expression, the paths navigated from it. The stand-in does not
 * analyze queries, so a map holds only its roots.
 */
public class PathMap {

    private PathMapRoot[] roots;

    public PathMap(PathMapRoot[] roots) {
        this.roots = roots;
    }

    public PathMapRoot[] getPathMapRoots() {
        return roots;
    }

    /** The starting point of a set of paths (for example a call on doc()) */
    public static class PathMapRoot {

        private Expression rootExpression;

        public PathMapRoot(Expression root) {
            rootExpression = root;
        }

        public Expression getRootExpression() {
            return rootExpression;
        }
    }
}
