/*
 * Wraps the XSDSchema element read from one document and answers questions about that document by
 * delegating every call to it; it holds no other state.
 */
package com.welromex.sdoc;

import com.welromex.schema.SingleNamespaceSchema;

/**
 * The result of reading one schema document: its xs:schema element, and through it the
 * schema holding the components the document declares.
 */

public class SchemaDocument {

    private XSDSchema xsdSchema;

    public SchemaDocument(XSDSchema xsdSchema) {
        this.xsdSchema = xsdSchema;
    }

    /**
     * Get the xs:schema element of the document
     * @return the outermost element
     */

    public XSDSchema getXSDSchema() {
        return xsdSchema;
    }

    /**
     * Get the schema to which the components of this document were added
     * @return the schema
     */

    public SingleNamespaceSchema getSchema() {
        // Each call goes through the xs:schema element, so the answer reflects that element's
        // state at the time of the call.
        return xsdSchema.getSchema();
    }

    /**
     * Get the target namespace of the document ("" for none)
     * @return the target namespace
     */

    public String getTargetNamespace() {
        return xsdSchema.getTargetNamespace();
    }

    /**
     * Get the system identifier (URI) of the document
     * @return the system id, or null if not known
     */

    public String getSystemId() {
        return xsdSchema.getSystemId();
    }
}
