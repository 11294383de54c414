/* Part of the engine stand-in: a call on a built-in or vendor function, described by a table entry. */
package net.sf.saxon.functions;

import java.util.Arrays;
import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.SequenceType;

/**
 * A function call whose implementation is a subclass. The arguments are in the array argument.
 */
public abstract class SystemFunction extends Expression {

    protected Expression[] argument = new Expression[0];
    private StructuredQName name;
    private StandardFunction.Entry details;

    public Expression[] getArguments() {
        return argument;
    }

    public void setArguments(Expression[] args) {
        argument = args;
        for (int i = 0; i < args.length; i++) {
            adoptChildExpression(args[i]);
        }
    }

    public int getNumberOfArguments() {
        return argument.length;
    }

    public StructuredQName getFunctionName() {
        return name;
    }

    public void setFunctionName(StructuredQName name) {
        this.name = name;
    }

    /** Get the table entry describing the function */
    public StandardFunction.Entry getDetails() {
        return details;
    }

    public void setDetails(StandardFunction.Entry entry) {
        details = entry;
    }

    /** Check the number of arguments against the table entry */
    public void checkArguments(ExpressionVisitor visitor) throws XPathException {
        if (details != null && (argument.length < details.minArguments || argument.length > details.maxArguments)) {
            throw new XPathException("Wrong number of arguments in call on " + details.name + "()", "XPST0017");
        }
    }

    /** Get the declared type of argument arg */
    protected SequenceType getRequiredType(int arg) {
        if (details == null || arg >= details.argumentTypes.length || details.argumentTypes[arg] == null) {
            return SequenceType.ANY_SEQUENCE;
        }
        return details.argumentTypes[arg];
    }

    /** Evaluate at compile time when all arguments are known; the stand-in does not */
    public Expression preEvaluate(ExpressionVisitor visitor) throws XPathException {
        return this;
    }

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        for (int i = 0; i < argument.length; i++) {
            argument[i] = visitor.simplify(argument[i]);
        }
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        for (int i = 0; i < argument.length; i++) {
            argument[i] = visitor.typeCheck(argument[i], contextItemType);
        }
        // Arguments are only counted here and are not checked against their declared types,
        // whereas Saxon applies the function conversion rules to each argument, adding atomization
        // or casts or raising a type error.
        checkArguments(visitor);
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        for (int i = 0; i < argument.length; i++) {
            argument[i] = visitor.optimize(argument[i], contextItemType);
        }
        return this;
    }

    public Expression promote(PromotionOffer offer) throws XPathException {
        for (int i = 0; i < argument.length; i++) {
            argument[i] = doPromotion(argument[i], offer);
        }
        return this;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return details == null ? AnyItemType.getInstance() : details.itemType;
    }

    protected int computeCardinality() {
        return details == null ? StaticProperty.ALLOWS_ZERO_OR_MORE : details.cardinality;
    }

    public Iterator iterateSubExpressions() {
        return Arrays.asList(argument).iterator();
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        for (int i = 0; i < argument.length; i++) {
            if (argument[i] == original) {
                argument[i] = replacement;
                found = true;
            }
        }
        return found;
    }

    /** Copy: a new instance of the same class, with copies of the arguments */
    public Expression copy() {
        SystemFunction f;
        try {
            f = (SystemFunction)getClass().newInstance();
        } catch (Exception e) {
            throw new UnsupportedOperationException("Cannot copy " + getClass().getName());
        }
        Expression[] a2 = new Expression[argument.length];
        for (int i = 0; i < argument.length; i++) {
            a2[i] = argument[i].copy();
        }
        f.setDetails(details);
        f.setFunctionName(name);
        f.setArguments(a2);
        return f;
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("functionCall");
        out.emitAttribute("name", name == null ? getClass().getName() : name.getDisplayName());
        for (int i = 0; i < argument.length; i++) {
            argument[i].explain(out);
        }
        out.endElement();
    }
}
