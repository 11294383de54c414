/* Part of the engine stand-in: a Source wrapped with processing options (validation, top-level element). */
package net.sf.saxon;

import javax.xml.transform.Source;

import net.sf.saxon.om.StructuredQName;

/**
 * A Source together with options for how it is to be parsed and validated.
 */
public class AugmentedSource implements Source {

    private Source source;
    private int schemaValidation = 0;
    private StructuredQName topLevelElement;

    private AugmentedSource(Source source) {
        this.source = source;
    }

    /**
     * Wrap a Source; an AugmentedSource is returned unchanged.
     */
    public static AugmentedSource makeAugmentedSource(Source source) {
        if (source instanceof AugmentedSource) {
            return (AugmentedSource)source;
        }
        return new AugmentedSource(source);
    }

    public Source getContainedSource() {
        return source;
    }

    /**
     * Set the schema validation mode (1 strict, 2 lax, 3 preserve, 4 strip; 0 = configuration default).
     */
    public void setSchemaValidationMode(int mode) {
        schemaValidation = mode;
    }

    public int getSchemaValidation() {
        return schemaValidation;
    }

    public void setTopLevelElement(StructuredQName elementName) {
        topLevelElement = elementName;
    }

    public StructuredQName getTopLevelElement() {
        return topLevelElement;
    }

    public void setSystemId(String id) {
        source.setSystemId(id);
    }

    public String getSystemId() {
        return source.getSystemId();
    }
}
