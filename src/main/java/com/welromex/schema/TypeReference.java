/*
 * Resolves a type name in the TYPE symbol space through ComponentReference, and swaps a simple
 * type definition for the simple type built from it once that type exists.
 */
package com.welromex.schema;

import com.welromex.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A reference to a type by fingerprint, resolved at fixup time or bound directly
 */

public class TypeReference extends ComponentReference {

    public TypeReference(int fingerprint, SchemaAwareConfiguration config, SourceLocator locator) {
        super(SymbolSpace.TYPE, fingerprint, config);
        setLocator(locator);
    }

    /**
     * Get the referenced type. A simple type definition that has been validated is replaced
     * by the simple type built from it.
     */

    public SchemaType getTarget() throws UnresolvedReferenceException {
        SchemaType t = (SchemaType)super.getTarget();
        if (t instanceof SimpleTypeDefinition) {
            SchemaType st = ((SimpleTypeDefinition)t).getSimpleType();
            // A null result means the simple type is not built yet, so the definition itself is
            // returned and the swap is tried again on the next call; once it succeeds, later calls
            // get the built type directly.
            if (st != null) {
                setTarget(st);
                return st;
            }
        }
        return t;
    }
}
