/* Part of the engine stand-in: a filter "base[condition]", keeping the items of the base for which the condition is true. */
package net.sf.saxon.expr;

import java.util.Iterator;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * A filter expression with a boolean condition, evaluated with each item of the base as context item.
 */
public class FilterExpression extends Expression {

    private Expression start;
    private Expression filter;

    public FilterExpression(Expression start, Expression filter) {
        this.start = start;
        this.filter = filter;
        adoptChildExpression(start);
        adoptChildExpression(filter);
    }

    public Expression getControllingExpression() {
        return start;
    }

    public Expression getFilter() {
        return filter;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        start = visitor.typeCheck(start, contextItemType);
        filter = visitor.typeCheck(filter, start.getItemType(visitor.getConfiguration().getTypeHierarchy()));
        return this;
    }

    /**
     * A comparison of which one operand depends on the context item and the other does not is
     * offered to the optimizer as an indexed filter.
     */
    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        start = visitor.optimize(start, contextItemType);
        filter = visitor.optimize(filter, start.getItemType(visitor.getConfiguration().getTypeHierarchy()));
        if (filter instanceof ComparisonExpression) {
            Expression[] ops = ((ComparisonExpression)filter).getOperands();
            boolean focus0 = (ops[0].getDependencies() & StaticProperty.DEPENDS_ON_CONTEXT_ITEM) != 0;
            boolean focus1 = (ops[1].getDependencies() & StaticProperty.DEPENDS_ON_CONTEXT_ITEM) != 0;
            if (focus0 != focus1) {
                return visitor.getConfiguration().getOptimizer().tryIndexedFilter(this, visitor, focus0);
            }
        }
        return this;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return start.getItemType(th);
    }

    public Iterator iterateSubExpressions() {
        return new PairIterator(start, filter);
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (start == original) {
            start = replacement;
            found = true;
        }
        if (filter == original) {
            filter = replacement;
            found = true;
        }
        return found;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        XPathContext c2 = context.newMinorContext();
        c2.setCurrentIterator(start.iterate(context));
        return new ContextMappingIterator(new ContextMappingFunction() {
            public SequenceIterator map(XPathContext c) throws XPathException {
                // The predicate is always read as an effective boolean value, so a numeric
                // predicate such as [2] keeps every item here, because 2 is true. XPath and Saxon
                // would keep only the item at position 2.
                return SingletonIterator.makeIterator(filter.effectiveBooleanValue(c) ? c.getContextItem() : null);
            }
        }, c2);
    }

    public Expression copy() {
        return new FilterExpression(start.copy(), filter.copy());
    }
}
