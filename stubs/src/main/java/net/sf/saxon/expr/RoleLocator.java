/* Part of the engine stand-in: says which operand a type check applies to, for error messages. */
package net.sf.saxon.expr;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.ItemType;

/**
 * Identifies the role of an expression being type-checked (the n-th operand of an operation).
 */
public class RoleLocator {

    public static final int FUNCTION = 0;
    public static final int VARIABLE = 3;

    private int kind;
    private Object operation;
    private int operand;
    private String errorCode = "XPTY0004";

    public RoleLocator(int kind, Object operation, int operand) {
        this.kind = kind;
        this.operation = operation;
        this.operand = operand;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String code) {
        if (code != null) {
            errorCode = code;
        }
    }

    /** Describe the role, for example "first operand of 'insert'" */
    public String getMessage() {
        String[] ordinals = {"first", "second", "third", "fourth"};
        String nth = operand < ordinals.length ? ordinals[operand] : (operand + 1) + "th";
        switch (kind) {
            case FUNCTION:
                return nth + " argument of " + operation + "()";
            case VARIABLE:
                return "value of variable $" + operation;
            // Every kind except FUNCTION and VARIABLE gets this operand wording here. Saxon has
            // more role kinds with their own wording, such as a function result.
            default:
                return nth + " operand of '" + operation + "'";
        }
    }

    public String composeRequiredMessage(ItemType requiredItemType, NamePool pool) {
        return "Required item type of " + getMessage() + " is " + requiredItemType;
    }

    public String composeErrorMessage(ItemType requiredItemType, ItemType suppliedItemType, NamePool pool) {
        return composeRequiredMessage(requiredItemType, pool) + "; supplied value has item type " + suppliedItemType;
    }
}
