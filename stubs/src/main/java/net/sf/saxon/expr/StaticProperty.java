/* Part of the engine stand-in: bit values for the static properties of expressions. */
package net.sf.saxon.expr;

/**
 * Cardinality bits and dependency bits of expressions.
 */
public abstract class StaticProperty {

    public static final int ALLOWS_ZERO = 1 << 13;
    public static final int ALLOWS_ONE = 1 << 14;
    public static final int ALLOWS_MANY = 1 << 15;

    /** 8192: the empty sequence */
    public static final int EMPTY = ALLOWS_ZERO;
    /** 16384 */
    public static final int EXACTLY_ONE = ALLOWS_ONE;
    /** 24576 */
    public static final int ALLOWS_ZERO_OR_ONE = ALLOWS_ZERO | ALLOWS_ONE;
    /** 49152 */
    public static final int ALLOWS_ONE_OR_MORE = ALLOWS_ONE | ALLOWS_MANY;
    /** 57344 */
    public static final int ALLOWS_ZERO_OR_MORE = ALLOWS_ZERO | ALLOWS_ONE | ALLOWS_MANY;

    public static final int DEPENDS_ON_CONTEXT_ITEM = 2;
    public static final int DEPENDS_ON_LOCAL_VARIABLES = 128;
}
