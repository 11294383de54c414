/*
 * Implements minLength: a value passes when its length is at least the limit, and a derived limit
 * must not be below the base's.
 */
package com.welromex.schema;

/**
 * The xs:minLength facet
 */

public class MinLengthFacet extends LengthFacet {

    public MinLengthFacet() {
    }

    public String getName() {
        return MIN_LENGTH;
    }

    protected boolean restricts(int baseValue) {
        return value >= baseValue;
    }

    public boolean testLength(int length) {
        return length >= value;
    }
}
