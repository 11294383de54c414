package com.welromex.extra;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.SuppliedParameterReference;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.ObjectValue;

/**
 * This class represents a first-class function that can be used inside an XPath expression.
 * It is represented as an external object (an ObjectValue) which wraps an underlying
 * UserFunctionCall object. This UserFunctionCall provides a dynamic call() method to
 * execute the function.
 */

public class FirstClassFunction extends ObjectValue {

    public FirstClassFunction(UserFunctionCall exp) {
        super(exp);
        // The wrapper is labelled xs:anyAtomicType.
        setTypeLabel(BuiltInAtomicType.ANY_ATOMIC);
    }

    /**
     * Get the arity of the function
     *
     * @return the number of arguments required
     */

    public int getArity() {
        // The arity is the argument count of the call built in bind(), which equals the arity
        // requested there.
        return ((UserFunctionCall)getObject()).getNumberOfArguments();
    }

    /**
     * Bind a function
     * @param functionName the name of the function to be bound
     * @param arity the number of arguments the function must have
     * @param env the static context used to bind the function
     * @return the function that is successfully bound
     * @throws net.sf.saxon.trans.XPathException if no function can be bound for the given name and arity
     */

    public static FirstClassFunction bind(StructuredQName functionName, int arity, StaticContext env)
        throws XPathException {
        FunctionLibrary lib = env.getFunctionLibrary();
        // Placeholder argument i refers to supplied parameter i; for example, arity 2 yields
        // references 0 and 1. This gives the library a call of the right arity to bind by name.
        Expression[] dummyArgs = new Expression[arity];
        for (int i=0; i<arity; i++) {
            dummyArgs[i] = new SuppliedParameterReference(i);
        }
        Expression exp = lib.bind(functionName, dummyArgs, env);
        // Anything other than a confirmed UserFunctionCall, such as a built-in or extension
        // function with that name and arity, is an error.
        if (!(exp instanceof UserFunctionCall && ((UserFunctionCall)exp).isConfirmed())) {
            throw new XPathException("There is no user-defined function named " + functionName.getClarkName() +
                    " with " + arity + VendorFunctionLibrary.pluralArguments(arity), "XPST0017");
        }
        return new FirstClassFunction((UserFunctionCall)exp);
    }

    /**
     * Call the function, returning a representation of the result
     *
     * @param args    the arguments to the function, supplied in the form of lazily-evaluated values. The function
     *                must be capable of coping with the situation that these arguments might be read one or more times,
     *                or might not be read at all.
     * @param context the XPath execution context
     * @return the return value of the function, as a ValueRepresentation
     * @throws XPathException if a dynamic error occurs during the function call
     */
    public ValueRepresentation invoke(ValueRepresentation[] args, XPathContext context) throws XPathException {
        UserFunctionCall exp = (UserFunctionCall)getObject();
        // The arguments are handed on as given, without being evaluated first.
        return exp.dynamicCall(args, context);
    }

}
