/* Part of the engine stand-in: static type checking (not done by the stand-in). */
package net.sf.saxon.expr;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * Static type checking of an expression against a required type.
 */
public class TypeChecker {

    private TypeChecker() {
    }

    /**
     * Check the expression against the required type, returning the expression with any run-time
     * checks added. The stand-in does no static typing and returns the expression unchanged.
     */
    public static Expression staticTypeCheck(Expression supplied, SequenceType req, boolean backwardsCompatible,
                                             RoleLocator role, ExpressionVisitor visitor) throws XPathException {
        return supplied;
    }
}
