/* Part of the engine stand-in: the built-in list types xs:NMTOKENS, xs:IDREFS, xs:ENTITIES. */
package net.sf.saxon.type;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.value.SequenceExtent;

/**
 * A built-in list type: a whitespace-separated list of at least one item of its item type.
 */
public final class BuiltInListType extends BuiltInType implements ListType {

    public static final BuiltInListType NMTOKENS = new BuiltInListType(StandardNames.XS_NMTOKENS, BuiltInAtomicType.NMTOKEN);
    public static final BuiltInListType IDREFS = new BuiltInListType(StandardNames.XS_IDREFS, BuiltInAtomicType.IDREF);
    public static final BuiltInListType ENTITIES = new BuiltInListType(StandardNames.XS_ENTITIES, BuiltInAtomicType.ENTITY);

    private final BuiltInAtomicType itemType;

    private BuiltInListType(int fingerprint, BuiltInAtomicType itemType) {
        super(fingerprint);
        this.itemType = itemType;
    }

    public SchemaType getBaseType() {
        return AnySimpleType.getInstance();
    }

    public SimpleType getItemType() {
        return itemType;
    }

    public boolean isListType() {
        return true;
    }

    public boolean isNamespaceSensitive() {
        return false;
    }

    public AtomicType getCommonAtomicType() {
        return itemType;
    }

    /** Whitespace is always collapsed in a list */
    public int getWhitespaceAction() {
        return 2;
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver,
                                             NameChecker nameChecker) {
        StringTokenizer tokens = new StringTokenizer(value.toString(), " \t\n\r");
        if (!tokens.hasMoreTokens()) {
            ValidationFailure f = new ValidationFailure("Value of type " + getDisplayName() + " must contain at least one item");
            f.setConstraintReference(2, "cvc-minLength-valid", "1");
            f.setErrorCode("FORG0001");
            return f;
        }
        while (tokens.hasMoreTokens()) {
            ValidationFailure f = itemType.validateContent(tokens.nextToken(), nsResolver, nameChecker);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker nameChecker)
            throws ValidationException {
        StringTokenizer tokens = new StringTokenizer(value.toString(), " \t\n\r");
        List items = new ArrayList();
        while (tokens.hasMoreTokens()) {
            items.add(itemType.makeValue(tokens.nextToken(), resolver, nameChecker).asAtomic());
        }
        return new SequenceExtent(items).iterate();
    }
}
