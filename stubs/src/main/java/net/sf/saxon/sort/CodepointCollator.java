/* Part of the engine stand-in: the Unicode codepoint collation. */
package net.sf.saxon.sort;

/**
 * Compares strings by Unicode codepoints.
 */
public final class CodepointCollator implements StringCollator {

    private static CodepointCollator instance = new CodepointCollator();

    private CodepointCollator() {
    }

    public static StringCollator getInstance() {
        return instance;
    }

    public int compareStrings(String s1, String s2) {
        int i = 0;
        int j = 0;
        while (i < s1.length() && j < s2.length()) {
            int c1 = s1.codePointAt(i);
            int c2 = s2.codePointAt(j);
            if (c1 != c2) {
                return c1 < c2 ? -1 : +1;
            }
            i += Character.charCount(c1);
            j += Character.charCount(c2);
        }
        return i < s1.length() ? +1 : (j < s2.length() ? -1 : 0);
    }

    public Object getCollationKey(String s) {
        return s;
    }
}
