/* Part of the engine stand-in: marks an expression whose value is to be computed when first read. */
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A wrapper asking for lazy evaluation of its base expression; the stand-in evaluates the base
 * directly.
 */
public class LazyExpression extends SingleOperandExpression {

    public LazyExpression(Expression base) {
        super(base);
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return operand.evaluateItem(context);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return operand.iterate(context);
    }

    public Expression copy() {
        return new LazyExpression(operand.copy());
    }
}
