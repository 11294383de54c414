/* Part of the engine stand-in: a general comparison (=, !=, <, ...) between two sequences. */
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * A general comparison: true if some pair of atomized items, one from each operand, satisfies
 * the value comparison (the singleton operator).
 */
public class GeneralComparison extends Expression implements ComparisonExpression {

    protected Expression operand0;
    protected Expression operand1;
    protected int operator;
    protected int singletonOperator;
    protected AtomicComparer comparer;

    public GeneralComparison(Expression p0, int op, Expression p1) {
        operand0 = p0;
        operand1 = p1;
        operator = op;
        singletonOperator = Token.getSingletonOperator(op);
        // Strings compare by Unicode codepoint unless setAtomicComparer replaces this comparer.
        // Saxon takes the default collation from the static context during type checking instead.
        comparer = new GenericAtomicComparer(CodepointCollator.getInstance(), null);
        adoptChildExpression(p0);
        adoptChildExpression(p1);
    }

    public Expression[] getOperands() {
        return new Expression[]{operand0, operand1};
    }

    public int getOperator() {
        return operator;
    }

    public int getSingletonOperator() {
        return singletonOperator;
    }

    public AtomicComparer getAtomicComparer() {
        return comparer;
    }

    public void setAtomicComparer(AtomicComparer comparer) {
        this.comparer = comparer;
    }

    public boolean convertsUntypedToOther() {
        return true;
    }

    /** Atomize the operands not known to be atomic (the stand-in's only static rewrite) */
    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        if (!(operand0 instanceof Literal || operand0 instanceof Atomizer || operand0.getItemType(th) instanceof AtomicType)) {
            operand0 = new Atomizer(operand0, visitor.getConfiguration());
        }
        if (!(operand1 instanceof Literal || operand1 instanceof Atomizer || operand1.getItemType(th) instanceof AtomicType)) {
            operand1 = new Atomizer(operand1, visitor.getConfiguration());
        }
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // The comparison is returned unchanged. Saxon's optimizer may rewrite it, for instance
        // into a value comparison when both operands are known to be singletons.
        return this;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return BuiltInAtomicType.BOOLEAN;
    }

    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public Iterator iterateSubExpressions() {
        return new PairIterator(operand0, operand1);
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (operand0 == original) {
            operand0 = replacement;
            found = true;
        }
        if (operand1 == original) {
            operand1 = replacement;
            found = true;
        }
        return found;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        AtomicComparer comp = comparer.provideContext(context);
        SequenceIterator iter1 = new Atomizer(operand1, context.getConfiguration()).iterate(context);
        List values1 = new ArrayList();
        Item item;
        while ((item = iter1.next()) != null) {
            values1.add(item);
        }
        if (values1.isEmpty()) {
            return false;
        }
        SequenceIterator iter0 = new Atomizer(operand0, context.getConfiguration()).iterate(context);
        while ((item = iter0.next()) != null) {
            for (int i = 0; i < values1.size(); i++) {
                if (compare((AtomicValue)item, singletonOperator, (AtomicValue)values1.get(i), comp, context)) {
                    iter0.close();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compare two atomic values with a value-comparison operator. An untypedAtomic value is first
     * converted to the type of the other (to double if the other is numeric, to string if the
     * other is a string or untyped).
     */
    protected static boolean compare(AtomicValue a0, int operator, AtomicValue a1,
                                     AtomicComparer comparer, XPathContext context) throws XPathException {
        if (a0 instanceof UntypedAtomicValue && !(a1 instanceof UntypedAtomicValue)) {
            a0 = convertUntyped(a0, a1, context);
        } else if (a1 instanceof UntypedAtomicValue && !(a0 instanceof UntypedAtomicValue)) {
            a1 = convertUntyped(a1, a0, context);
        }
        if (!Type.isComparable(a0.getPrimitiveType(), a1.getPrimitiveType(), false)) {
            throw new XPathException("Cannot compare " + a0.getPrimitiveType() + " to " + a1.getPrimitiveType(),
                    "XPTY0004");
        }
        if (operator == Token.FEQ) {
            return comparer.comparesEqual(a0, a1);
        }
        if (operator == Token.FNE) {
            return !comparer.comparesEqual(a0, a1);
        }
        int c;
        try {
            c = comparer.compareAtomicValues(a0, a1);
        } catch (ClassCastException e) {
            throw new XPathException("Cannot compare " + a0.getPrimitiveType() + " to " + a1.getPrimitiveType(),
                    "XPTY0004");
        }
        switch (operator) {
            case Token.FLT:
                return c < 0;
            case Token.FLE:
                return c <= 0;
            case Token.FGT:
                return c > 0;
            case Token.FGE:
                return c >= 0;
            default:
                throw new IllegalArgumentException("Unknown comparison operator " + operator);
        }
    }

    private static AtomicValue convertUntyped(AtomicValue untyped, AtomicValue other, XPathContext context)
            throws XPathException {
        AtomicType target;
        if (other instanceof NumericValue) {
            target = BuiltInAtomicType.DOUBLE;
        } else if (other instanceof StringValue) {
            return untyped;
        } else {
            target = other.getPrimitiveType();
        }
        ConversionResult result = untyped.convert(target, true, context);
        if (result instanceof ValidationFailure) {
            throw new XPathException("Cannot convert untypedAtomic value to " + target + ": " +
                    ((ValidationFailure)result).getMessage(), "FORG0001");
        }
        return (AtomicValue)result;
    }

    /** The comparison with the operands swapped */
    protected GeneralComparison getInverseComparison() {
        return new GeneralComparison(operand1, Token.inverse(operator), operand0);
    }

    protected String displayOperator() {
        return "many-to-many " + Token.tokens[operator];
    }

    public Expression copy() {
        GeneralComparison gc = new GeneralComparison(operand0.copy(), operator, operand1.copy());
        gc.comparer = comparer;
        return gc;
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("generalComparison");
        out.emitAttribute("op", displayOperator());
        operand0.explain(out);
        operand1.explain(out);
        out.endElement();
    }
}
