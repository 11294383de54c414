/*
 * Handles an xs:include by reading the referenced document through SchemaReader and keeping the
 * schema built from it. It passes itself as the including element, which is how the included
 * document can take on this document's namespace. All the work happens in prepareAttributes, and
 * getIncludedSchema only reports the result.
 */
package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;

import java.io.IOException;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element node representing an xs:include in a schema document
 */

public class XSDInclude extends AnnotationParent {

    /**
     * The schema built from the included document; null if it could not be loaded
     */
    private PreparedSchema includedSchema;

    public XSDInclude() {}

    /**
     * Read the schemaLocation and load the included schema document, which takes on the
     * target namespace of this document if it has none of its own
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "schemaLocation"};
        allowAttributes(atts, allowed);
        processId();
        String schemaLocation = atts.getValue("", "schemaLocation");
        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            return;
        }
        PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
        SchemaCompiler compiler = getSchemaNodeFactory().getSchemaCompiler();
        String targetNamespace = getXSDSchema().getTargetNamespace();
        // This document's target namespace goes into locating the source, whose system id the
        // following cycle check uses.
        Source source = SchemaReader.getSource(getBaseURI(), schemaLocation, pipe, targetNamespace);
        if (compiler.isBeingRead(source.getSystemId())) {
            // a document that includes itself, directly or indirectly, is read only once
            return;
        }
        try {
            SchemaDocument schemaDoc = SchemaReader.read(source, compiler, pipe, this);
            includedSchema = schemaDoc.getSchema();
        } catch (SchemaException e) {
            // A location that cannot be read only warns and leaves includedSchema null; other
            // schema errors are rethrown.
            if (e.getException() instanceof IOException) {
                warning("Failed to locate included schema document " + schemaLocation);
            } else {
                throw e;
            }
        }
    }

    /**
     * Get the schema built from the included document
     * @return the included schema, or null if it could not be loaded
     */

    public PreparedSchema getIncludedSchema() {
        return includedSchema;
    }
}
