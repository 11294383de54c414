package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.io.Serializable;

import javax.xml.transform.SourceLocator;

/**
 * The common base of schema components: it holds the configuration and the location
 * in the schema document where the component was defined.
 */

public abstract class SchemaStructure implements SourceLocator, Serializable {

    private transient SchemaAwareConfiguration config;
    private String systemId;
    private String publicId;
    private int lineNumber = -1;
    private int columnNumber = -1;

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
}
