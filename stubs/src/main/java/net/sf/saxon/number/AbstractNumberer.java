/* Part of the engine stand-in: turns numbers into words. */
package net.sf.saxon.number;

/**
 * Numbers as words in one language.
 */
public abstract class AbstractNumberer {

    public static final int UPPER_CASE = 0;
    public static final int LOWER_CASE = 1;
    public static final int TITLE_CASE = 2;

    /**
     * The number in words, in lower case.
     */
    public abstract String toWords(long number);

    /**
     * The number in words, in the given case (UPPER_CASE, LOWER_CASE, TITLE_CASE).
     */
    public String toWords(long number, int wordCase) {
        String s = toWords(number);
        if (wordCase == UPPER_CASE) {
            return s.toUpperCase();
        } else if (wordCase == TITLE_CASE && s.length() > 0) {
            StringBuffer sb = new StringBuffer(s);
            for (int i = 0; i < sb.length(); i++) {
                if (i == 0 || sb.charAt(i - 1) == ' ') {
                    sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
                }
            }
            return sb.toString();
        }
        return s;
    }
}
