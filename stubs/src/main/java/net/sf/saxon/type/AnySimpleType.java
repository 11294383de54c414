/* Part of the engine stand-in: the type xs:anySimpleType. */
package net.sf.saxon.type;

import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * xs:anySimpleType: the base of all simple types; any string is valid, its typed value is untypedAtomic.
 */
public final class AnySimpleType extends BuiltInType implements SimpleType {

    private static final AnySimpleType INSTANCE = new AnySimpleType();

    private AnySimpleType() {
        super(StandardNames.XS_ANY_SIMPLE_TYPE);
    }

    public static AnySimpleType getInstance() {
        return INSTANCE;
    }

    public SchemaType getBaseType() {
        return AnyType.getInstance();
    }

    public boolean isListType() {
        return false;
    }

    public boolean isNamespaceSensitive() {
        return false;
    }

    public AtomicType getCommonAtomicType() {
        return BuiltInAtomicType.ANY_ATOMIC;
    }

    public int getWhitespaceAction() {
        return 0;
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver,
                                             NameChecker nameChecker) {
        return null;
    }

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker nameChecker) {
        return SingletonIterator.makeIterator(new UntypedAtomicValue(value));
    }
}
