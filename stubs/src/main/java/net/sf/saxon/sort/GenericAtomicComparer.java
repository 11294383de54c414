/* Part of the engine stand-in: compares atomic values of any types. */
package net.sf.saxon.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * Compares strings (and untyped values) with a collation, other values by their XPath-comparable
 * values.
 */
public class GenericAtomicComparer implements AtomicComparer {

    private StringCollator collator;
    private XPathContext context;

    public GenericAtomicComparer(StringCollator collator, XPathContext context) {
        this.collator = collator == null ? CodepointCollator.getInstance() : collator;
        this.context = context;
    }

    /** Make a comparer for values of the two types */
    public static AtomicComparer makeAtomicComparer(ItemType type0, ItemType type1, StringCollator collator,
                                                    XPathContext context) {
        // Both item types are ignored and a generic comparer is always made; Saxon picks a
        // comparer fitted to the two types.
        return new GenericAtomicComparer(collator, context);
    }

    public StringCollator getCollator() {
        return collator;
    }

    public AtomicComparer provideContext(XPathContext context) {
        return new GenericAtomicComparer(collator, context);
    }

    public int compareAtomicValues(AtomicValue a, AtomicValue b) {
        if (a instanceof StringValue && b instanceof StringValue) {
            return collator.compareStrings(a.getStringValue(), b.getStringValue());
        }
        return ((Comparable)a.getXPathComparable(true, collator, context))
                .compareTo(b.getXPathComparable(true, collator, context));
    }

    public boolean comparesEqual(AtomicValue a, AtomicValue b) {
        return getComparisonKey(a).equals(getComparisonKey(b));
    }

    public Object getComparisonKey(AtomicValue a) {
        if (a instanceof StringValue) {
            return collator.getCollationKey(a.getStringValue());
        }
        return a.getXPathComparable(false, collator, context);
    }
}
