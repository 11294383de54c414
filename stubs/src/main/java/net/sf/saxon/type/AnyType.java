/* Part of the engine stand-in: the type xs:anyType. */
package net.sf.saxon.type;

import net.sf.saxon.om.StandardNames;

/**
 * xs:anyType: the root of the type hierarchy, a complex type that allows anything.
 */
public final class AnyType extends BuiltInType implements ComplexType {

    private static final AnyType INSTANCE = new AnyType();

    private AnyType() {
        super(StandardNames.XS_ANY_TYPE);
    }

    public static AnyType getInstance() {
        return INSTANCE;
    }

    public SchemaType getBaseType() {
        return null;
    }

    public boolean isSimpleType() {
        return false;
    }
}
