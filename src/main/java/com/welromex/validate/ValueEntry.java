/*
 * Holds one identity-constraint row: the field values that form it, and the system ID and line
 * number of the place where it was found.
 */
package com.welromex.validate;

import net.sf.saxon.value.Value;

/**
 * One row of an identity-constraint table, with the place where it was found.
 */

public class ValueEntry {

    /**
     * Bit 0 is set for a keyref row that is to be checked; the upper 16 bits count the key rows
     * that match it
     */
    public int flags;
    public Value[] values;
    public String systemId;
    public int lineNumber;

    public ValueEntry(Value[] values, int flags, String systemId, int lineNumber) {
        this.values = values;
        this.flags = flags;
        this.systemId = systemId;
        this.lineNumber = lineNumber;
    }
}
