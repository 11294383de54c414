/*
 * Handles an xs:import. It checks the namespace the import names and, when needed, reads the
 * referenced schema document through SchemaReader, keeping the schema built from it. All the work
 * happens in prepareAttributes; the getters only report the namespace and the loaded schema.
 * Loading is skipped when the configuration already knows the namespace and when the compiler is
 * still reading the document, which keeps circular imports from recursing.
 */
package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.IOException;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element node representing an xs:import in a schema document
 */

public class XSDImport extends AnnotationParent {

    private String targetNamespace = "";

    /**
     * The schema built from the imported document; null if none was loaded
     */
    private PreparedSchema importedSchema;

    public XSDImport() {}

    /**
     * Read the namespace and schemaLocation attributes and load the imported schema document.
     * Nothing is loaded if there is no schemaLocation, if the namespace already has components
     * in the configuration's cache, or if the document is already being read (a circular import).
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "namespace", "schemaLocation"};
        allowAttributes(atts, allowed);
        processId();

        String ns = atts.getValue("", "namespace");
        // An empty namespace is reported but then handled like an absent one, importing
        // no-namespace components.
        if (ns != null && ns.length() == 0) {
            error("The namespace attribute of xs:import must not be a zero-length string");
        }
        // an absent namespace attribute imports no-namespace components
        targetNamespace = (ns == null ? "" : ns);
        // The comparison runs after an absent namespace has become "", so a no-namespace document
        // importing without @namespace is caught as well.
        if (targetNamespace.equals(getXSDSchema().getTargetNamespace())) {
            error(ns == null ?
                    "A schema document with no target namespace must not import the no-namespace schema" :
                    "A schema document must not import its own target namespace " + Err.wrap(ns));
            return;
        }

        String schemaLocation = atts.getValue("", "schemaLocation");
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();
        int status = config.getNamespaceStatus(targetNamespace);
        // A status at or above NAMESPACE_KNOWN means the components are already available, so no
        // document is read even when schemaLocation is given.
        if (schemaLocation == null || status >= PreparedSchema.NAMESPACE_KNOWN) {
            // components for the namespace must come from the cache
            return;
        }
        PipelineConfiguration pipe = getSchemaNodeFactory().getPipelineConfiguration();
        SchemaCompiler compiler = getSchemaNodeFactory().getSchemaCompiler();
        Source source = SchemaReader.getSource(getBaseURI(), schemaLocation, pipe, targetNamespace);
        // A document that is still being read is skipped, so mutual imports end instead of
        // recursing.
        if (compiler.isBeingRead(source.getSystemId())) {
            return;
        }
        try {
            // Unlike xs:include, null is passed as the including element, so the imported document
            // keeps its own target namespace, which must then match the one named here.
            SchemaDocument schemaDoc = SchemaReader.read(source, compiler, pipe, null);
            if (!schemaDoc.getTargetNamespace().equals(targetNamespace)) {
                error("The imported schema document " + source.getSystemId() + " has target namespace " +
                        Err.wrap(schemaDoc.getTargetNamespace()) + ", not " + Err.wrap(targetNamespace));
                return;
            }
            importedSchema = schemaDoc.getSchema();
        } catch (SchemaException e) {
            // A failure caused by an IOException becomes a warning and leaves importedSchema null;
            // any other schema error propagates to the caller.
            if (e.getException() instanceof IOException) {
                warning("Failed to locate imported schema document " + schemaLocation);
            } else {
                throw e;
            }
        }
    }

    /**
     * Get the namespace named by the import ("" for no namespace)
     * @return the imported namespace
     */

    public String getTargetNamespace() {
        return targetNamespace;
    }

    /**
     * Get the schema built from the imported document
     * @return the imported schema, or null if none was loaded
     */

    public PreparedSchema getImportedSchema() {
        return importedSchema;
    }
}
