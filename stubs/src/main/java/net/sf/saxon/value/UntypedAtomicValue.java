/* Part of the engine stand-in: an xs:untypedAtomic value. */
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

/**
 * A value of type xs:untypedAtomic (text of nodes that have no type).
 */
public class UntypedAtomicValue extends StringValue {

    public UntypedAtomicValue(CharSequence value) {
        super(value, BuiltInAtomicType.UNTYPED_ATOMIC);
    }
}
