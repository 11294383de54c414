/* Part of the engine stand-in: a compiled free-standing XPath expression (never made by the stand-in). */
package net.sf.saxon.sxpath;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A compiled XPath expression with its dynamic context factory.
 */
public class XPathExpression {

    private Expression expression;

    XPathExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression getInternalExpression() {
        return expression;
    }

    public XPathDynamicContext createDynamicContext(NodeInfo contextItem) {
        throw new UnsupportedOperationException("The engine stand-in does not evaluate XPath");
    }

    public SequenceIterator iterate(XPathDynamicContext context) throws XPathException {
        // Throws here, as createDynamicContext does; Saxon evaluates the expression and iterates
        // its result.
        throw new UnsupportedOperationException("The engine stand-in does not evaluate XPath");
    }
}
