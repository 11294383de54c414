/* Part of the engine stand-in: the function the vendor evaluate() and expression() functions (not evaluated by the stand-in). */
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;

/**
 * The function the vendor evaluate() and expression() functions. The engine's function library is not part of the stand-in.
 */
public class Evaluate extends SystemFunction {

    /** A compiled expression, as returned by the expression() function */
    public static class PreparedExpression {
        public Expression expression;
    }

    public Item evaluateItem(XPathContext context) {
        // This stub throws, whereas Saxon compiles and evaluates the given expression.
        throw new UnsupportedOperationException("The engine stand-in does not evaluate " + getClass().getName());
    }
}
