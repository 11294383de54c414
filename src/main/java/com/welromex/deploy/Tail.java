package com.welromex.deploy;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.TailIterator;
import net.sf.saxon.expr.ValueTailIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * A value that represents a tail of a sequence: that is, the n'th and subsequent
 * items in the sequence.
 */

public final class Tail extends Value {

    private Value baseValue;
    /**
     * This is the number of leading base items skipped. For example, start 2 on a 5-item base
     * gives a 3-item tail.
     */
    private int start = 0;    // zero-based

    private Tail(Value value, int start) {
        this.baseValue = value;
        this.start = start;
    }

    /**
     * Factory method
     * @param value the base value. If this is itself a Tail, its base value is used instead
     * @param start the number of items to skip (zero-based)
     * @return the value that returns the tail of the sequence
     */

    public static Value make(Value value, int start) {
        // A zero skip needs no wrapper.
        if (start==0) {
            // optimize special cases
            return value;
        }
        // Nested tails are flattened: a tail of 3 over a tail of 2 becomes a tail of 5 over the
        // same base.
        if (value instanceof Tail) {
            Tail utail = (Tail)value;
            return make(utail.baseValue, utail.start + start);
        }
        return new Tail(value, start);
    }

    /**
     * Get the effective value as a (singleton or empty) sequence. If the value is a closure or
     * some other form of deferred value such as a Tail, then it will be evaluated and expanded.
     */

    public Value reduce() throws XPathException{
        // The length is computed first so that empty and singleton tails avoid building a
        // SequenceExtent.
        int n = getLength();
        if (n==0) return EmptySequence.getInstance();
        if (n==1) return Value.asValue(itemAt(0));
        return new SequenceExtent(iterate());

    }

    public int getLength() throws XPathException {
        return baseValue.getLength() - start;
    }

    public int getCardinality() {
        try {
            switch (getLength()) {
                case 0:
                    return StaticProperty.EMPTY;
                case 1:
                    return StaticProperty.EXACTLY_ONE;
                default:
                    return StaticProperty.ALLOWS_ONE_OR_MORE;
            }

        } catch (XPathException err) {
            // If the length cannot be computed, the widest cardinality is reported.
            return StaticProperty.ALLOWS_ZERO_OR_MORE;
        }
    }



    public ItemType getItemType(TypeHierarchy th) {
        return baseValue.getItemType(th);
    }

    /**
     * Get the n'th item in the sequence (starting from 0)
     */

    public Item itemAt(int n) throws XPathException {
        // A negative index returns null; other indexes are offset by start into the base.
        if (n<0) return null;
        return baseValue.itemAt(start + n);
    }

    /**
     * Return an enumeration over the tail of the sequence.
     */

    public SequenceIterator iterate() throws XPathException {
        if (baseValue instanceof GroundedValue) {
            return new ValueTailIterator((GroundedValue)baseValue, start);
        } else {
            // ValueTailIterator takes a zero-based start, while TailIterator takes a one-based
            // position. For example, start 2 becomes position 3.
            return TailIterator.make(baseValue.iterate(), start + 1);
        }
     }


    /**
     * Comparison uses the reduced value, and an evaluation failure is rethrown as an
     * AssertionError.
     */
    public Comparable getSchemaComparable() {
        try {
            return reduce().getSchemaComparable();
        } catch (XPathException e) {
            throw new AssertionError("Internal error: Can't compare tail value");
        }
    }


}
