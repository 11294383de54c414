/* Part of the engine stand-in: static helpers for expressions (effective boolean value, evaluation). */
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * Helpers used by expressions and their callers.
 */
public class ExpressionTool {

    private ExpressionTool() {
    }

    /**
     * The effective boolean value of a sequence: false if empty; true if it starts with a node;
     * for a single boolean, string or number, its truth; otherwise an error (FORG0006).
     */
    public static boolean effectiveBooleanValue(SequenceIterator iterator) throws XPathException {
        Item first = iterator.next();
        if (first == null) {
            return false;
        }
        if (first instanceof NodeInfo) {
            iterator.close();
            return true;
        }
        boolean result;
        if (first instanceof BooleanValue) {
            result = ((BooleanValue)first).getBooleanValue();
        } else if (first instanceof StringValue) {
            result = first.getStringValueCS().length() != 0;
        } else if (first instanceof NumericValue) {
            double d = ((NumericValue)first).getDoubleValue();
            result = d != 0 && !Double.isNaN(d);
        } else {
            throw new XPathException("Effective boolean value is not defined for this value", "FORG0006");
        }
        if (iterator.next() != null) {
            throw new XPathException(
                    "Effective boolean value is not defined for a sequence of two or more atomic values", "FORG0006");
        }
        return result;
    }

    /** Evaluate an expression to an in-memory value */
    public static ValueRepresentation eagerEvaluate(Expression exp, XPathContext context) throws XPathException {
        if (exp instanceof Literal) {
            return ((Literal)exp).getValue();
        }
        if (exp instanceof VariableReference) {
            return ((VariableReference)exp).evaluateVariable(context);
        }
        // Every expression not handled above is read through iterate into a SequenceExtent,
        // whatever its implementation methods. Saxon can instead take a single item from
        // evaluateItem, or run the expression in push mode.
        return SequenceExtent.makeSequenceExtent(exp.iterate(context));
    }

    /** Evaluate an expression to a value that may be read later; the stand-in evaluates at once */
    public static ValueRepresentation lazyEvaluate(Expression exp, XPathContext context, int ref)
            throws XPathException {
        return eagerEvaluate(exp, context);
    }

    /** Give an expression the location and container of another */
    public static void copyLocationInfo(Expression from, Expression to) {
        to.setLocationId(from.getLocationId());
        to.setContainer(from.getContainer());
    }

    /** An updating expression, or the empty sequence, may appear where an update is required */
    public static boolean isAllowedInUpdatingContext(Expression exp) {
        return exp.isUpdatingExpression() || Literal.isEmptySequence(exp);
    }
}
