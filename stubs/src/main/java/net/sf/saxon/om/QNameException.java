/* Part of the engine stand-in: a lexical QName that cannot be parsed. */
package net.sf.saxon.om;

/**
 * Thrown when a lexical QName is not valid.
 */
public class QNameException extends Exception {

    public QNameException(String message) {
        super(message);
    }
}
