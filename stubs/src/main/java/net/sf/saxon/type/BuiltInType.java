/* Part of the engine stand-in: lookup of the built-in schema types by fingerprint. */
package net.sf.saxon.type;

import net.sf.saxon.om.StandardNames;

/**
 * Finds any built-in type (atomic, list, xs:anySimpleType, xs:anyType) from its fingerprint.
 */
public final class BuiltInType {

    private BuiltInType() {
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
}
