package com.welromex.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * This Class represents A Facet which contains restrictions to a Simple Type deriving from the enclosing Derivation's
 * base class. This AssertionFacet is very much like a Pattern Facet, except that it tests arbitrary assertions defined
 * in the XPath language.
 */


public class AssertionFacet extends Facet {

    Configuration config;
    Assertion assertion;

    /**
    * Create an assertion facet
    */

    public AssertionFacet(Assertion assertion) {
        this.assertion = assertion;
    }

    public String getName() {
        return "assert";
    }

    public void setValue(String value) throws SchemaException {
        // The facet's value comes from the assertion text, so it cannot be set from a string.
        throw new UnsupportedOperationException("setValue");
    }

    public String getValue() {
        return assertion.getConditionText();
    }

    public void checkFacetRestriction(UserSimpleType type, SimpleType base)
    throws SchemaException
    {
        // No checks possible
    }

    /**
     * check whether a given value is valid against an assertion facet. The value is
     * <ul>
     * <li>In the case of a unions, passed as the value of the union (not the value of the
     *     member type of the union that matches the member type against which
     *     the assertion is defined.)</li>
     * <li>In the case of lists, passed as the value of the list (not as the
     *     value of an item in the list).</li>
     * </ul>
     */

    public boolean testAtomicValue(AtomicValue value) {
        // An atomic value is treated as a sequence of length one and goes through the same path as
        // a list value.
        return testListValue(value);
    }

    public boolean testListValue(Value value) {
        XPathExpression condition = assertion.getCondition();
        // The context is created with no context item, so the condition sees its input only
        // through the value variable.
        XPathDynamicContext context = condition.createDynamicContext(null);
        try {
            // If the expression never references the value variable, nothing is bound and the
            // condition is evaluated as it stands.
            if (assertion.getValueVariable() != null) {
                context.setVariable(assertion.getValueVariable(), value);
            }
            // The result uses the effective boolean value, so an empty result counts as false.
            return ExpressionTool.effectiveBooleanValue(condition.iterate(context));
        } catch (XPathException err) {
            // A dynamic error during evaluation counts as a failed assertion and is not
            // propagated.
            return  false;
        }
    }

    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("assert");
        // The fixed attribute is written only when the facet is fixed. The assertion's own element
        // is nested inside the assert element.
        if (isFixed()) {
            serializer.emitAttribute("fixed", "true");
        }
        assertion.serialize(serializer);
        serializer.endElement();
    }
}
