/* Part of the engine stand-in: compares strings under a collation. */
package net.sf.saxon.sort;

/**
 * A collation: compares strings and gives keys for equality matching.
 */
public interface StringCollator {

    /** Compare two strings: negative, zero or positive */
    int compareStrings(String s1, String s2);

    /** Get a key such that two strings are equal under the collation if their keys are equal */
    Object getCollationKey(String s);
}
