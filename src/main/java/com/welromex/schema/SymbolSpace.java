/*
 * Defines int codes for the symbol spaces in which global components are named, and maps each code
 * to a readable word for messages.
 */
package com.welromex.schema;

/**
 * The symbol spaces in which global components are named.
 */

public class SymbolSpace {

    /**
     * The seven codes are distinct consecutive values from 800, so a code alone identifies its
     * space; TypeReference passes TYPE to its superclass.
     */
    public static final int TYPE = 800;
    public static final int ELEMENT = 801;
    public static final int ATTRIBUTE = 802;
    public static final int ATTRIBUTE_GROUP = 803;
    public static final int GROUP = 804;
    public static final int NOTATION = 805;
    public static final int IDENTITY_CONSTRAINT = 806;

    private SymbolSpace() {
    }

    /**
     * Get the name of a symbol space, for use in messages
     */

    public static String getSymbolSpaceName(int symbolSpace) {
        switch (symbolSpace) {
            case TYPE: return "type";
            case ELEMENT: return "element declaration";
            case ATTRIBUTE: return "attribute declaration";
            case ATTRIBUTE_GROUP: return "attribute group";
            case GROUP: return "model group";
            case NOTATION: return "notation";
            case IDENTITY_CONSTRAINT: return "identity constraint";
            // Any code outside the seven constants falls back to the generic word "component".
            default: return "component";
        }
    }
}
