/*
 * Represents a notation declaration holding a public and a system identifier. It has no references
 * to resolve and nothing to check, so fixup and validate always succeed and elaborate does
 * nothing. serialize writes a notation element with the name and both identifiers.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:notation component
 */

public class Notation extends SchemaStructure
        implements SchemaComponent, UserSchemaComponent, SerializableSchemaComponent {

    /**
     * Either identifier may be left unset; they are assigned only through the setters.
     */
    private String publicId;
    private String systemId;

    public Notation(SchemaAwareConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
    }

    public void setNotationPublicId(String publicId) {
        this.publicId = publicId;
    }

    public String getNotationPublicId() {
        return publicId;
    }

    public void setNotationSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getNotationSystemId() {
        return systemId;
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        return true;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        return true;
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("notation");
        serializeName(serializer);
        // Both attributes are emitted unconditionally, whatever values the setters left.
        serializer.emitAttribute("publicId", publicId);
        serializer.emitAttribute("systemId", systemId);
        serializer.endElement();
    }
}
