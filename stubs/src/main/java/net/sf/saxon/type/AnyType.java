/* Part of the engine stand-in: the type xs:anyType. */
package net.sf.saxon.type;

import net.sf.saxon.om.StandardNames;

/**
 * xs:anyType: the root of the type hierarchy, a complex type that allows anything.
 */
public final class AnyType implements ComplexType {

    private static final AnyType INSTANCE = new AnyType();

    private AnyType() {
    }

    public static AnyType getInstance() {
        return INSTANCE;
    }

    public int getFingerprint() {
        return StandardNames.XS_ANY_TYPE;
    }

    public String getDisplayName() {
        return "xs:anyType";
    }

    public String getDescription() {
        return getDisplayName();
    }

    public String getTargetNamespace() {
        return StandardNames.XS;
    }

    public SchemaType getBaseType() {
        return null;
    }

    public boolean isSimpleType() {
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
        if (type != this) {
            throw new SchemaException("Type xs:anyType is not validly derived from type " + type.getDescription());
        }
    }
}
