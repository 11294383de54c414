/* Part of the engine stand-in: a call on a user-defined function (not evaluated by the stand-in). */
package net.sf.saxon.expr;

import java.util.Arrays;
import java.util.Iterator;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;

/**
 * A call on a user-defined function of a query or stylesheet. The stand-in holds the call but
 * does not evaluate user-defined functions.
 */
public class UserFunctionCall extends Expression {

    private StructuredQName name;
    private Expression[] argument;
    private boolean confirmed = false;

    public UserFunctionCall(StructuredQName name, Expression[] arguments) {
        this.name = name;
        this.argument = arguments;
    }

    public StructuredQName getFunctionName() {
        return name;
    }

    public Expression[] getArguments() {
        return argument;
    }

    public int getNumberOfArguments() {
        return argument.length;
    }

    /** True once the function named in the call has been found */
    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public Iterator iterateSubExpressions() {
        return Arrays.asList(argument).iterator();
    }

    /** Call the function with argument values already evaluated */
    public ValueRepresentation dynamicCall(ValueRepresentation[] suppliedArguments, XPathContext context)
            throws XPathException {
        throw new UnsupportedOperationException("The engine stand-in does not evaluate user-defined functions");
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("The engine stand-in does not evaluate user-defined functions");
    }

    public Expression copy() {
        Expression[] a2 = new Expression[argument.length];
        for (int i = 0; i < argument.length; i++) {
            a2[i] = argument[i].copy();
        }
        UserFunctionCall call = new UserFunctionCall(name, a2);
        call.confirmed = confirmed;
        return call;
    }
}
