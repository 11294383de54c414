/* Part of the engine stand-in: the empty sequence. */
package net.sf.saxon.value;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;

/**
 * The empty sequence (a singleton).
 */
public final class EmptySequence extends Value implements GroundedValue {

    private static final EmptySequence INSTANCE = new EmptySequence();

    private EmptySequence() {
    }

    public static EmptySequence getInstance() {
        return INSTANCE;
    }

    public SequenceIterator iterate() {
        return SingletonIterator.makeIterator(null);
    }

    public Item itemAt(int n) {
        return null;
    }

    public int getLength() {
        return 0;
    }

    public String getStringValue() {
        return "";
    }
}
