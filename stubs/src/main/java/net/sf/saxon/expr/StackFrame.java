/* Part of the engine stand-in: the local variable slots of a function call or query body. */
package net.sf.saxon.expr;

import net.sf.saxon.om.ValueRepresentation;

/**
 * The values of the local variables, by slot number. Grows as slots are set.
 */
public class StackFrame {

    ValueRepresentation[] slots;

    public StackFrame(int size) {
        slots = new ValueRepresentation[Math.max(size, 4)];
    }

    public ValueRepresentation get(int slot) {
        return slot < slots.length ? slots[slot] : null;
    }

    public void set(int slot, ValueRepresentation value) {
        // Grows to slot*2+1 (slot 4 gives 9), unlike Saxon's fixed-size frames.
        if (slot >= slots.length) {
            ValueRepresentation[] s2 = new ValueRepresentation[slot * 2 + 1];
            System.arraycopy(slots, 0, s2, 0, slots.length);
            slots = s2;
        }
        slots[slot] = value;
    }
}
