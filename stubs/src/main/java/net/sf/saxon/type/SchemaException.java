/* Part of the engine stand-in: an error found in a schema. */
package net.sf.saxon.type;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

/**
 * An error in a schema document or in the schema components built from it.
 */
public class SchemaException extends TransformerException {

    public SchemaException(String message) {
        super(message);
    }

    public SchemaException(String message, SourceLocator locator) {
        super(message, locator);
    }

    public SchemaException(Throwable cause) {
        super(cause);
    }

    public SchemaException(String message, Throwable cause) {
        super(message, cause);
    }
}
