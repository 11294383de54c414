/* Part of the engine stand-in: allocates the local variable slots of a stack frame. */
package net.sf.saxon.instruct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.StructuredQName;

/**
 * Records the variables held in a stack frame, one slot each.
 */
public class SlotManager {

    private List variableMap = new ArrayList(10);
    private int numberOfVariables = 0;

    public SlotManager() {
    }

    /** Allocate the next slot for a variable, returning its number */
    public int allocateSlotNumber(StructuredQName qName) {
        variableMap.add(qName);
        return numberOfVariables++;
    }

    public int getNumberOfVariables() {
        return numberOfVariables;
    }

    public void setNumberOfVariables(int numberOfVariables) {
        this.numberOfVariables = numberOfVariables;
    }
}
