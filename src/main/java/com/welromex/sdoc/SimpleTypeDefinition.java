package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserAtomicType;
import com.welromex.schema.UserDefinedType;
import com.welromex.schema.UserListType;
import com.welromex.schema.UserSchemaComponent;
import com.welromex.schema.UserSimpleType;
import com.welromex.schema.UserUnionType;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Iterator;

import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * A simple type under construction from an xs:simpleType element. When it is validated it
 * yields the finished type: a UserAtomicType, UserListType or UserUnionType, which then takes
 * its place in the schema.
 */

public class SimpleTypeDefinition extends UserDefinedType implements UserSchemaComponent {

    /**
     * Start of the generated local names of anonymous types (not an NCName, so no clash with user names)
     */
    static final String ANONYMOUS_PREFIX = "#anonymous-type-";

    private TypeReference itemTypeReference;
    private UserSimpleType simpleType;
    private boolean inProgress = false;
    private boolean valid = false;
    private int fixupStatus = 0;

    public SimpleTypeDefinition(SchemaAwareConfiguration config) {
        setConfiguration(config);
    }

    /**
     * Set the item type of a list type
     * @param ref reference to the item type
     */

    public void setItemTypeReference(TypeReference ref) {
        itemTypeReference = ref;
    }

    public boolean isSimpleType() {
        return true;
    }

    /**
     * Get the finished type
     * @return the validated simple type; null until this definition has been validated
     */

    public UserSimpleType getSimpleType() {
        return simpleType;
    }

    public void checkTypeDerivationIsOK(SchemaType base, int block) throws SchemaException {
        if (simpleType == null) {
            throw new SchemaException("The simple type " + getDescription() + " has not been validated");
        }
        simpleType.checkTypeDerivationIsOK(base, block);
    }

    /**
     * Resolve the base type and item type references. An anonymous type is also validated.
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (fixupStatus != 0) {
            return fixupStatus == 3;
        }
        fixupStatus = 2;
        boolean ok = super.fixup(compiler);
        if (itemTypeReference != null) {
            SchemaComponent item = PreparedSchema.validateReference(itemTypeReference, compiler);
            if (item == null) {
                ok = false;
            } else if (item instanceof SimpleTypeDefinition && ((SimpleTypeDefinition)item).isAnonymousType()) {
                // an anonymous item type is not a component of the schema, so it is fixed up here
                ok &= ((SimpleTypeDefinition)item).fixup(compiler);
            }
        }
        fixupStatus = (ok ? 3 : 4);
        if (ok && isAnonymousType()) {
            // an anonymous type is not a component of the schema: it is finished now, so that
            // its owner finds a simple type behind the reference
            ok = validate(compiler);
        }
        return ok;
    }

    /**
     * Validate a type definition that this one depends on, so that the reference yields the
     * finished type
     */

    private static boolean validateTarget(TypeReference ref, SchemaCompiler compiler) throws SchemaException {
        if (ref != null && ref.isResolved()) {
            SchemaType t = ref.getTarget();
            if (t instanceof SimpleTypeDefinition) {
                return ((SimpleTypeDefinition)t).validate(compiler);
            }
        }
        return true;
    }

    /**
     * Build the finished type from the definition and validate it
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (simpleType != null) {
            return valid;
        }
        if (inProgress) {
            compiler.error("The definition of the simple type " + getDescription() + " is circular", this);
            return false;
        }
        // fixing up an anonymous type validates it
        if (!fixup(compiler)) {
            return false;
        }
        if (simpleType != null) {
            return valid;
        }
        inProgress = true;
        boolean ok = validateTarget(itemTypeReference, compiler) & validateTarget(getBaseTypeReference(), compiler);
        inProgress = false;
        if (!ok) {
            return false;
        }
        SchemaAwareConfiguration config = getConfiguration();
        UserSimpleType t;
        switch (getDerivationMethod()) {
            case DERIVATION_LIST: {
                UserListType lt = new UserListType(config);
                lt.setItemTypeReference(itemTypeReference);
                t = lt;
                break;
            }
            default: {
                // a restriction takes the variety of its base type
                SchemaType base = getBaseType();
                if (base instanceof UserListType) {
                    UserListType lt = new UserListType(config);
                    lt.setItemTypeReference(((UserListType)base).getItemTypeReference());
                    t = lt;
                } else if (base instanceof ListType) {
                    throw new UnsupportedOperationException("not yet implemented");
                } else if (base instanceof UserUnionType) {
                    UserUnionType ut = new UserUnionType(config);
                    Iterator refs = ((UserUnionType)base).iterateMemberTypeReferences();
                    while (refs.hasNext()) {
                        ut.addMemberTypeReference((TypeReference)refs.next());
                    }
                    t = ut;
                } else if (getDerivationMethod() == DERIVATION_UNION) {
                    throw new UnsupportedOperationException("not yet implemented");
                } else {
                    t = new UserAtomicType(config);
                }
            }
        }
        t.setNameCode(getNameCode());
        t.setIsAnonymousType(isAnonymousType());
        t.setLocator(this);
        t.setBaseTypeReference(getBaseTypeReference());
        t.setDerivationMethod(getDerivationMethod());
        t.setFinalProhibitions(getFinalProhibitions());
        simpleType = t;
        valid = t.fixup(compiler) && t.validate(compiler);
        return valid;
    }

    /**
     * Complete the finished type
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        if (simpleType != null) {
            simpleType.elaborate(compiler);
        }
    }
}
