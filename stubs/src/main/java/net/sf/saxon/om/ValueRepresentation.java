/* Part of the engine stand-in: a value, either an Item or a Value (sequence). */
package net.sf.saxon.om;

/**
 * Any value: a single item or a sequence of items.
 */
public interface ValueRepresentation {

    /** An empty array of values */
    ValueRepresentation[] EMPTY_VALUE_ARRAY = new ValueRepresentation[0];
}
