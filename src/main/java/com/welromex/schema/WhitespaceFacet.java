/*
 * Holds an xs:whiteSpace facet: setValue maps the keyword to a Whitespace action code, and
 * checkFacetRestriction compares that code with the base type's action, so a derived type may only
 * tighten whitespace handling.
 */
package com.welromex.schema;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.Whitespace;

/**
 * The xs:whiteSpace facet
 */

public class WhitespaceFacet extends Facet {

    private String value;
    /**
     * Whitespace action code; keeps the default int value until setValue accepts a keyword.
     */
    private int action;

    public WhitespaceFacet() {
    }

    public String getName() {
        return WHITESPACE;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) throws SchemaException {
        if (value.equals("preserve")) {
            action = Whitespace.PRESERVE;
        } else if (value.equals("replace")) {
            action = Whitespace.REPLACE;
        } else if (value.equals("collapse")) {
            action = Whitespace.COLLAPSE;
        } else {
            throw new SchemaException("The whiteSpace facet must be preserve, replace or collapse");
        }
        // Stored only after the keyword is accepted, so a rejected value leaves the facet
        // unchanged.
        this.value = value;
    }

    public int getWhitespaceAction() {
        return action;
    }

    /**
     * Check that the facet does not relax the whitespace action of the base type (preserve &lt; replace &lt; collapse)
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base) throws SchemaException {
        // The base action comes from a user type or a built-in atomic type; any other simple type
        // counts as PRESERVE.
        int baseAction = (base instanceof UserSimpleType ? ((UserSimpleType)base).getWhitespaceAction(null) :
                base instanceof BuiltInAtomicType ? ((BuiltInAtomicType)base).getWhitespaceAction() : Whitespace.PRESERVE);
        // Relies on the action codes being ordered, so collapse over a replace base passes and
        // preserve over it fails.
        if (action < baseAction) {
            throw new SchemaException("The whiteSpace facet (" + value +
                    ") must not relax the whiteSpace facet of the base type " + base.getDescription());
        }
    }
}
