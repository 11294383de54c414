/*
 * Holds a prepared schema for one target namespace and stores the absent namespace as the empty
 * string, so getTargetNamespace never returns null.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

/**
 * The PreparedSchema built from one schema document, whose components share one
 * target namespace ("" for no namespace)
 */

public class SingleNamespaceSchema extends PreparedSchema {

    private String targetNamespace;

    public SingleNamespaceSchema(SchemaAwareConfiguration config, String targetNamespace) {
        super(config);
        // Null and "" are both stored as "", and setTargetNamespace applies the same rule.
        this.targetNamespace = (targetNamespace == null ? "" : targetNamespace);
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace) {
        this.targetNamespace = (targetNamespace == null ? "" : targetNamespace);
    }
}
