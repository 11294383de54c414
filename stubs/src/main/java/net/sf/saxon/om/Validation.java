/* Part of the engine stand-in: validation mode constants. */
package net.sf.saxon.om;

/**
 * Codes for validation modes.
 */
public final class Validation {

    public static final int INVALID = -1;
    public static final int DEFAULT = 0;
    public static final int STRICT = 1;
    public static final int LAX = 2;
    public static final int PRESERVE = 3;
    public static final int STRIP = 4;
    public static final int SKIP = 4;
    public static final int BY_TYPE = 8;

    private Validation() {
    }

    /** Get the code for a mode name ("strict", "lax", ...), or INVALID */
    public static int getCode(String value) {
        String[] names = {"default", "strict", "lax", "preserve", "strip"};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(value)) {
                return i;
            }
        }
        return "skip".equals(value) ? SKIP : INVALID;
    }

    /** Get the name of a mode */
    public static String toString(int value) {
        switch (value) {
            case STRICT: return "strict";
            case LAX: return "lax";
            case PRESERVE: return "preserve";
            case STRIP: return "strip";
            case BY_TYPE: return "by type";
            default: return "invalid";
        }
    }
}
