/* Part of the engine stand-in: the whitespace-separated tokens of a string, as string values. */
package net.sf.saxon.expr;

import java.util.StringTokenizer;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.UnfailingIterator;
import net.sf.saxon.value.StringValue;

/**
 * Splits a string into tokens separated by whitespace (or the given delimiters).
 */
public class StringTokenIterator implements UnfailingIterator {

    private String string;
    private String delimiters;
    private StringTokenizer tokenizer;
    private Item current = null;
    private int position = 0;

    public StringTokenIterator(String string) {
        this(string, " \t\n\r");
    }

    public StringTokenIterator(String string, String delimiters) {
        this.string = string;
        this.delimiters = delimiters;
        tokenizer = new StringTokenizer(string, delimiters, false);
    }

    public Item next() {
        if (tokenizer.hasMoreTokens()) {
            current = StringValue.makeStringValue(tokenizer.nextToken());
            position++;
        } else {
            current = null;
            position = -1;
        }
        return current;
    }

    public Item current() {
        return current;
    }

    public int position() {
        return position;
    }

    public void close() {
    }

    public SequenceIterator getAnother() {
        return new StringTokenIterator(string, delimiters);
    }

    public int getProperty() {
        return 0;
    }
}
