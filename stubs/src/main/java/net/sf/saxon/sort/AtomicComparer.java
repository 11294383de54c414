/* Part of the engine stand-in: compares atomic values. */
package net.sf.saxon.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.value.AtomicValue;

/**
 * Compares atomic values for ordering and equality.
 */
public interface AtomicComparer {

    /** Compare two values: negative, zero or positive */
    int compareAtomicValues(AtomicValue a, AtomicValue b);

    boolean comparesEqual(AtomicValue a, AtomicValue b);

    /** Get a key such that values equal under this comparer have equal keys */
    Object getComparisonKey(AtomicValue a);

    /** Get a comparer bound to a dynamic context */
    AtomicComparer provideContext(XPathContext context);
}
