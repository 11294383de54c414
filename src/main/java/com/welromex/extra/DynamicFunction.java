package com.welromex.extra;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.functions.CompileTimeFunction;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

/**
 * This class provides the saxon:function() function, which creates an XPath representation of a named
 * function given the QName of the function and its arity.
 * <p/>
 * The value returned (a FirstClassFunction object) wraps a UserFunctionCall for
 * the user-defined function. It is bound using the name of the function and the arity, using
 * the same binding mechanism as used for XPath function calls. Both arguments must be literals.
 */

public class DynamicFunction extends CompileTimeFunction {

    /*@NotNull*/
    public Expression simplify(/*@NotNull*/ ExpressionVisitor visitor) throws XPathException {
        // Binding happens at compile time, so the name must be a string literal and the arity an
        // integer literal.
        if (argument[0] instanceof StringLiteral && argument[1] instanceof Literal &&
                ((Literal) argument[1]).getValue() instanceof Int64Value) {

            // Resolve it as a user-defined function

            String lexicalName = ((StringLiteral) argument[0]).getStringValue();
            // The lexical QName is resolved against the namespaces in scope at this call.
            StructuredQName functionName =
                    StructuredQName.fromLexicalQName(
                            lexicalName, false,
                            visitor.getConfiguration().getNameChecker(),
                            visitor.getStaticContext().getNamespaceResolver());
            // The arity is narrowed from long to int, and it selects which function of that name
            // is bound.
            int arity = (int) ((Int64Value) ((Literal) argument[1]).getValue()).longValue();

            FirstClassFunction fcf = FirstClassFunction.bind(functionName, arity, visitor.getStaticContext());
            UserFunctionCall ufc = (UserFunctionCall) fcf.getObject();
            // The bound call becomes a child of this expression, so it stays attached to the
            // expression tree.
            adoptChildExpression(ufc);
            // The call is replaced by a constant holding the function value.
            return new Literal(fcf);
        } else {
            throw new XPathException("Arguments to saxon:function() must be literals");
        }
    }

}
