/* Part of the engine stand-in: formats names and values for error messages. */
package net.sf.saxon.trans;

/**
 * Puts names and values into the form used in messages.
 */
public class Err {

    public static final int ELEMENT = 1;
    public static final int ATTRIBUTE = 2;
    public static final int FUNCTION = 3;
    public static final int VALUE = 4;
    public static final int VARIABLE = 5;
    public static final int GENERAL = 6;
    public static final int URI = 7;

    private Err() {
    }

    /**
     * Wrap a value in quotes.
     */
    public static String wrap(CharSequence cs) {
        return wrap(cs, VALUE);
    }

    /**
     * Format a name or value by its kind: &lt;e&gt;, @a, f(), $v, or a quoted (shortened) value.
     */
    public static String wrap(CharSequence cs, int valueType) {
        if (cs == null) {
            cs = "(null)";
        }
        String s = cs.toString();
        switch (valueType) {
            case ELEMENT:
                return "<" + s + ">";
            case ATTRIBUTE:
                return "@" + s;
            case FUNCTION:
                return s + "()";
            case VARIABLE:
                return "$" + s;
            case URI:
                return "{" + s + "}";
            default:
                if (s.length() > 30) {
                    s = s.substring(0, 30) + "...";
                }
                return "\"" + s + "\"";
        }
    }
}
