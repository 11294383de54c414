/* Part of the engine stand-in: checks of serialization property values. */
package net.sf.saxon.event;

import javax.xml.transform.OutputKeys;

import net.sf.saxon.om.NameChecker;
import net.sf.saxon.trans.XPathException;

/**
 * Serialization property names and their checks.
 */
public class SaxonOutputKeys {

    private SaxonOutputKeys() {
    }

    /**
     * Check that a serialization property has a permitted value.
     * @throws XPathException if the value is not allowed for the property
     */
    public static void checkOutputProperty(String key, String value, NameChecker checker)
            throws XPathException {
        if (value == null) {
            return;
        }
        // Saxon uses the checker on QName-valued properties and checks its own extension keys;
        // this stub never reads the checker and takes any value for the last group of keys.
        if (key.equals(OutputKeys.INDENT) || key.equals(OutputKeys.OMIT_XML_DECLARATION)
                || key.equals(OutputKeys.STANDALONE) && !value.equals("omit")
                || key.equals("byte-order-mark") || key.equals("escape-uri-attributes")
                || key.equals("include-content-type") || key.equals("undeclare-prefixes")) {
            if (!value.equals("yes") && !value.equals("no")) {
                throw new XPathException("Serialization parameter " + key + " must be yes or no", "SEPM0016");
            }
        } else if (key.equals(OutputKeys.METHOD)) {
            if (!value.equals("xml") && !value.equals("html") && !value.equals("xhtml")
                    && !value.equals("text") && !value.startsWith("{")) {
                throw new XPathException("Invalid serialization method " + value, "SEPM0016");
            }
        } else if (key.equals(OutputKeys.VERSION) || key.equals(OutputKeys.ENCODING)
                || key.equals(OutputKeys.MEDIA_TYPE) || key.equals(OutputKeys.DOCTYPE_PUBLIC)
                || key.equals(OutputKeys.DOCTYPE_SYSTEM) || key.equals(OutputKeys.CDATA_SECTION_ELEMENTS)
                || key.equals("normalization-form") || key.equals("use-character-maps")
                || key.startsWith("{")) {
            // any value
        } else {
            throw new XPathException("Unknown serialization parameter " + key, "SEPM0016");
        }
    }
}
