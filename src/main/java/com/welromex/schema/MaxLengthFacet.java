/*
 * Implements maxLength: a value passes when its length is at most the limit, and a derived limit
 * must not exceed the base's.
 */
package com.welromex.schema;

/**
 * The xs:maxLength facet
 */

public class MaxLengthFacet extends LengthFacet {

    public MaxLengthFacet() {
    }

    public String getName() {
        return MAX_LENGTH;
    }

    protected boolean restricts(int baseValue) {
        return value <= baseValue;
    }

    public boolean testLength(int length) {
        return length <= value;
    }
}
