/* Part of the engine stand-in: a sequence type (item type plus cardinality). */
package net.sf.saxon.value;

import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;

/**
 * An item type with an occurrence indicator.
 */
public final class SequenceType {

    /** item()* */
    public static final SequenceType ANY_SEQUENCE = new SequenceType(AnyItemType.getInstance(), 57344);
    /** node() */
    public static final SequenceType SINGLE_NODE = new SequenceType(AnyNodeTest.getInstance(), 16384);
    /** node()* */
    public static final SequenceType NODE_SEQUENCE = new SequenceType(AnyNodeTest.getInstance(), 57344);
    /** xs:anyAtomicType */
    public static final SequenceType SINGLE_ATOMIC = new SequenceType(BuiltInAtomicType.ANY_ATOMIC, 16384);

    private ItemType primaryType;
    private int cardinality;

    private SequenceType(ItemType primaryType, int cardinality) {
        this.primaryType = primaryType;
        this.cardinality = cardinality;
    }

    public static SequenceType makeSequenceType(ItemType primaryType, int cardinality) {
        return new SequenceType(primaryType, cardinality);
    }

    public ItemType getPrimaryType() {
        return primaryType;
    }

    public int getCardinality() {
        return cardinality;
    }
}
