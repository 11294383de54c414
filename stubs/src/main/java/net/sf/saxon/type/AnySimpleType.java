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
public final class AnySimpleType implements SimpleType {

    private static final AnySimpleType INSTANCE = new AnySimpleType();

    private AnySimpleType() {
    }

    public static AnySimpleType getInstance() {
        return INSTANCE;
    }

    public int getFingerprint() {
        return StandardNames.XS_ANY_SIMPLE_TYPE;
    }

    public String getDisplayName() {
        return "xs:anySimpleType";
    }

    public String getDescription() {
        return getDisplayName();
    }

    public String getTargetNamespace() {
        return StandardNames.XS;
    }

    public SchemaType getBaseType() {
        return AnyType.getInstance();
    }

    public boolean isSimpleType() {
        return true;
    }

    public boolean isListType() {
        return false;
    }

    public boolean isUnionType() {
        return false;
    }

    public boolean isExternalType() {
        return false;
    }

    public boolean isNamespaceSensitive() {
        return false;
    }

    public boolean isSameType(SchemaType other) {
        return other == this;
    }

    public boolean allowsDerivation(int derivation) {
        return true;
    }

    public int getBlock() {
        return 0;
    }

    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        if (type != this && type != AnyType.getInstance()) {
            throw new SchemaException("Type xs:anySimpleType is not validly derived from type " + type.getDescription());
        }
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
