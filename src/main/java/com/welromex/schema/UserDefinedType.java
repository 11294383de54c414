/*
 * Holds the state shared by user-defined simple and complex types: display name or anonymity, a
 * reference to the base type, the derivation method, final and block bit masks, validation status,
 * and the types that extend this one. During compilation fixup resolves the base reference, fixes
 * up the base first, registers this type with the base when it is derived by extension, and
 * rejects circular derivation. Subclasses add their own checks in validate and derived data in
 * elaborate.
 */
package com.welromex.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * The base of user-defined simple and complex types: name, base type reference, derivation
 * method, final and block, validation status and the list of types derived by extension.
 */

public abstract class UserDefinedType extends SchemaStructure implements SchemaType {

    /**
     * Each method is a distinct power of two, so several can be OR-ed into the final and block
     * masks and tested with a single AND.
     */
    public static final int DERIVATION_RESTRICTION = 1;
    public static final int DERIVATION_EXTENSION = 2;
    public static final int DERIVATION_UNION = 4;
    public static final int DERIVATION_LIST = 8;

    private boolean anonymous;
    private TypeReference baseTypeReference;
    private int derivationMethod = DERIVATION_RESTRICTION;
    protected int finalProhibitions = 0;
    protected int blockProhibitions = 0;
    private int validationStatus = 0;
    private int fixupStatus = 0;
    private List extensionTypes;

    public boolean isAnonymousType() {
        // A nameCode of -1 makes the type anonymous even when the flag was never set.
        return anonymous || nameCode == -1;
    }

    public void setIsAnonymousType(boolean anonymous) {
        this.anonymous = anonymous;
    }

    /**
     * A description of the type for messages
     */

    public String getDescription() {
        if (isAnonymousType()) {
            return "(anonymous type" + (getLineNumber() > 0 ? " on line " + getLineNumber() +
                    (getSystemId() == null ? "" : " of " + getSystemId()) : "") + ")";
        }
        return "'" + getDisplayName() + "'";
    }

    public void setBaseTypeReference(TypeReference ref) {
        baseTypeReference = ref;
    }

    public TypeReference getBaseTypeReference() {
        return baseTypeReference;
    }

    /**
     * Get the base type, or null if none has been set
     * @throws UnresolvedReferenceException if the base type reference is not resolved
     */

    public SchemaType getBaseType() throws UnresolvedReferenceException {
        return (baseTypeReference == null ? null : baseTypeReference.getTarget());
    }

    public int getDerivationMethod() {
        return derivationMethod;
    }

    public void setDerivationMethod(int method) {
        derivationMethod = method;
    }

    /**
     * Set the derivation method from its name: restriction, extension, list or union
     */

    public void setDerivationMethodName(String name) {
        // The literal is compared against the argument, so null or any unknown name falls through
        // to restriction.
        if ("extension".equals(name)) {
            derivationMethod = DERIVATION_EXTENSION;
        } else if ("list".equals(name)) {
            derivationMethod = DERIVATION_LIST;
        } else if ("union".equals(name)) {
            derivationMethod = DERIVATION_UNION;
        } else {
            derivationMethod = DERIVATION_RESTRICTION;
        }
    }

    public int getFinalProhibitions() {
        return finalProhibitions;
    }

    public void setFinalProhibitions(int finalProhibitions) {
        this.finalProhibitions = finalProhibitions;
    }

    public boolean allowsDerivation(int derivation) {
        // For example, finalProhibitions of 10 (extension | list) against DERIVATION_EXTENSION
        // gives 10 & 2 = 2, so the result is false, while DERIVATION_RESTRICTION gives 10 & 1 = 0,
        // so the result is true.
        return (finalProhibitions & derivation) == 0;
    }

    public int getBlock() {
        return blockProhibitions;
    }

    public void setBlock(int block) {
        blockProhibitions = block;
    }

    public boolean isExternalType() {
        return false;
    }

    public int getValidationStatus() {
        return validationStatus;
    }

    public void setValidationStatus(int status) {
        validationStatus = status;
    }

    public boolean isSameType(SchemaType other) {
        return this == other || (other instanceof UserDefinedType && isSameDeclaration((UserDefinedType)other));
    }

    /**
     * Register a type derived from this one by extension
     */

    public void addExtensionType(UserDefinedType type) {
        // The list is created only when the first extension type is registered, and contains()
        // keeps a type from being added twice.
        if (extensionTypes == null) {
            extensionTypes = new ArrayList(4);
        }
        if (!extensionTypes.contains(type)) {
            extensionTypes.add(type);
        }
    }

    public Iterator iterateExtensionTypes() {
        return (extensionTypes == null ? Collections.EMPTY_LIST.iterator() : extensionTypes.iterator());
    }

    /**
     * Resolve the base type reference
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // A repeated call returns the recorded result: 3 gives true and 4 gives false. Status 2
        // also gives true, so a call that re-enters this type while its own fixup is still running
        // ends here instead of recursing without end.
        if (fixupStatus != 0) {
            return fixupStatus != 4;
        }
        fixupStatus = 2;
        if (baseTypeReference != null) {
            SchemaComponent base = PreparedSchema.validateReference(baseTypeReference, compiler);
            if (base == null) {
                fixupStatus = 4;
                return false;
            }
            if (base instanceof UserDefinedType) {
                UserDefinedType ub = (UserDefinedType)base;
                // The base is fixed up before this type, so the base's reference is resolved
                // before the cycle walk below follows it.
                if (!ub.fixup(compiler)) {
                    fixupStatus = 4;
                    return false;
                }
                if (derivationMethod == DERIVATION_EXTENSION) {
                    ub.addExtensionType(this);
                }
            }
            SchemaType t = (SchemaType)base;
            // Walks up the base chain. If the walk reaches this type again, the derivation is
            // circular. The cap of 1000 steps bounds the walk even for a cycle that does not pass
            // through this type.
            for (int i = 0; t != null && i < 1000; i++) {
                if (t == this) {
                    compiler.error("The definition of type " + getDescription() + " is circular", this);
                    // The base reference is cleared so that getBaseType then returns null, and any
                    // chain walked from this type ends here.
                    baseTypeReference = null;
                    fixupStatus = 4;
                    return false;
                }
                // The walk stops at a user-defined type whose base reference is set but not yet
                // resolved, because calling getBaseType on it could throw
                // UnresolvedReferenceException.
                t = (t instanceof UserDefinedType && ((UserDefinedType)t).baseTypeReference != null &&
                        !((UserDefinedType)t).baseTypeReference.isResolved() ? null : t.getBaseType());
            }
        }
        fixupStatus = 3;
        return true;
    }

    /**
     * Complete the derived data of the type. The default does nothing.
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
    }

    public String toString() {
        return getDescription();
    }
}
