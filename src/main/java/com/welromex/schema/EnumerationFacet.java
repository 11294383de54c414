package com.welromex.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * Represents the enumeration facet of a Type
 */

public class EnumerationFacet extends Facet {

    /**
     * The value is kept as the lexical string from the schema. It is converted to a typed value
     * only on demand, against whichever type the caller supplies.
     */
    private String value;
    NamespaceResolver namespaceContext = null;

    public String getName() {
        return ENUMERATION;
    }

    public String getValue() {
        return value;
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Get the typed value of the enumeration member.
     *
     * @param type the base type
     * @param config the configuration
     * @throws SchemaException        if the type of the value is invalid
     */

    public Value getTypedValue(SimpleType type, Configuration config)
            throws SchemaException, UnresolvedReferenceException {
        Value typedValue;
        try {
            NameChecker checker = config.getNameChecker();
            // The namespace context lets QName and NOTATION values resolve their prefixes. A list
            // type can yield several atomic values, which are gathered into one Value.
            SequenceIterator iter = type.getTypedValue(getValue(), namespaceContext, checker);
            typedValue = Value.asValue(SequenceExtent.makeSequenceExtent(iter));
        } catch (XPathException e) {
            // Conversion errors are rethrown as SchemaException, so the caller sees a schema
            // error.
            throw new SchemaException(e.getMessage(), e);
        }
        return typedValue;
    }

    /**
     * Check that the Facet is valid with respect to its base type
     * @param type the SchemaType being restricted
     * @param base the base type for the restriction
     * @throws SchemaException if the facet is invalid
     * @throws net.sf.saxon.type.UnresolvedReferenceException
     *                              if an element or content-type declaration is missing
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base) throws SchemaException, UnresolvedReferenceException {
        if (base instanceof UserAtomicType) {
            // For a user atomic base, a successful conversion is the whole check. The typed value
            // is discarded, and any failure is thrown.
            getTypedValue(base, type.getConfiguration());
        } else {
            // A namespace-sensitive base cannot check a value without prefix bindings, so a
            // missing context is reported before validateContent is called.
            if (namespaceContext == null && base.isNamespaceSensitive()) {
                throw new SchemaException("No namespace context available for checking enumeration QName");
            }
            ValidationFailure err = base.validateContent(getValue(),
                    namespaceContext,
                    type.getConfiguration().getNameChecker());
            if (err != null) {
                throw new SchemaException("Enumeration value " + Err.wrap(value)
                        + " is not permitted by the base type " + base.getDescription() + ": " + err.getMessage());
            }
        }
    }
    /**
     * Say that we will test the supplied value
     */

    public boolean testAtomicValue(AtomicValue value) {
        // This facet accepts every value and rejects nothing on its own.
        return true;
    }

    /**
     * Set the namespace context of this facet, without which QName/NOTATION type enumerations
     * cannot be compiled.
     *
     * @param resolver the namespace resolver
     */

    public void setNamespaceContext(NamespaceResolver resolver) {
        namespaceContext = resolver;
    }

}
