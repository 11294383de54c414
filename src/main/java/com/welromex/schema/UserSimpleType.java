package com.welromex.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * This class represents a user-defined simple type.
 */

public abstract class UserSimpleType extends UserDefinedType
        implements SimpleType, UserSchemaComponent, SerializableSchemaComponent {

    private List facetList = new ArrayList(10);
    /**
     * Null until getExtendedFacetList first runs. After that it is never recomputed.
     */
    private List extendedFacetList;        // lazily evaluated copy of the list including inherited or merged facets


    /**
     * Test whether this is a Simple Type or a Complex Type
     *
     * @return true if this is a SimpleType
     */

    public final boolean isSimpleType() {
        return true;
    }

    public boolean isAtomicType() {
        return false;
    }

    public boolean isListType() {
        return false;
    }

    public boolean isUnionType() {
        return false;
    }

    /**
     * Get a list of all facets, including inherited ones
     * @return a list of facets
     */
    public List getExtendedFacetList() {
        // When nothing is inherited, the cached list may be facetList itself, so later local
        // additions still show. Otherwise it is a separate list and they do not.
        if (extendedFacetList != null) {
            return extendedFacetList;
        }

        extendedFacetList = addInheritedFacets(facetList);
        return extendedFacetList;
    }

    /**
     * Add facets inherited from base types to this type's local facetList
     * @param localFacets the facets defined locally on this type
     * @return A list of all facets including both the local facets and those inherited from the base types
     */
    protected List addInheritedFacets(List localFacets) {
        // merge the lists of facets, by adding to the new type all the facets of this
        // type, then adding the facets of the base type only if the new type does
        // not have a facet with the same name (pattern and assert facets are always added).

        SchemaType baseType = getBaseType();
        // A base that is not a UserSimpleType contributes no facets here.
        if (baseType instanceof UserSimpleType) {
            List extendedFacetList = new ArrayList(10);
            Set facetsFound = new HashSet();
            for (int i=0; i<localFacets.size(); i++) {
                Facet facet = (Facet)localFacets.get(i);
                extendedFacetList.add(facet);
                facetsFound.add(facet.getName());
            }
            // The base's own extended list already includes everything it inherits, so one level
            // of merging covers the whole chain.
            List baseFacetList = ((UserSimpleType)baseType).getExtendedFacetList();
            for (int i=0; i<baseFacetList.size(); i++) {
                Facet facet = (Facet)baseFacetList.get(i);
                String name = facet.getName();
                // Pattern and assert facets from every level are kept, so a value must satisfy all
                // of them. For other names a local facet hides the base facet. For example, local
                // maxLength 5 over base maxLength 10 keeps only 5.
                if (name.equals(Facet.PATTERN) || name.equals(Facet.ASSERT) ||
                        !facetsFound.contains(name)) {
                    extendedFacetList.add(baseFacetList.get(i));
                    facetsFound.add(name);
                }
            }
            return extendedFacetList;
        } else {
            return localFacets;
        }
    }



    /**
     * Add a facet to the SimpleType
     *
     * @param facet the facet to be added, for example, a length facet
     */
    public void addFacet(Facet facet) {
        facetList.add(facet);
    }

    /**
     * Merge the enumeration facets defined on this type into a single
     * EnumerationFacetSet, and merge the mergeable pattern facets into a single
     * pattern facet with several branches. The same is then done for the base type.
     */
    public void mergeEnumerationFacets(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        boolean enumFound = false;
        EnumerationFacetSet efs = new EnumerationFacetSet();
        PatternFacet pf = null;

        // The list is walked backwards so that remove(i) shifts only entries that have already
        // been visited.
        for (int i = facetList.size() - 1; i >= 0; i--) {
            if (facetList.get(i) instanceof EnumerationFacet) {
                EnumerationFacet e = (EnumerationFacet)facetList.get(i);

                // convert the enumeration value to a typed value of the base type
                SchemaType base = getBaseType();
                Value val;
                if (base instanceof SimpleType) {
                    try {
                        // Enumeration values are typed against the base type, not against this
                        // type, because this type's facets are still being assembled.
                        val = e.getTypedValue((SimpleType)base, getConfiguration());
                    } catch (SchemaException se) {
                        // Processing stops here, so the remaining facets are neither merged nor is
                        // the enumeration set added.
                        compiler.error("Enumeration value does not match base type. " +
                                    se.getMessage(), this);
                        setValidationStatus(4);
                        return;
                    }
                } else {
                     // presumably base type is anyType
                    val = new StringValue(e.getValue());
                }

                if (val instanceof AtomicValue) {
                    // warn if the enumeration value contravenes any other facet of this type
                    for (int f=0; f<facetList.size(); f++) {
                        Facet facet = (Facet)facetList.get(f);
                        if (!(facet instanceof EnumerationFacet ||
                                facet instanceof EnumerationFacetSet ||
                                facet instanceof WhitespaceFacet)) {
                            if (!facet.testAtomicValue((AtomicValue)val)) {
                                compiler.warning(
                                    "Enumeration value is not a valid instance of the type: it contravenes the " +
                                    facet.getName() + " facet",
                                    this);
                            }
                        }
                    }
                }

                // The lexical form is stored alongside the typed value.
                efs.addEnumerationValue(val, e.getValue());
                facetList.remove(i);
                enumFound = true;
            } else if (facetList.get(i) instanceof PatternFacet) {
                if (!((PatternFacet)facetList.get(i)).isDoNotMerge()) {
                    // The first mergeable pattern met, which is the last one in declaration order,
                    // absorbs the others as extra branches and stays in the list.
                    if (pf == null) {
                        pf = (PatternFacet)facetList.get(i);
                    } else {
                        String pat = ((PatternFacet)facetList.get(i)).getValue();
                        pf.addBranch(pat);
                        facetList.remove(i);
                    }
                }
            }
        }
        if (enumFound) {
            // The merged set is appended after the loop, so it never sits among the indices being
            // walked.
            facetList.add(efs);
        }
        SchemaType baseType = getBaseType();
        if (baseType instanceof UserSimpleType) {
            ((UserSimpleType)baseType).mergeEnumerationFacets(compiler);
        }
    }
    
    /**
     * Get the facet with a given name
     *
     * @param name     the required name, for example "minLength"
     * @return the facet with that name, or null if there is none
     */

    public Facet getFacet(String name) {
        Iterator facets = getFacets();
        while (facets.hasNext()) {
            Facet facet = (Facet)facets.next();
            // Local facets come before inherited ones in the extended list, so a local facet with
            // this name wins over an inherited one.
            if (facet.getName().equals(name)) {
                return facet;
            }
        }
        return null;
    }

    /**
     * Set the facet list for this type
     *
     * @param facetList a List containing facets such as Length, MinLength, etc.
     */
    public void setFacetList(List facetList) {
        this.facetList = facetList;
    }

    /**
     * Convert the values of all local range facets to the type of this
     * simple type, so they can be checked at run-time.
     */
    public void convertFacetValues() throws SchemaException {
        Iterator iter = facetList.iterator();
        while (iter.hasNext()) {
            Facet facet = (Facet)iter.next();
            // Only local range facets are converted. Inherited ones are converted when the base
            // type is elaborated.
            if (facet instanceof ValueRangeFacet) {
                ((ValueRangeFacet)facet).convertToTargetType(this, getConfiguration());
            }
        }
    }

    /**
     * Get the facets defined on this simple type.
     *
     * @return an Iterator, whose items are of type Facet. This Iterator will include
     * both the facets defined locally on this simple type, and facets
     * inherited from base types. Multiple enumeration and pattern facets may have been
     * combined into a single Facet.
     */
    public Iterator getFacets() {
        return getExtendedFacetList().iterator();
    }


    /**
     * Get the whitespace normalization action required for this datatype, considering
     * any facets that are defined.
     *
     * @param th the type hierarchy cache (needed only for the special case of different whitespace
     * treatment for string subtypes). If null, the configuration's type hierarchy is used.
     * @return the whitespace normalization action defined by the whiteSpace facet if present,
     * or the default whitespace action defined for the type if not.
     * <UL>
     * <LI>PRESERVE: No normalization is done</LI>
     * <LI>REPLACE: Every whitespace character is replaced by a space</LI>
     * <LI>COLLAPSE: Contiguous sequences of whitespace characters are replaced by a single space,
     * and leading and trailing whitespace is removed</LI>
     * </UL>
     */

    public int getWhitespaceAction(TypeHierarchy th) {
        // -1 marks that no whiteSpace facet decided the action.
        int action = -1;
        Facet ws = getFacet(Facet.WHITESPACE);
        if (ws != null) {
            action = ws.getWhitespaceAction();
        }
        if (action == -1) {
            if (this instanceof UserAtomicType && ((UserAtomicType)this).getPrimitiveType() == StandardNames.XS_STRING) {
                if (th == null) {
                    th = getConfiguration().getTypeHierarchy();
                }
                // TOKEN is tested before NORMALIZED_STRING because token is itself derived from
                // normalizedString. Testing in the other order would never return COLLAPSE.
                if (th.isSubType((UserAtomicType)this, BuiltInAtomicType.TOKEN)) {
                    return Whitespace.COLLAPSE;
                } else if (th.isSubType((UserAtomicType)this, BuiltInAtomicType.NORMALIZED_STRING)) {
                    return Whitespace.REPLACE;
                } else {
                    return Whitespace.PRESERVE;
                }
            } else if (isUnionType()) {
                return Whitespace.PRESERVE;
            } else {
                // all other types default to collapsing
                return Whitespace.COLLAPSE;
            }
        }
        return action;
    }

    /**
     * Apply the whitespace normalization rules for this datatype
     * @param value the value to be normalized
     * @return the normalized value
     */

    public CharSequence applyWhitespaceNormalization(CharSequence value) {
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        int action = getWhitespaceAction(th);
        return Whitespace.applyWhitespaceNormalization(action, value);
    }

    /**
     * Get the built-in type on which this type is ultimately based
     * @return  the first type in the base type chain whose fingerprint is not above 1023
     */
    public SchemaType getBuiltInBaseType() {
        SchemaType base = this;
        // The result is null if no type in the chain has a fingerprint of 1023 or below.
        while (base != null && base.getFingerprint() > 1023) {
            base = base.getBaseType();
        }
        return base;
    }

    /**
     * Check that this type is validly derived from a given type
     * @param type the type from which this type is supposedly derived
     * @param block the derivations that are blocked
     * @throws SchemaException if the derivation is not allowed
     */
    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        String s = isTypeDerivationOK(this, type, block);
        if (s != null) {
            throw new SchemaException(s);
        }
    }

    /**
     * Analyze an expression to see whether it is capable of delivering a value of this
     * simple type.
     * @param expression the expression that delivers the content
     * @param kind the node kind whose content is being delivered
     * @param env the static context
     */

    public void analyzeContentExpression(Expression expression, int kind, StaticContext env)
            throws XPathException {
        BuiltInAtomicType.analyzeContentExpression(this, expression, env, kind);
    }
    
    /**
     * Get the typed value of a node annotated with this type. The value is not expected
     * to be invalid; if it is, an internal error is reported.
     * @param node the node from which the value is obtained by atomization
     * @return an iterator over the atomic values making up the typed value
     * @throws net.sf.saxon.trans.XPathException if the value doesn't match this type
     */

    public final SequenceIterator getTypedValue(NodeInfo node) throws XPathException {
        try {
            // A namespace resolver is built only for namespace-sensitive types. The others receive
            // null.
            return getTypedValue(node.getStringValueCS(),
                isNamespaceSensitive() ? new InscopeNamespaceResolver(node) : null,
                getConfiguration().getNameChecker());
        } catch (ValidationException err) {
            // Nodes annotated with this type are expected to be valid, so a mismatch is reported
            // as an internal error and not as a validation error.
            throw new XPathException("Internal error: value doesn't match its type annotation. " + err.getMessage());
        }
    }

    public Value atomize(NodeInfo node) throws XPathException {
        // The whole typed value is materialized here, unlike getTypedValue, which stays lazy.
        SequenceIterator iter = getTypedValue(node);
        return (Value)SequenceExtent.makeSequenceExtent(iter);
    }

    /**
     * Static method to check whether a derived simple type is validly derived from
     * a given base type
     * @param d the simple type candidate for being a subtype
     * @param b the base type for which subtypes are required
     * @param derivation the derivation constructs (a bit-signficant integer) that are not allowed
     * @return null if validly derived is OK, otherwise a reason for the failure
     */
    public static String isTypeDerivationOK(SimpleType d, SchemaType b, int derivation) {

        // External types are rejected even when d and b are the same type.
        if (d.isExternalType()) {
            return "External types cannot be used in schema validation";
        }

        // Identity is accepted before the block test, so blocking restriction never rejects a type
        // against itself.
        if (d == b) {
            return null;
        }

        if ((derivation & DERIVATION_RESTRICTION) != 0) {
            return "Simple type derivation is not OK: " +
            "'restriction' is in the set of disallowed derivations";
        }

        SchemaType actualBase = d.getBaseType();         

        // the base type does not allow derivation by restriction
        if (actualBase != null && !actualBase.allowsDerivation(DERIVATION_RESTRICTION)) { 
            return "Simple type derivation is not OK: " +
            	    "the base type of type " + d.getDescription() + " " +
            	    "does not allow derivation by restriction";  
        }
        
        // check whether the actual base of d matches b (or is a subtype of b)

        if (actualBase != b) {
            
            // Distinct objects with the same fingerprint are taken as the same type.
            if (actualBase.getFingerprint() == b.getFingerprint()) {
                return null;
            }

            String reason = null;

            // check the actual base type up its own base chain

            if (actualBase != AnyType.getInstance()) {
                if (!(actualBase instanceof SimpleType)) {
                    try {
                        // A complex base is handed to the complex-type derivation check. Success
                        // ends the search, and a failure keeps its message as the reason.
                        UserComplexType.checkTypeDerivation((ComplexType)actualBase, b, derivation);
                        return null;
                    } catch (SchemaException err) {
                        reason = err.getMessage();
                    }
                } else {
                    // recursive check up the base chain
                    reason = isTypeDerivationOK((SimpleType)actualBase, b, derivation);
                    if (reason == null) {
                        return null;
                    }
                }
            }

            // special case: the base simpleType of a list or union type is xs:anySimpleType
            if ((d.isListType() || d.isUnionType()) && b == AnySimpleType.getInstance()) {
                return null;
            }

            // special case: if b is a union type without facets, d is OK if it is
            // validly derived from one of the member types of b

            if (b.isSimpleType() && ((SimpleType)b).isUnionType() && !((UserUnionType)b).getFacets().hasNext()) {
                Iterator iter = ((UserUnionType)b).iterateMemberTypeReferences();
                while (iter.hasNext()) {
                    TypeReference ref = (TypeReference)iter.next();
                    SimpleType member = (SimpleType)ref.getTarget();
                    if (isTypeDerivationOK(d, member, derivation) == null) {
                        return null;
                    }
                }
            }

            // A nested reason that is itself a "not validly derived" message is dropped, so the
            // same wording is not repeated.
            return "Type " + d.getDescription() + " is not validly derived from type " + b.getDescription() +
                (reason == null || reason.indexOf(" is not validly derived from type ") >= 0 ? "" :
                        ". " + reason);
        }
        return null;
    }

    /**
     * Get the facets defined locally on this type
     * @return the list of local facets
     */

    public List getLocalFacetList() {
        return facetList;
    }

    /**
     * Check a value against this simple type
     *
     * @param primitiveValue     the typed value to be checked
     * @param lexicalValue       the string representation of the value, if available (or null otherwise).
     * @param parameters the facets against which the value is to be checked
     * @return an Error object if the value is not valid against this type, or null if it is valid
     */

    public ValidationFailure checkAgainstFacets(AtomicValue primitiveValue,
                                                CharSequence lexicalValue,
                                                Iterator parameters) {
        StringValue normalizedValue = null;
        while (parameters.hasNext()) {
            Facet f = (Facet)parameters.next();
            if (f.getName().equals(Facet.PATTERN)) {
                // The normalized lexical form is built once, on the first pattern facet, and
                // reused by the later ones.
                if (normalizedValue == null) {
                    if (lexicalValue == null) {
                        // Without a lexical form, patterns are tested against the typed value's
                        // string form.
                        normalizedValue = StringValue.makeStringValue(primitiveValue.getStringValueCS());
                    } else {
                        normalizedValue = StringValue.makeStringValue(applyWhitespaceNormalization(lexicalValue));

                        // a string value being checked takes on the whitespace-normalized value

                        if (primitiveValue instanceof StringValue) {
                            ((StringValue)primitiveValue).setStringValueCS(normalizedValue.getStringValueCS());
                        }
                    }
                }
                if (!f.testAtomicValue(normalizedValue)) {
                    ValidationFailure ve = new ValidationFailure(
                            "Value " + Err.wrap(normalizedValue.getStringValue(), Err.VALUE) +
                                      " contravenes the pattern facet " +
                                      (f.getValue()==null ? "" : Err.wrap(f.getValue(), Err.VALUE) + ' ') +
                                      "of the type " + getDescription());
                    ve.setConstraintReference(1, "cvc-pattern-valid", "1");
                    ve.setErrorCode("FORG0001");
                    return ve;
                }
            } else {
                // Facets other than pattern are tested against the typed value, and the first
                // failing facet is reported.
                if (!f.testAtomicValue(primitiveValue)) {
                    ValidationFailure ve = new ValidationFailure("Value " +
                                    Err.wrap(displayValue(primitiveValue), Err.VALUE) + " contravenes the " +
                                    f.getName() +
                                    " facet " +
                                    (f.getValue()==null ? "" : Err.wrap(f.getValue(), Err.VALUE) + ' ') +
                                    "of the type " +
                                    getDescription());
                    ve.setConstraintReference(1, "cvc-simple-type", "1");
                    ve.setErrorCode("FORG0001");
                    return ve;
                }
            }
        }
        return null;
    }

    private static String displayValue(AtomicValue primitiveValue) {
        String v = primitiveValue.getStringValue();
        // Long values are shortened for messages. For example, a 40-character value shows as its
        // first 30 characters followed by "...".
        if (v.length() > 30) {
            v = v.substring(0, 30) + "...";
        }
        return v;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        switch (getValidationStatus()) {
            // Statuses 2 and 3 return true and 4 (invalid) returns false, without further
            // checks. Only the default branch does any work.
            case 2: return true;
            case 3: return true;
            case 4: return false;
            default:
                // Status 2 is set before the base is validated, so a cycle of base references
                // returns on re-entry instead of recursing without end.
                setValidationStatus(2);
                
                if (getFingerprint() < 1023) {                 
                	setValidationStatus(3); 
                	return true;            // it's predefined, and OK                	
                }
                
                if (getBaseType() == null) {  // default the base type to xs:anySimpleType
                    // The new reference's target is set directly, so it needs no later resolution.
                    TypeReference ref = new TypeReference(StandardNames.XS_ANY_SIMPLE_TYPE,
                            getConfiguration(), this);
                    ref.setTarget(AnySimpleType.getInstance());
                    setBaseTypeReference(ref);
                } else if (getBaseType() instanceof UserSimpleType) {
                    ((UserSimpleType)getBaseType()).validate(compiler);
                } else if (!(getBaseType().isSimpleType())) {
                    compiler.error("The base type of the simple type " + getDescription() +
                            " is not a simple type", this);
                    // Status 4 records the failure, so a later call returns false without
                    // reporting it again.
                    setValidationStatus(4);
                    return false;                           
                }
                setValidationStatus(3);                                
        }
        return true;
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // This runs only when the status is 0, so each type is elaborated at most once. The base
        // is elaborated first so its facets are ready before this type's are merged.
        if (getValidationStatus() == 0) {
            if (getBaseType() instanceof UserSchemaComponent) {
                ((UserSchemaComponent)getBaseType()).elaborate(compiler);
            }
            // Range facet values are converted before enumerations are merged.
            convertFacetValues();
            mergeEnumerationFacets(compiler);
            setValidationStatus(3);
        }
    }


    /**
     * Serialize a simple type
     *
     * @param serializer holds state for serializing the schema
     * @throws XPathException
     *          on I/O error, or internal inconsistency
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("simpleType");
        serializer.emitAttribute("id", id);
        // Anonymous types are written with no name or target namespace, and an empty namespace is
        // also omitted.
        if (!isAnonymousType()) {
            serializer.emitAttribute("name", getName());
            if (getTargetNamespace() != null && getTargetNamespace().length() != 0) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace());
            }
        }
        serializer.emitAttribute("base", serializer.getTypeLink(getBaseType()));

        if (finalProhibitions != 0) {
            // The tokens are always written in the order restriction, list, union. For example,
            // finalProhibitions 9 gives "restriction list".
            String ex = "";
            if ((finalProhibitions & DERIVATION_RESTRICTION) != 0) {
                ex = ex + (ex.length() == 0 ? "" : " ") + "restriction";
            }
            if ((finalProhibitions & DERIVATION_LIST) != 0) {
                ex = ex + (ex.length() == 0 ? "" : " ") + "list";
            }
            if ((finalProhibitions & DERIVATION_UNION) != 0) {
                ex = ex + (ex.length() == 0 ? "" : " ") + "union";
            }
            serializer.emitAttribute("final", ex);
        }
        serializeVariety(serializer);

        boolean seenEnumeration = false;
        // getFacets lists local facets before inherited ones, so a locally defined enumeration set
        // is the one written.
        Iterator iter = getFacets();
        while (iter.hasNext()) {
            Facet facet = (Facet)iter.next();
            if (facet instanceof EnumerationFacetSet) {
                if (seenEnumeration) {
                    // only the first enumeration facet set is serialized
                    continue;
                }
                seenEnumeration = true;
            }
            facet.serializeFacet(serializer);
        }

        serializer.endElement();
    }

    /**
     * Serialize the properties that depend on the variety of this simple type
     *
     * @param serializer the serializer
     */

    protected abstract void serializeVariety(SchemaModelSerializer serializer) throws XPathException;

}
