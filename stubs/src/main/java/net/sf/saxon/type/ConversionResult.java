/* Part of the engine stand-in: the result of converting a value, either a value or a failure. */
package net.sf.saxon.type;

import net.sf.saxon.value.AtomicValue;

/**
 * Either an AtomicValue (success) or a ValidationFailure.
 */
public interface ConversionResult {

    /** Get the value, or throw if the conversion failed */
    AtomicValue asAtomic() throws ValidationException;
}
