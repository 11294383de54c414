/* Part of the engine stand-in: an item (node or atomic value). */
package net.sf.saxon.om;

/**
 * An item in a sequence: a node or an atomic value.
 */
public interface Item extends ValueRepresentation {

    /** Get the string value of the item */
    String getStringValue();

    /** Get the string value of the item as a CharSequence */
    CharSequence getStringValueCS();
}
