/* Part of the engine stand-in: node kind constants and small helpers on item types. */
package net.sf.saxon.type;

import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTest;

/**
 * Node kinds (as in the DOM) and helpers on item types.
 */
public abstract class Type {

    public static final int NODE = 0;
    public static final int ELEMENT = 1;
    public static final int ATTRIBUTE = 2;
    public static final int TEXT = 3;
    public static final int PROCESSING_INSTRUCTION = 7;
    public static final int COMMENT = 8;
    public static final int DOCUMENT = 9;
    public static final int NAMESPACE = 13;
    public static final int ITEM = 88;

    /** The item type item() */
    public static final ItemType ITEM_TYPE = AnyItemType.getInstance();

    private Type() {
    }

    /** The lowest common supertype of two item types */
    public static ItemType getCommonSuperType(ItemType t1, ItemType t2, TypeHierarchy th) {
        if (t1 == t2 || th.isSubType(t2, t1)) {
            return t1;
        }
        if (th.isSubType(t1, t2)) {
            return t2;
        }
        if (t1 instanceof NodeTest && t2 instanceof NodeTest) {
            return AnyNodeTest.getInstance();
        }
        if (t1 instanceof SchemaType) {
            for (SchemaType t = ((SchemaType)t1).getBaseType(); t instanceof ItemType; t = t.getBaseType()) {
                if (th.isSubType(t2, (ItemType)t)) {
                    return (ItemType)t;
                }
            }
            if (t2 instanceof AtomicType) {
                return BuiltInAtomicType.ANY_ATOMIC;
            }
        }
        return AnyItemType.getInstance();
    }

    /**
     * Whether values of two primitive types can be compared
     * @param ordered true for an ordering comparison (lt, gt ...), false for eq/ne
     */
    public static boolean isComparable(BuiltInAtomicType t1, BuiltInAtomicType t2, boolean ordered) {
        if (t1 == BuiltInAtomicType.ANY_ATOMIC || t2 == BuiltInAtomicType.ANY_ATOMIC) {
            return true;
        }
        t1 = comparisonClass(t1);
        t2 = comparisonClass(t2);
        if (t1 != t2) {
            return false;
        }
        if (ordered) {
            return !(t1 == BuiltInAtomicType.QNAME || t1 == BuiltInAtomicType.NOTATION ||
                    t1 == BuiltInAtomicType.DURATION || t1 == BuiltInAtomicType.HEX_BINARY ||
                    t1 == BuiltInAtomicType.BASE64_BINARY || t1 == BuiltInAtomicType.G_YEAR ||
                    t1 == BuiltInAtomicType.G_YEAR_MONTH || t1 == BuiltInAtomicType.G_MONTH ||
                    t1 == BuiltInAtomicType.G_MONTH_DAY || t1 == BuiltInAtomicType.G_DAY);
        }
        return true;
    }

    private static BuiltInAtomicType comparisonClass(BuiltInAtomicType t) {
        BuiltInAtomicType p = t.getPrimitive();
        if (p.isPrimitiveNumeric()) {
            return BuiltInAtomicType.NUMERIC;
        }
        if (p == BuiltInAtomicType.UNTYPED_ATOMIC || p == BuiltInAtomicType.ANY_URI) {
            return BuiltInAtomicType.STRING;
        }
        return p;
    }
}
