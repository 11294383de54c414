package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.StringTokenIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.UnfailingIterator;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * This class represents a user-defined List Type
 *
 */

public class UserListType extends UserSimpleType implements ListType {

    /**
     * Holds null until setItemTypeReference is called, and elaborate, validateContent and
     * getTypedValue all dereference it, so the item type must be set before any of them runs.
     */
    private TypeReference itemType = null;

	public UserListType(SchemaAwareConfiguration config) {
		setConfiguration(config);
    }

    public boolean isAtomicType(){
        return false;
    }

    /**
     * Test whether this is a Built-in type or not
     */
    public boolean isBuiltInType() {
        return false;
    }

    /**
	 * Test whether this is a list type
	 *
	 * @return true if this is a list type
	 */
	public boolean isListType() {
		return true;
	}

    protected List addInheritedFacets(List localFacets) {
        // Build on the merged list so that a length or minLength inherited from a user-defined
        // base also suppresses the implicit minLength.
        localFacets = super.addInheritedFacets(localFacets);
        // If a length or minLength facet is already present, no implicit minLength facet is added
        for (int i=0; i<localFacets.size(); i++) {
            Facet f = (Facet)localFacets.get(i);
            String name = f.getName();
            if (name.equals(Facet.LENGTH) || name.equals(Facet.MIN_LENGTH)) {
                return localFacets;
            }
        }
        // A type derived from a built-in list type gets an implicit minLength of 1
        SchemaType base = this;
        while (base != null) {
            base = base.getBaseType();
            // For example, a list restricted from xs:NMTOKENS with no length facet of its own gets
            // minLength 1, so an empty or all-whitespace value fails.
            if (base instanceof BuiltInListType) {
                // The super call may hand back localFacets itself when nothing is inherited, so
                // the facet goes into a copy to keep the local facet list unchanged.
                List extendedFacets = new ArrayList(localFacets);
                MinLengthFacet minLength = new MinLengthFacet();
                minLength.setIntegerValue(1);
                extendedFacets.add(minLength);
                return extendedFacets;
            } 
        }
        return localFacets;
    }

    /**
	 * Check that this type is correctly defined. Internal method, used only during schema
	 * construction
	 *
	 * @exception net.sf.saxon.type.SchemaException
	 *          if the type is incorrectly defined.
	 */
	public void elaborate(SchemaCompiler compiler) throws SchemaException {

		// An anonymous simpleType doesn't have its own fixup, but its item type needs to be validated.
        SimpleType st = (SimpleType)itemType.getTarget();
        // The item type is elaborated before this list type, so its facets are already converted
        // and merged when the list is checked.
        if (st instanceof UserSimpleType) {
            ((UserSimpleType)st).elaborate(compiler);
        }
        super.elaborate(compiler);
    }

    /**
     * Get the item type of this list as a reference
     * @return the item type
     */

    public TypeReference getItemTypeReference() {
        return itemType;
    }

    public SimpleType getItemType() throws UnresolvedReferenceException {
        return (SimpleType)itemType.getTarget();
    }

    public AtomicType getCommonAtomicType() {
        return getItemType().getCommonAtomicType();
    }

    /**
     * Set the item type of this list
     *
     * @param type the item type
     */
    public void setItemTypeReference(TypeReference type) {
        itemType = type;
    }

    /**
     * Return a string indicating why the string does not
     * match the Schema type, or null if it does
     *
     * @param value the string to be validated
     * @param nsResolver a function to resolve any namespace prefixes in the string
     * @param nameChecker the name checker used when validating names in the value
     * @return null if validation succeeded; otherwise a ValidationFailure object
     */

    public ValidationFailure validateContent(CharSequence value,
                                             NamespaceResolver nsResolver,
                                             NameChecker nameChecker) {
        ValidationFailure result = null;
        final SimpleType itemType = getItemType();
        // Tokens are split on whitespace. For example, "a  b c" yields three items and count
        // reaches 3.
        StringTokenIterator iter = new StringTokenIterator(value.toString());
        int count = 0;
        while (true) {
            StringValue val = (StringValue)iter.next();
            // All tokens are consumed and each has passed the item type, so the facets are now
            // checked against the list as a whole.
            if (val == null) {
                Iterator fi = getFacets();
                while (fi.hasNext()) {
                    Facet f = (Facet)fi.next();
                    if (f instanceof PatternFacet) {
                        // The pattern applies to the whole list with its whitespace collapsed, not
                        // to each item. For example, " a  b " is tested as "a b".
                        boolean match = f.testAtomicValue(StringValue.makeStringValue(
                                Whitespace.collapseWhitespace(value)));
                        if (!match) {
                            result = new ValidationFailure(
                                "List " + Err.wrap(value) + " contravenes the pattern facet " +
                                    Err.wrap(f.getValue()));
                            return result;
                        }
                    } else if (f instanceof EnumerationFacetSet) {
                        try {
                            // Enumeration and assertion facets compare typed values, so the value
                            // is retyped through the base type instead of being compared as text.
                            SequenceIterator tvi = ((SimpleType)getBaseType()).getTypedValue(value, nsResolver, nameChecker);
                            Value typedValue = (Value)SequenceExtent.makeSequenceExtent(tvi);
                            boolean match = f.testListValue(typedValue);
                            if (!match) {
                                result = new ValidationFailure(
                                    "List " + Err.wrap(value) +
                                    " does not match any of the values in the enumeration facet " +
                                    Err.wrap(f.getValue()));
                                return result;
                            }
                        } catch (XPathException e) {
                            result = new ValidationFailure(
                                "List " + Err.wrap(value) +
                                " cannot be compared against the enumeration facet " +
                                Err.wrap(f.getValue()) + ": " + e.getMessage());
                            return result;
                        }

                    } else if (f instanceof AssertionFacet) {
                        try {
                            SequenceIterator tvi = ((SimpleType)getBaseType()).getTypedValue(value, nsResolver, nameChecker);
                            Value typedValue = (Value)SequenceExtent.makeSequenceExtent(tvi);
                            boolean match = f.testListValue(typedValue);
                            if (!match) {
                                result = new ValidationFailure(
                                    "List " + Err.wrap(value) +
                                    " does not satisfy the assertion " + Err.wrap(f.getValue()));
                                return result;
                            }
                        } catch (XPathException e) {
                            result = new ValidationFailure(
                                "List " + Err.wrap(value) +
                                " cannot be compared against the assertion facet " +
                                Err.wrap(f.getValue()) + ": " + e.getMessage());
                            return result;
                        }

                    }
                    // Every facet, including pattern, enumeration and assertion, reaches this
                    // length test with the token count. An empty value reaches it with count 0.
                    if (!f.testLength(count)) {
                        result = new ValidationFailure(
                                        "Length of list (" + count + ") contravenes " +
                                        f.getName() + " facet " + Err.wrap(f.getValue()));
                        break;
                    }
                }
                return result;
            }
            // The first item that fails is reported as it stands, and no facet of the list is
            // checked in that case.
            ValidationFailure err = itemType.validateContent(val.getStringValueCS(), nsResolver, nameChecker);
            if (err != null) {
                return err;
            }
            count++;
        }
    }

    /**
     * Get a SequenceIterator that iterates over the atomic sequence of typed
     * values obtained from the whitespace-separated tokens of the value, each
     * converted using the item type.
     *
     * @param value the string value to be converted
     * @param resolver a namespace resolver used to resolve any QNames
     * @param nameChecker the name checker passed on to the item type
     * @return an iterator over the typed values of the list items
     * @throws ValidationException if the value is not valid against this type
     */

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker nameChecker) 
        throws ValidationException {
        // Conversion is lazy. An invalid item surfaces as an XPathException while the iterator is
        // read, not as a ValidationException from this call.
        UnfailingIterator iter = new StringTokenIterator(value.toString());
        UserListMappingFunction map = new UserListMappingFunction();
        map.resolver = resolver;
        map.itemType = getItemType();
        map.nameChecker = nameChecker;
        return new MappingIterator(iter, map);
    }

    /**
     * Ask whether the item type is namespace sensitive
     * @return true if instances of the type are namespace sensitive
     */
    public boolean isNamespaceSensitive() {
        // A list is namespace sensitive exactly when its item type is, for example a list of
        // QNames.
        return getItemType().isNamespaceSensitive();
    }


    /**
     * Its fields are filled in by getTypedValue before the iterator is returned, and each token
     * maps to the typed value of the item type.
     */
    private static class UserListMappingFunction implements MappingFunction {

        public NamespaceResolver resolver;
        public SimpleType itemType;
        public NameChecker nameChecker;

        public SequenceIterator map(Item item) throws XPathException {
            try {
                return itemType.getTypedValue(item.getStringValueCS(), resolver, nameChecker);
            } catch (ValidationException err) {
                // MappingFunction.map may throw only XPathException, so the validation error is
                // wrapped.
                throw new XPathException(err);
            }
        }
    }

    /**
     * Serialize a list simple type to the compiled schema file
     *
     * @param serializer holds state for serializing the schema
     * @throws net.sf.saxon.trans.XPathException
     *          on I/O error, or internal inconsistency
     */

    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "list");
        serializer.emitAttribute("itemType", serializer.getTypeLink(getItemType()));
    }



}
