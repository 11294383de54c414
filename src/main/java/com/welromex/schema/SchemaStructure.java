/*
 * Holds what all schema components share: the configuration, where the definition sits in the
 * schema document, and the name code of a named component. The name accessors decode nameCode
 * through the configuration's NamePool, so the configuration must be set before they are used on a
 * named component. Subclasses use serializeName and typedValue when writing themselves and reading
 * values.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.io.Serializable;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * The common base of schema components: it holds the configuration, the location
 * in the schema document where the component was defined, and the name of a named component.
 */

public abstract class SchemaStructure implements SourceLocator, Serializable {

    /**
     * Transient, so a deserialized component has no configuration until setConfiguration is called
     * again.
     */
    private transient SchemaAwareConfiguration config;
    private String systemId;
    private String publicId;
    /**
     * -1 means unknown; isSameDeclaration and the serializer use a line only when it is positive.
     */
    private int lineNumber = -1;
    private int columnNumber = -1;
    /**
     * -1 marks an anonymous component; otherwise a NamePool name code.
     */
    protected int nameCode = -1;

    public SchemaStructure() {
    }

    public void setConfiguration(SchemaAwareConfiguration config) {
        this.config = config;
    }

    public SchemaAwareConfiguration getConfiguration() {
        return config;
    }

    /**
     * Copy the location from a SourceLocator (for example the schema document element)
     */

    public void setLocator(SourceLocator locator) {
        // A null locator leaves the current location unchanged.
        if (locator != null) {
            systemId = locator.getSystemId();
            publicId = locator.getPublicId();
            lineNumber = locator.getLineNumber();
            columnNumber = locator.getColumnNumber();
        }
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getPublicId() {
        return publicId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public int getNameCode() {
        return nameCode;
    }

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    public int getFingerprint() {
        // Masking with FP_MASK keeps the fingerprint part of the name code, which names differing
        // only in prefix share.
        return (nameCode == -1 ? -1 : nameCode & NamePool.FP_MASK);
    }

    /** The local name, or null if the component has no name */
    public String getName() {
        return (nameCode == -1 ? null : getConfiguration().getNamePool().getLocalName(nameCode));
    }

    public String getDisplayName() {
        return (nameCode == -1 ? "(anonymous)" : getConfiguration().getNamePool().getDisplayName(nameCode));
    }

    public String getTargetNamespace() {
        return (nameCode == -1 ? "" : getConfiguration().getNamePool().getURI(nameCode));
    }

    /**
     * Test whether another component is the same declaration read again (same name and location)
     */

    public boolean isSameDeclaration(SchemaStructure other) {
        // Distinct objects match only when both have the same positive line, the same fingerprint
        // and the same non-null system id; columns are not compared. Two anonymous components both
        // have fingerprint -1, so their location alone decides.
        return this == other || (getLineNumber() > 0 && getLineNumber() == other.getLineNumber() &&
                getFingerprint() == other.getFingerprint() &&
                getSystemId() != null && getSystemId().equals(other.getSystemId()));
    }

    /**
     * Write the name and the target namespace (unless it is empty) of a named component
     */

    void serializeName(SchemaModelSerializer serializer) throws XPathException {
        // For an anonymous component getName is null, and emitAttribute then writes no name
        // attribute.
        serializer.emitAttribute("name", getName());
        if (getTargetNamespace().length() != 0) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
    }

    /**
     * Get a string as a typed value of a simple type, or null if there is no type or the string is not valid
     */

    Value typedValue(SimpleType type, CharSequence value, NamespaceResolver resolver) {
        if (type == null) {
            return null;
        }
        try {
            // Any XPathException, including a value invalid for the type, yields null, so a caller
            // cannot tell an invalid value from a missing type.
            SequenceIterator iter = type.getTypedValue(value, resolver, getConfiguration().getNameChecker());
            return Value.asValue(SequenceExtent.makeSequenceExtent(iter));
        } catch (XPathException e) {
            return null;
        }
    }
}
