/* Part of the engine stand-in: the last item of a sequence. */
package net.sf.saxon.expr;

import java.util.Iterator;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Returns the last item of its operand, or nothing if it is empty.
 */
public final class LastItemExpression extends Expression {

    private Expression operand;

    public LastItemExpression(Expression base) {
        this.operand = base;
        adoptChildExpression(base);
    }

    public Expression getBaseExpression() {
        return operand;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return operand.getItemType(th);
    }

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_ONE;
    }

    public Iterator iterateSubExpressions() {
        return new MonoIterator(operand);
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        if (operand == original) {
            operand = replacement;
            return true;
        }
        return false;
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
