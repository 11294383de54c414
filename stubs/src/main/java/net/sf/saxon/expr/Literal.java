/* Part of the engine stand-in: a constant value in an expression. */
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * A literal: evaluates to its value.
 */
public class Literal extends Expression {

    private Value value;

    public Literal(Value value) {
        this.value = value;
    }

    /** Make a literal; a string value gives a StringLiteral */
    public static Literal makeLiteral(Value value) {
        if (value instanceof StringValue) {
            return new StringLiteral((StringValue)value);
        }
        return new Literal(value);
    }

    public static boolean isEmptySequence(Expression exp) {
        return exp instanceof Literal && ((Literal)exp).getValue() instanceof EmptySequence;
    }

    public Value getValue() {
        return value;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return value.getItemType(th);
    }

    protected int computeCardinality() {
        try {
            int n = value.getLength();
            return n == 0 ? StaticProperty.EMPTY : (n == 1 ? StaticProperty.EXACTLY_ONE : StaticProperty.ALLOWS_ONE_OR_MORE);
        } catch (XPathException e) {
            return StaticProperty.ALLOWS_ZERO_OR_MORE;
        }
    }

    public int computeDependencies() {
        return 0;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return value.itemAt(0);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return value.iterate();
    }

    public Expression copy() {
        return new Literal(value);
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("literal");
        out.emitAttribute("value", value.toString());
        out.endElement();
    }
}
