/*
 * Collects the parts of an xs:simpleType through its add and set methods: base, item and member
 * type references, and facets. Later it turns them into the finished type. fixup resolves the
 * references. validate then validates the types this one depends on and checks that each allows
 * the derivation. It builds a list, union or atomic type of the right variety, copies the
 * definition's properties into it, and fixes up, validates and elaborates it. Both methods store
 * their outcome and guard against re-entry, since a dependency can lead back here.
 * checkTypeDerivationIsOK and elaborate depend on validate having produced the finished type.
 */
package com.welromex.sdoc;

import com.welromex.schema.Facet;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserAtomicType;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.UserDefinedType;
import com.welromex.schema.UserListType;
import com.welromex.schema.UserSchemaComponent;
import com.welromex.schema.UserSimpleType;
import com.welromex.schema.UserUnionType;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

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

    /**
     * Set only for derivation by list; when null, validate checks the base type instead of an item
     * type.
     */
    private TypeReference itemTypeReference;
    /**
     * Member types of a union, in the order they were added.
     */
    private List memberTypeReferences = new ArrayList(4);
    /**
     * Facets of a restriction; validate hands this list to the finished type.
     */
    private List facets = new ArrayList(4);
    /**
     * Set once, in validate; from then on validate only returns the stored flag.
     */
    private UserSimpleType simpleType;
    /**
     * True while validate works through the types this one depends on; finding it already set
     * means the definition depends on itself.
     */
    private boolean inProgress = false;
    private boolean valid = false;
    /**
     * 0 means not started, 2 in progress, 3 succeeded and 4 failed; any nonzero value makes fixup
     * return at once.
     */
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

    /**
     * Add a member type of a union type
     * @param ref reference to the member type
     */

    public void addMemberTypeReference(TypeReference ref) {
        memberTypeReferences.add(ref);
    }

    /**
     * Add a facet of a restriction
     * @param facet the facet
     */

    public void addFacet(Facet facet) {
        facets.add(facet);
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
        // The check is delegated to the finished type, so it is refused until validate has built
        // one.
        if (simpleType == null) {
            throw new SchemaException("The simple type " + getDescription() + " has not been validated");
        }
        simpleType.checkTypeDerivationIsOK(base, block);
    }

    /**
     * Resolve the base type, item type and member type references. An anonymous type is also validated.
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // A call made during fixup (status 2) returns true instead of recursing, which ends a
        // cycle of references; later calls return the stored outcome.
        if (fixupStatus != 0) {
            return fixupStatus != 4;
        }
        fixupStatus = 2;
        // The inherited fixup's result is combined with the reference checks rather than ending
        // the method, so the item and member references are still processed when it fails.
        boolean ok = super.fixup(compiler);
        // The item reference is appended to a copy of the member list so that one loop handles
        // both; memberTypeReferences itself is unchanged.
        List refs = new ArrayList(memberTypeReferences);
        if (itemTypeReference != null) {
            refs.add(itemTypeReference);
        }
        for (int i = 0; i < refs.size(); i++) {
            SchemaComponent item = PreparedSchema.validateReference((TypeReference)refs.get(i), compiler);
            // An unresolved reference fails fixup, but the loop still goes on to the remaining
            // references.
            if (item == null) {
                ok = false;
            } else if (item instanceof SimpleTypeDefinition && ((SimpleTypeDefinition)item).isAnonymousType()) {
                // an anonymous item or member type is not a component of the schema, so it is fixed up here
                ok &= ((SimpleTypeDefinition)item).fixup(compiler);
            }
        }
        // The outcome is stored before an anonymous type validates itself, because validate calls
        // fixup again and must find it already finished.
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
        // Example: if A's base is B and B's base is A, validating A validates B through
        // validateTarget, which validates A again and arrives here.
        if (inProgress) {
            compiler.error("The definition of the simple type " + getDescription() + " is circular", this);
            return false;
        }
        // fixing up an anonymous type validates it
        if (!fixup(compiler)) {
            return false;
        }
        // For an anonymous type, the fixup call above has already built simpleType through a
        // nested validate, so that result is returned rather than a second type being built.
        if (simpleType != null) {
            return valid;
        }
        inProgress = true;
        // The non-short-circuit & validates both targets even when the first fails, and the loop
        // does the same for each member type.
        boolean ok = validateTarget(itemTypeReference, compiler) & validateTarget(getBaseTypeReference(), compiler);
        for (int i = 0; i < memberTypeReferences.size(); i++) {
            ok &= validateTarget((TypeReference)memberTypeReferences.get(i), compiler);
        }
        SchemaAwareConfiguration config = getConfiguration();
        SchemaType base = getBaseType();
        if (ok && base instanceof UserComplexType) {
            // a restriction within xs:simpleContent restricts the content type of the base type
            ok = ((UserComplexType)base).validate(compiler);
            // The complex base is replaced by its simple content type, and a new reference
            // pointing directly at that type becomes the base reference. For example, with
            // xs:decimal content the finished type restricts xs:decimal.
            base = ((UserComplexType)base).getSimpleContentType();
            if (ok && base == null) {
                compiler.error("The base type of a restriction with simple content must have simple content", this);
                ok = false;
            } else if (ok) {
                TypeReference ref = new TypeReference(base.getFingerprint(), config, this);
                ref.setTarget(base);
                setBaseTypeReference(ref);
            }
        }
        // Cleared before the early return, so the flag covers only the dependency validation
        // above.
        inProgress = false;
        if (!ok) {
            return false;
        }
        // the base type (restriction), item type (list) or member types (union) must allow the derivation
        int method = getDerivationMethod();
        List used = new ArrayList(4);
        for (int i = 0; i < memberTypeReferences.size(); i++) {
            used.add(((TypeReference)memberTypeReferences.get(i)).getTarget());
        }
        // For a list, the item type is checked along with the members; otherwise the base type is
        // checked. Null entries are skipped. Example: a union of two members checks both, and then
        // its base if it has one, each against DERIVATION_UNION.
        used.add(itemTypeReference != null ? itemTypeReference.getTarget() : base);
        for (int i = 0; i < used.size(); i++) {
            SchemaType u = (SchemaType)used.get(i);
            if (u != null && !u.allowsDerivation(method)) {
                compiler.error("The type " + u.getDescription() + " does not allow derivation by " +
                        (method == DERIVATION_LIST ? "list" : method == DERIVATION_UNION ? "union" : "restriction"), this);
                return false;
            }
        }
        UserSimpleType t;
        // List and union build their type from this definition's own references; a restriction
        // takes its variety from the base, as the branches below show.
        switch (getDerivationMethod()) {
            case DERIVATION_LIST: {
                UserListType lt = new UserListType(config);
                lt.setItemTypeReference(itemTypeReference);
                t = lt;
                break;
            }
            case DERIVATION_UNION: {
                UserUnionType ut = new UserUnionType(config);
                for (int i = 0; i < memberTypeReferences.size(); i++) {
                    ut.addMemberTypeReference((TypeReference)memberTypeReferences.get(i));
                }
                t = ut;
                break;
            }
            default: {
                // a restriction takes the variety of its base type
                if (base instanceof UserListType) {
                    UserListType lt = new UserListType(config);
                    lt.setItemTypeReference(((UserListType)base).getItemTypeReference());
                    t = lt;
                } else if (base instanceof BuiltInListType) {
                    SimpleType item = ((BuiltInListType)base).getItemType();
                    TypeReference ref = new TypeReference(item.getFingerprint(), config, this);
                    ref.setTarget(item);
                    UserListType lt = new UserListType(config);
                    lt.setItemTypeReference(ref);
                    t = lt;
                } else if (base instanceof UserUnionType) {
                    UserUnionType ut = new UserUnionType(config);
                    Iterator refs = ((UserUnionType)base).iterateMemberTypeReferences();
                    while (refs.hasNext()) {
                        ut.addMemberTypeReference((TypeReference)refs.next());
                    }
                    t = ut;
                } else {
                    // Any other base, or none, gives an atomic type.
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
        t.setFacetList(facets);
        // Assigned before the finished type is checked, so a nested validate call returns the
        // current valid flag, still false, instead of building another type.
        simpleType = t;
        // Both the finished type's fixup and its validate must succeed; && skips validate when
        // fixup fails.
        valid = t.fixup(compiler) && t.validate(compiler);
        if (valid) {
            // elaborating converts the range facets and merges the enumeration and pattern facets
            t.setValidationStatus(0);
            try {
                t.elaborate(compiler);
            } catch (SchemaException err) {
                compiler.error(err.getMessage(), this);
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Complete the finished type
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // Does nothing until validate has built the finished type.
        if (simpleType != null) {
            simpleType.elaborate(compiler);
        }
    }
}
