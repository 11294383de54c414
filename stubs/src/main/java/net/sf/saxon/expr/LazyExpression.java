/* Part of the engine stand-in: marks an expression whose value is to be computed when first read. */
package net.sf.saxon.expr;

import java.util.Iterator;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * A wrapper asking for lazy evaluation of its base expression; the stand-in evaluates the base
 * directly.
 */
public class LazyExpression extends Expression {

    private Expression operand;

    public LazyExpression(Expression base) {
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
        return operand.getCardinality();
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
        return operand.evaluateItem(context);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return operand.iterate(context);
    }

    public Expression copy() {
        return new LazyExpression(operand.copy());
    }
}
