/* Part of the engine stand-in: a growable character buffer. */
package net.sf.saxon.om;

/**
 * A simple, unsynchronized string buffer that is also a CharSequence.
 */
public final class FastStringBuffer implements CharSequence {

    private StringBuilder buffer;

    public FastStringBuffer(int initialSize) {
        buffer = new StringBuilder(initialSize);
    }

    public void append(char c) {
        buffer.append(c);
    }

    public void append(String s) {
        buffer.append(s);
    }

    public void append(CharSequence s) {
        buffer.append(s);
    }

    public int length() {
        return buffer.length();
    }

    public char charAt(int index) {
        return buffer.charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
        return buffer.subSequence(start, end);
    }

    public void setLength(int length) {
        buffer.setLength(length);
    }

    public String toString() {
        return buffer.toString();
    }
}
