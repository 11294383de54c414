/* Part of the engine stand-in: a simple or complex schema type. */
package net.sf.saxon.type;

/**
 * A schema type, built-in or user-defined.
 */
public interface SchemaType extends SchemaComponent {

    /** The fingerprint of the type's name (user names are 1024 and above) */
    int getFingerprint();

    /** The name with a prefix, for messages */
    String getDisplayName();

    /** A description for messages */
    String getDescription();

    String getTargetNamespace();

    /** The base type, or null for xs:anyType */
    SchemaType getBaseType();

    boolean isSimpleType();

    boolean isSameType(SchemaType other);

    /** Whether derivation by the given method (1 restriction, 2 extension, 4 union, 8 list) is allowed */
    boolean allowsDerivation(int derivation);

    /** The derivations blocked by this type, as the same bits */
    int getBlock();

    /** Check that this type is validly derived from the given type */
    void checkTypeDerivationIsOK(SchemaType base, int block) throws SchemaException;
}
