/* Part of the engine stand-in: a call on a user-defined function, evaluating the body its binder gave it. */
package net.sf.saxon.expr;

import java.util.Arrays;
import java.util.Iterator;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

/**
 * A call on a user-defined function of a query or stylesheet. Whatever binds the call gives it the
 * function body, which reads argument i from local slot i.
 */
public class UserFunctionCall extends Expression {

    private StructuredQName name;
    private Expression[] argument;
    private boolean confirmed = false;
    private Expression body;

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

    /** Set the body of the called function */
    public void setFunctionBody(Expression body) {
        this.body = body;
    }

    public Iterator iterateSubExpressions() {
        return Arrays.asList(argument).iterator();
    }

    /** Call the function with argument values already evaluated */
    public ValueRepresentation dynamicCall(ValueRepresentation[] suppliedArguments, XPathContext context)
            throws XPathException {
        if (body == null) {
            throw new UnsupportedOperationException("The engine stand-in does not compile user-defined functions");
        }
        XPathContextMajor c2 = context.newContext();
        c2.openStackFrame(suppliedArguments.length);
        c2.setCurrentIterator(null);
        for (int i = 0; i < suppliedArguments.length; i++) {
            c2.setLocalVariable(i, suppliedArguments[i]);
        }
        return ExpressionTool.eagerEvaluate(body, c2);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Every argument is evaluated eagerly here, before the new context is made. Saxon picks an
        // evaluation mode for each argument and may evaluate it lazily.
        ValueRepresentation[] args = new ValueRepresentation[argument.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = ExpressionTool.eagerEvaluate(argument[i], context);
        }
        return Value.asIterator(dynamicCall(args, context));
    }

    public Expression copy() {
        Expression[] a2 = new Expression[argument.length];
        for (int i = 0; i < argument.length; i++) {
            a2[i] = argument[i].copy();
        }
        UserFunctionCall call = new UserFunctionCall(name, a2);
        call.confirmed = confirmed;
        call.body = body;
        return call;
    }
}
