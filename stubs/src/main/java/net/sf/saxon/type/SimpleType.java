/* Part of the engine stand-in: a simple type (atomic, list or union). */
package net.sf.saxon.type;

import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;

/**
 * A simple type: it validates a string and gives its typed value.
 */
public interface SimpleType extends SchemaType {

    boolean isListType();

    boolean isUnionType();

    boolean isExternalType();

    /** Whether the value depends on in-scope namespaces (QName, NOTATION, or lists of them) */
    boolean isNamespaceSensitive();

    /** The most specific atomic type that all values of this type belong to */
    AtomicType getCommonAtomicType();

    /** Check a lexical value: null if it is valid, else the reason */
    ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker nameChecker);

    /** The atomic values that a lexical value of this type stands for */
    SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker nameChecker)
            throws ValidationException;
}
