/* Part of the engine stand-in: English number words. */
package net.sf.saxon.number;

/**
 * Numbers in English words, e.g. 123 = "one hundred and twenty three".
 */
public class Numberer_en extends AbstractNumberer {

    private static final String[] UNITS = {"zero", "one", "two", "three", "four", "five", "six", "seven",
        "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
        "seventeen", "eighteen", "nineteen"};
    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy",
        "eighty", "ninety"};

    public String toWords(long n) {
        if (n < 0) {
            return "minus " + toWords(-n);
        } else if (n < 20) {
            return UNITS[(int)n];
        } else if (n < 100) {
            return TENS[(int)(n / 10)] + (n % 10 == 0 ? "" : " " + UNITS[(int)(n % 10)]);
        } else if (n < 1000) {
            return group(n, 100, "hundred");
        } else if (n < 1000000) {
            return group(n, 1000, "thousand");
        } else if (n < 1000000000) {
            return group(n, 1000000, "million");
        } else {
            return group(n, 1000000000, "billion");
        }
    }

    private String group(long n, long unit, String name) {
        long rest = n % unit;
        String s = toWords(n / unit) + " " + name;
        if (rest == 0) {
            return s;
        }
        return s + (rest < 100 ? " and " : " ") + toWords(rest);
    }
}
