/* Part of the engine stand-in: tests on cardinality codes. */
package net.sf.saxon.value;

/**
 * Cardinality codes are bit sets: 8192 allows zero items, 16384 one, 32768 more than one
 * (57344 = zero or more), as in expr.StaticProperty.
 */
public final class Cardinality {

    private static final int ALLOWS_ZERO = 8192;
    private static final int ALLOWS_MANY = 32768;

    private Cardinality() {
    }

    public static boolean allowsMany(int cardinality) {
        return (cardinality & ALLOWS_MANY) != 0;
    }

    public static boolean allowsZero(int cardinality) {
        return (cardinality & ALLOWS_ZERO) != 0;
    }

    /** The cardinality that allows what either of two cardinalities allows */
    public static int union(int c1, int c2) {
        return c1 | c2;
    }
}
