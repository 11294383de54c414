/* Part of the engine stand-in: subtype relations between item types. */
package net.sf.saxon.type;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTest;

/**
 * Answers whether one item type is a subtype of another.
 */
public class TypeHierarchy {

    public static final int SAME_TYPE = 0;
    public static final int SUBSUMES = 1;
    public static final int SUBSUMED_BY = 2;
    public static final int OVERLAPS = 3;
    public static final int DISJOINT = 4;

    private Configuration config;

    public TypeHierarchy(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    /** True if every item of type sub is also of type sup */
    public boolean isSubType(ItemType sub, ItemType sup) {
        if (sub == sup || sup == AnyItemType.getInstance()) {
            return true;
        }
        if (sup == AnyNodeTest.getInstance()) {
            return sub instanceof NodeTest;
        }
        if (sub instanceof SchemaType && sup instanceof SchemaType) {
            int fp = ((SchemaType)sup).getFingerprint();
            for (SchemaType t = (SchemaType)sub; t != null; t = t.getBaseType()) {
                if (t == sup || t.getFingerprint() == fp) {
                    return true;
                }
            }
            // every built-in numeric type is a subtype of the abstract numeric type
            if (sup == BuiltInAtomicType.NUMERIC) {
                return isSubType(sub, BuiltInAtomicType.DECIMAL) || isSubType(sub, BuiltInAtomicType.FLOAT) ||
                        isSubType(sub, BuiltInAtomicType.DOUBLE);
            }
        }
        return false;
    }

    /** The relationship of t1 to t2: SAME_TYPE, SUBSUMES, SUBSUMED_BY, OVERLAPS or DISJOINT */
    public int relationship(ItemType t1, ItemType t2) {
        if (t1 == t2) {
            return SAME_TYPE;
        }
        if (isSubType(t1, t2)) {
            return SUBSUMED_BY;
        }
        if (isSubType(t2, t1)) {
            return SUBSUMES;
        }
        boolean node1 = t1 instanceof NodeTest;
        boolean node2 = t2 instanceof NodeTest;
        if ((t1 instanceof AtomicType && t2 instanceof AtomicType) ||
                (node1 && t2 instanceof AtomicType) || (node2 && t1 instanceof AtomicType)) {
            return DISJOINT;
        }
        // Two node tests where neither contains the other always give OVERLAPS here, even when
        // they select different node kinds, while Saxon gives DISJOINT for such tests, for example
        // element() against attribute().
        return OVERLAPS;
    }
}
