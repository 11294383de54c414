/* Part of the engine stand-in: the last item of a sequence. */
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Returns the last item of its operand, or nothing if it is empty.
 */
public final class LastItemExpression extends SingleOperandExpression {

    public LastItemExpression(Expression base) {
        super(base);
    }

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_ONE;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        SequenceIterator iter = operand.iterate(context);
        Item last = null;
        Item item;
        while ((item = iter.next()) != null) {
            last = item;
        }
        return last;
    }

    public Expression copy() {
        return new LastItemExpression(operand.copy());
    }
}
