/*
 * Represents a filter over a variable's value whose predicate is a comparison, evaluated by
 * looking up matches in an IndexedValue instead of testing each item. One comparison operand is
 * the use expression, applied to the base items. The other is the search expression, whose values
 * are looked up, and indexFirstOperand says which is which. typeCheck and optimize return this
 * unchanged, so the operands are never rechecked or reoptimized here.
 */
package com.welromex.extra;

import java.util.Iterator;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.UserFunctionParameter;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Value;

public final class IndexedFilterExpression extends Expression {

    private VariableReference start;
    private ComparisonExpression filter;
    /**
     * When true, operand 0 of the comparison is the use expression and operand 1 the search
     * expression; when false, the roles swap.
     */
    private boolean indexFirstOperand;

    public IndexedFilterExpression(VariableReference start, ComparisonExpression filter, boolean indexFirstOperand) {
        this.start = start;
        this.filter = filter;
        this.indexFirstOperand = indexFirstOperand;
        adoptChildExpression(start);
        adoptChildExpression((Expression)filter);
    }

    /**
     * Filtering only removes items, so the item type is the base variable's item type.
     */
    public ItemType getItemType(TypeHierarchy th) {
        return start.getItemType(th);
    }

    public VariableReference getBaseExpression() {
        return start;
    }

    public ComparisonExpression getFilter() {
        return filter;
    }

    public Expression getUseExpression() {
        return filter.getOperands()[indexFirstOperand ? 0 : 1];
    }

    public Expression getSearchExpression() {
        return filter.getOperands()[indexFirstOperand ? 1 : 0];
    }

    /*@NotNull*/
    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) {
        return this;
    }

    /*@NotNull*/
    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) {
        return this;
    }

    public Expression copy() {
        return new IndexedFilterExpression(
                (VariableReference)start.copy(),
                (ComparisonExpression)((Expression)filter).copy(),
                indexFirstOperand);
    }

    /**
     * If the offer does not take the whole expression, it is passed down to the base, and to the
     * filter only for the two action codes tested here.
     */
    public Expression promote(PromotionOffer offer) throws XPathException {
        Expression exp = offer.accept(this);
        if (exp != null) {
            return exp;
        } else {
            start = (VariableReference)doPromotion(start, offer);
            if (offer.action == 12 || offer.action == 14) {
                filter = (ComparisonExpression)doPromotion((Expression)filter, offer);
            }
            return this;
        }
    }

    public Iterator iterateSubExpressions() {
        return new PairIterator(start, filter);
    }

    /**
     * Only the filter counts as a looping subexpression; the base variable reference does not.
     */
    public boolean hasLoopingSubexpression(Expression child) {
        return child == filter;
        // Presumably base is never a looping expression
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (start == original) {
            start = (VariableReference)replacement;
            found = true;
        }
        if (filter == original) {
            filter = (ComparisonExpression)replacement;
            found = true;
        }
        return found;
    }

    /**
     * Any number of base items may match, including none.
     */
    public int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public int computeSpecialProperties() {
        return start.getSpecialProperties();
    }

    /**
     * Equality and hashCode both depend only on base and filter, which keeps the two consistent.
     */
    public boolean equals(Object other) {
        if (other instanceof IndexedFilterExpression) {
            IndexedFilterExpression f = (IndexedFilterExpression)other;
            return start.equals(f.start) && filter.equals(f.filter);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return "IndexedFilterExpression".hashCode() + start.hashCode() + filter.hashCode();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The index is held in the variable's value; a value that is not yet an IndexedValue is
        // wrapped here.
        ValueRepresentation base = start.evaluateVariable(context);
        if (!(base instanceof IndexedValue)) {
            Binding binding = start.getBinding();
            // For a function parameter, the wrapped value is written back into the parameter's
            // local slot. Later evaluations in the same call then find an IndexedValue and reuse
            // it.
            if (binding instanceof UserFunctionParameter) {
                IndexedValue iv = new IndexedValue(Value.asValue(base).iterate());
                context.setLocalVariable(binding.getLocalSlotNumber(), iv);
                base = iv;
            } else {
                System.err.println("*** Internal problem: Base value for indexed filter is not indexable (" + binding.getClass().getName() + ")");
                // For other bindings, the wrapper is built again on each evaluation and is not
                // stored.
                base = new IndexedValue(Value.asValue(base).iterate());
            }
        }
        IndexedValue startValue = (IndexedValue)base;
        Expression[] operands = filter.getOperands();
        Expression use = operands[indexFirstOperand ? 0 : 1];
        Expression valueExpression = operands[indexFirstOperand ? 1 : 0];

        // The filter's comparer is bound to the current context. The search expression is
        // evaluated once per call, and its values are passed with the use expression to findItems,
        // which produces the result.
        AtomicComparer comparer = filter.getAtomicComparer();
        comparer = comparer.provideContext(context);
        SequenceIterator values = valueExpression.iterate(context);
        return startValue.findItems(use, values, filter.convertsUntypedToOther(), comparer, context);
    }

    /**
     * Only the bits of the filter's dependencies kept by the mask are added to the base's
     * dependencies.
     */
    public int computeDependencies() {
        return start.getDependencies() |
                (((Expression)filter).getDependencies() & 0x3e1);
    }

    /**
     * Diagnostic print of expression structure
     *
     * @param out the destination of the output
     */
    public void explain(ExpressionPresenter out) {
        // The output names which side of the comparison is the use expression, then shows the base
        // and the filter.
        out.startElement("indexedFilter");
        out.emitAttribute("use", (indexFirstOperand ? "left" : "right"));
        start.explain(out);
        ((Expression)filter).explain(out);
        out.endElement();
    }

}
