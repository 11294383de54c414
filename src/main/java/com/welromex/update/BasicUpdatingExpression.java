package com.welromex.update;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ExternalObjectType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
* A BasicUpdatingExpression is an updating expression that performs the actual
* update operation when it is evaluated: for example, insertion, deletion, or modification.
* It does not apply when the top level construct is a FLWOR expression, transform expression,
* conditional expression, or one of a few other exceptional cases.
*/

public abstract class BasicUpdatingExpression extends Expression {

    /**
     * Ask whether this expression is an updating expression as defined in the XQuery update specification
     *
     * @return true (this is an updating expression)
     */

    public final boolean isUpdatingExpression() {
        return true;
    }

    /**
     * Set cardinality to EXACTLY_ONE (so that static typechecking doesn't complain)
     *
     * @return StaticProperty.EXACTLY_ONE
     */

    public int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    /**
     * Define item type to be any external Java object. This is required
     * so that conditional expressions such as "if (x) then insert E into F else ()" don't
     * fail static type checking
     *
     * @param th TypeHierarchy
     * @return the ItemType defined above.
     */

    public ItemType getItemType(TypeHierarchy th) {
        // A new type object is built on every call, bound to the hierarchy's configuration.
        return new ExternalObjectType(Object.class, th.getConfiguration());
    }

    /**
     * This method is inherited from Expression but must never be called, because this is an updating expression
     *
     * @param context The XPath run-time context
     */

    public Item evaluateItem(XPathContext context) throws XPathException {
        // Unchecked exception: reaching this means an updating expression was placed where a value
        // was expected.
        throw new UnsupportedOperationException("Cannot evaluate an updating expression");
    }

    /**
     * This method is inherited from Expression but must never be called, because this is an updating expression
     *
     * @param context The XPath run-time context
     */

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Cannot evaluate an updating expression");
    }

    /**
     * This method is inherited from Expression but must never be called, because this is an updating expression
     *
     * @param context The XPath run-time context
     */

    public void process(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Cannot evaluate an updating expression");
    }

}
