/*
 * Holds the Wildcard of an xs:anyAttribute and hands validation to it; the no-argument constructor
 * starts with a new Wildcard.
 */
package com.welromex.schema;

import net.sf.saxon.type.SchemaException;

/**
 * The xs:anyAttribute component: it wraps a Wildcard
 */

public class AttributeWildcard extends SchemaStructure {

    private Wildcard wildcard;

    public AttributeWildcard() {
        wildcard = new Wildcard();
    }

    public AttributeWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }

    public Wildcard getWildcard() {
        return wildcard;
    }

    public void setWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        return wildcard.validate(compiler);
    }
}
