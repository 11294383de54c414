/* Part of the engine stand-in: the shared base of the built-in schema types, and their lookup by fingerprint. */
package net.sf.saxon.type;

import net.sf.saxon.om.StandardNames;

/**
 * A built-in type (atomic, list, xs:anySimpleType, xs:anyType): the members they share, and
 * finding one from its fingerprint.
 */
public abstract class BuiltInType implements SchemaType {

    final int fingerprint;

    BuiltInType(int fingerprint) {
        this.fingerprint = fingerprint;
    }

    /** The built-in type with this fingerprint, or null if there is none */
    public static SchemaType getSchemaType(int fingerprint) {
        fingerprint &= 0xfffff;
        switch (fingerprint) {
            case StandardNames.XS_ANY_TYPE:
                return AnyType.getInstance();
            case StandardNames.XS_ANY_SIMPLE_TYPE:
                return AnySimpleType.getInstance();
            case StandardNames.XS_NMTOKENS:
                return BuiltInListType.NMTOKENS;
            case StandardNames.XS_IDREFS:
                return BuiltInListType.IDREFS;
            case StandardNames.XS_ENTITIES:
                return BuiltInListType.ENTITIES;
            default:
                return BuiltInAtomicType.getType(fingerprint);
        }
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public String getDisplayName() {
        return "xs:" + StandardNames.getLocalName(fingerprint);
    }

    public String getDescription() {
        return getDisplayName();
    }

    public String getTargetNamespace() {
        return StandardNames.XS;
    }

    public String toString() {
        return getDisplayName();
    }

    /** All but xs:anyType are simple */
    public boolean isSimpleType() {
        return true;
    }

    public boolean isUnionType() {
        return false;
    }

    public boolean isExternalType() {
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

    /** Check that the given type is this type or one of its base types */
    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        for (SchemaType t = this; t != null; t = t.getBaseType()) {
            if (t == type || t.getFingerprint() == type.getFingerprint()) {
                return;
            }
        }
        throw new SchemaException("Type " + getDescription() + " is not validly derived from type " +
                type.getDescription());
    }
}
