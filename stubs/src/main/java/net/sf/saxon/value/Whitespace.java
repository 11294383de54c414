/* Part of the engine stand-in: whitespace handling as XML Schema defines it. */
package net.sf.saxon.value;

/**
 * Whitespace normalization (the whiteSpace facet) and tests; whitespace is space, tab, CR and LF.
 */
public final class Whitespace {

    public static final int PRESERVE = 0;
    public static final int REPLACE = 1;
    public static final int COLLAPSE = 2;

    private Whitespace() {
    }

    public static boolean isWhitespace(int c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    /** Normalize a value by the action PRESERVE, REPLACE or COLLAPSE */
    public static CharSequence applyWhitespaceNormalization(int action, CharSequence value) {
        switch (action) {
            case REPLACE:
                return normalizeWhitespace(value);
            case COLLAPSE:
                return collapseWhitespace(value);
            default:
                return value;
        }
    }

    /** Replace each tab, CR and LF by a space */
    public static CharSequence normalizeWhitespace(CharSequence in) {
        StringBuffer sb = new StringBuffer(in.length());
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            sb.append(isWhitespace(c) ? ' ' : c);
        }
        return sb.toString();
    }

    /** Remove leading and trailing whitespace and reduce inner runs to one space */
    public static CharSequence collapseWhitespace(CharSequence in) {
        StringBuffer sb = new StringBuffer(in.length());
        boolean pendingSpace = false;
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if (isWhitespace(c)) {
                pendingSpace = sb.length() > 0;
            } else {
                if (pendingSpace) {
                    sb.append(' ');
                    pendingSpace = false;
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Remove leading and trailing whitespace */
    public static CharSequence trimWhitespace(CharSequence in) {
        int start = 0;
        int end = in.length();
        while (start < end && isWhitespace(in.charAt(start))) {
            start++;
        }
        while (end > start && isWhitespace(in.charAt(end - 1))) {
            end--;
        }
        return in.subSequence(start, end);
    }

    /** Remove leading and trailing whitespace; null stays null */
    public static String trim(CharSequence in) {
        return in == null ? null : trimWhitespace(in).toString();
    }

    /** True if the characters are all whitespace (or there are none) */
    public static boolean isWhite(CharSequence content) {
        for (int i = 0; i < content.length(); i++) {
            if (!isWhitespace(content.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
