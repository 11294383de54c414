/* Part of the engine stand-in: checks XML names (NCName, QName). */
package net.sf.saxon.om;

/**
 * Checks names against the XML rules. getInstance() gives the XML 1.0 checker.
 */
public abstract class NameChecker {

    private static NameChecker instance = new NameChecker() {};

    /** The checker for XML 1.0 names */
    public static NameChecker getInstance() {
        return instance;
    }

    /** Test whether a character may start a name (XML 1.0 fifth edition; no colon) */
    public boolean isNCNameStartChar(int c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_'
                || (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
                || (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
                || (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF)
                || (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
    }

    /** Test whether a character may occur in a name after the first (no colon) */
    public boolean isNCNameChar(int c) {
        return isNCNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
                || (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
    }

    /** Test whether a string is a valid NCName */
    public boolean isValidNCName(CharSequence name) {
        String s = name.toString();
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            if (i == 0 ? !isNCNameStartChar(c) : !isNCNameChar(c)) {
                return false;
            }
            i += Character.charCount(c);
        }
        return true;
    }

    /** Test whether a string is a valid lexical QName */
    public boolean isQName(CharSequence name) {
        String s = name.toString();
        int colon = s.indexOf(':');
        if (colon < 0) {
            return isValidNCName(s);
        }
        return isValidNCName(s.substring(0, colon)) && isValidNCName(s.substring(colon + 1));
    }

    /** Split a lexical QName into {prefix, local} ("" for no prefix), checking both parts */
    public String[] getQNameParts(CharSequence qname) throws QNameException {
        String s = qname.toString();
        int colon = s.indexOf(':');
        String[] parts = colon < 0 ? new String[]{"", s} : new String[]{s.substring(0, colon), s.substring(colon + 1)};
        if (colon >= 0 && !isValidNCName(parts[0])) {
            throw new QNameException("Invalid QName prefix " + parts[0]);
        }
        if (!isValidNCName(parts[1])) {
            throw new QNameException("Invalid QName " + s);
        }
        return parts;
    }

    /** Get the prefix of a lexical QName ("" if none) */
    public static String getPrefix(String qname) {
        int colon = qname.indexOf(':');
        return colon < 0 ? "" : qname.substring(0, colon);
    }
}
