/*
 * Implements a user-defined union simple type over an ordered list of member type references.
 * fixup resolves the base and every member, validate requires each member to be a simple type,
 * validates the members and then checks the union's own facets, and elaborate completes the
 * members before the union itself. A lexical value is typed by the first member, in declaration
 * order, that accepts it and whose result satisfies the union's facets.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * A user-defined union type
 */

public class UserUnionType extends UserSimpleType {

    /**
     * Order matters: getTypedValue tries the members in this order.
     */
    private List memberTypeReferences = new ArrayList(4);    // TypeReference

    public UserUnionType(SchemaAwareConfiguration config) {
        setConfiguration(config);
    }

    public boolean isUnionType() {
        return true;
    }

    public void addMemberTypeReference(TypeReference ref) {
        memberTypeReferences.add(ref);
    }

    public Iterator iterateMemberTypeReferences() {
        return memberTypeReferences.iterator();
    }

    /**
     * Get the member types (SimpleType objects), in order
     */

    public List getMemberTypes() throws UnresolvedReferenceException {
        // A new list is built on each call. getTarget is declared to throw
        // UnresolvedReferenceException, so calling this before the members are fixed up can fail.
        List list = new ArrayList(memberTypeReferences.size());
        for (int i = 0; i < memberTypeReferences.size(); i++) {
            list.add(((TypeReference)memberTypeReferences.get(i)).getTarget());
        }
        return list;
    }

    public boolean isNamespaceSensitive() {
        List members = getMemberTypes();
        for (int i = 0; i < members.size(); i++) {
            if (((SimpleType)members.get(i)).isNamespaceSensitive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The common atomic type of the members, or xs:anyAtomicType if they have none in common
     */

    public AtomicType getCommonAtomicType() {
        // Members are compared by identity. For example, two xs:decimal members give xs:decimal,
        // xs:decimal plus xs:string gives xs:anyAtomicType, and a union with no members also gives
        // xs:anyAtomicType.
        List members = getMemberTypes();
        AtomicType common = null;
        for (int i = 0; i < members.size(); i++) {
            AtomicType t = ((SimpleType)members.get(i)).getCommonAtomicType();
            if (common == null) {
                common = t;
            } else if (common != t) {
                return BuiltInAtomicType.ANY_ATOMIC;
            }
        }
        return (common == null ? BuiltInAtomicType.ANY_ATOMIC : common);
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver,
                                             NameChecker nameChecker) {
        try {
            // The typed value is computed only to learn whether it can be computed; null means the
            // value is valid.
            getTypedValue(value, nsResolver, nameChecker);
            return null;
        } catch (ValidationException e) {
            return new ValidationFailure(e.getMessage());
        }
    }

    /**
     * Get the typed value from the first member type that accepts the value and whose result
     * satisfies the facets of the union
     */

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker nameChecker)
            throws ValidationException {
        List members = getMemberTypes();
        ValidationFailure facetFailure = null;
        for (int i = 0; i < members.size(); i++) {
            SimpleType m = (SimpleType)members.get(i);
            // The cheaper validity check runs first, so members that reject the lexical form are
            // skipped without building a value.
            if (m.validateContent(value, resolver, nameChecker) != null) {
                continue;
            }
            try {
                // The result is materialized so that it can be checked against the facets and
                // still be iterated when it is returned.
                Value v = Value.asValue(SequenceExtent.makeSequenceExtent(m.getTypedValue(value, resolver, nameChecker)));
                if (v instanceof AtomicValue) {
                    // Only a single atomic result is checked against the union's facets. For
                    // example, with xs:integer and xs:string members, "12" returns the integer 12
                    // if it passes, and the string member is never tried.
                    ValidationFailure f = checkAgainstFacets((AtomicValue)v, value, getFacets());
                    if (f != null) {
                        facetFailure = f;
                        continue;
                    }
                }
                return v.iterate();
            } catch (XPathException e) {
                // try the next member
            }
        }
        // A facet failure from some member takes precedence over the generic no-match message.
        if (facetFailure != null) {
            throw facetFailure.makeException();
        }
        throw new ValidationException("Value " + Err.wrap(value) +
                " does not match any member of the union type " + getDescription());
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        boolean ok = super.fixup(compiler);
        // The loop continues through all members after a failure rather than stopping at the
        // first, and any user-defined member is fixed up in turn.
        for (int i = 0; i < memberTypeReferences.size(); i++) {
            TypeReference ref = (TypeReference)memberTypeReferences.get(i);
            Object t = PreparedSchema.validateReference(ref, compiler);
            if (t == null) {
                ok = false;
            } else if (t instanceof UserDefinedType) {
                ok &= ((UserDefinedType)t).fixup(compiler);
            }
        }
        return ok;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // The status is read before super.validate runs. If it was already 2 or more, the members
        // were handled earlier and are not checked again.
        int before = getValidationStatus();
        boolean ok = super.validate(compiler);
        if (before >= 2) {
            return ok;
        }
        for (int i = 0; ok && i < memberTypeReferences.size(); i++) {
            SchemaType t = ((TypeReference)memberTypeReferences.get(i)).getTarget();
            if (!(t instanceof SimpleType)) {
                compiler.error("A member type of union type " + getDescription() + " is not a simple type", this);
                setValidationStatus(4);
                return false;
            }
            if (t instanceof UserSchemaComponent) {
                ok &= ((UserSchemaComponent)t).validate(compiler);
            }
        }
        // The union's own facets are checked only after every member has proved valid.
        return ok && UserAtomicType.checkLocalFacets(this, compiler);
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // Members are elaborated first, so their derived data exists before the union completes
        // its own.
        for (int i = 0; i < memberTypeReferences.size(); i++) {
            SchemaType t = ((TypeReference)memberTypeReferences.get(i)).getTarget();
            if (t instanceof UserSchemaComponent) {
                ((UserSchemaComponent)t).elaborate(compiler);
            }
        }
        super.elaborate(compiler);
    }

    public boolean isBuiltInType() {
        return false;
    }

    protected void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "union");
        StringBuffer sb = new StringBuffer();
        List members = getMemberTypes();
        for (int i = 0; i < members.size(); i++) {
            // For example, two members linked as "a" and "b" produce memberTypes="a b".
            sb.append(i == 0 ? "" : " ").append(serializer.getTypeLink((SchemaType)members.get(i)));
        }
        serializer.emitAttribute("memberTypes", sb.toString());
    }
}
