/* Part of the engine stand-in: a reference to a schema component that is not (yet) known. */
package net.sf.saxon.type;

/**
 * Thrown (unchecked) when a reference to a schema component cannot be resolved.
 */
public class UnresolvedReferenceException extends RuntimeException {

    public UnresolvedReferenceException(String message) {
        super(message);
    }
}
