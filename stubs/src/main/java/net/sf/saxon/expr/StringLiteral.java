/* Part of the engine stand-in: a string constant in an expression. */
package net.sf.saxon.expr;

import net.sf.saxon.value.StringValue;

/**
 * A literal whose value is a single string.
 */
public class StringLiteral extends Literal {

    public StringLiteral(StringValue value) {
        super(value);
    }

    public StringLiteral(String value) {
        this(StringValue.makeStringValue(value));
    }

    public String getStringValue() {
        return ((StringValue)getValue()).getStringValue();
    }

    public Expression copy() {
        return new StringLiteral((StringValue)getValue());
    }
}
