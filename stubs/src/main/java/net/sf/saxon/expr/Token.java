/* Part of the engine stand-in: token codes of the query language (operators, insert positions). */
package net.sf.saxon.expr;

/**
 * Token codes of operators and insert positions, as the project's expressions compare with them.
 */
public abstract class Token {

    /** General comparisons */
    public static final int EQUALS = 38;
    public static final int NE = 39;
    public static final int LT = 40;
    public static final int GT = 41;
    public static final int LE = 42;
    public static final int GE = 43;

    /** Value (singleton) comparisons: 44 eq, 46 lt, 47 gt */
    public static final int FEQ = 44;
    public static final int FNE = 45;
    public static final int FLT = 46;
    public static final int FGT = 47;
    public static final int FLE = 48;
    public static final int FGE = 49;

    public static final int FIRST_INTO = 95;
    public static final int LAST_INTO = 96;
    public static final int AFTER = 97;
    public static final int BEFORE = 98;
    public static final int INTO = 99;

    /** The display form of each token, by code */
    public static final String[] tokens = new String[100];

    static {
        tokens[EQUALS] = "=";
        tokens[NE] = "!=";
        tokens[LT] = "<";
        tokens[GT] = ">";
        tokens[LE] = "<=";
        tokens[GE] = ">=";
        tokens[FEQ] = "eq";
        tokens[FNE] = "ne";
        tokens[FLT] = "lt";
        tokens[FGT] = "gt";
        tokens[FLE] = "le";
        tokens[FGE] = "ge";
        tokens[FIRST_INTO] = "as first into";
        tokens[LAST_INTO] = "as last into";
        tokens[AFTER] = "after";
        tokens[BEFORE] = "before";
        tokens[INTO] = "into";
    }

    /** The operator with the operands swapped: a &lt; b is b &gt; a */
    public static int inverse(int operator) {
        switch (operator) {
            case LT: return GT;
            case GT: return LT;
            case LE: return GE;
            case GE: return LE;
            case FLT: return FGT;
            case FGT: return FLT;
            case FLE: return FGE;
            case FGE: return FLE;
            default: return operator;
        }
    }

    /** The value comparison applied to pairs of items by a general comparison */
    public static int getSingletonOperator(int operator) {
        return (operator >= EQUALS && operator <= GE) ? operator + (FEQ - EQUALS) : operator;
    }
}
