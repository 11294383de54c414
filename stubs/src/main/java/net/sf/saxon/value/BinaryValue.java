/* Part of the engine stand-in: an xs:hexBinary or xs:base64Binary value. */
package net.sf.saxon.value;

import java.util.Base64;

import net.sf.saxon.type.BuiltInAtomicType;

/**
 * Binary data, in hex or base64 form according to the type label.
 */
public final class BinaryValue extends AtomicValue {

    private static final String HEX = "0123456789ABCDEF";

    private final byte[] bytes;

    private BinaryValue(byte[] bytes, BuiltInAtomicType type) {
        this.bytes = bytes;
        typeLabel = type;
    }

    /** Parse a hexBinary or base64Binary lexical value (whitespace already collapsed); null if invalid */
    public static BinaryValue makeBinaryValue(String s, BuiltInAtomicType type) {
        if (type.getPrimitive() == BuiltInAtomicType.HEX_BINARY) {
            if (s.length() % 2 != 0) {
                return null;
            }
            byte[] b = new byte[s.length() / 2];
            for (int i = 0; i < b.length; i++) {
                int hi = Character.digit(s.charAt(2 * i), 16);
                int lo = Character.digit(s.charAt(2 * i + 1), 16);
                if (hi < 0 || lo < 0) {
                    return null;
                }
                b[i] = (byte)(hi * 16 + lo);
            }
            return new BinaryValue(b, type);
        }
        String t = s.replace(" ", "");
        if (t.length() % 4 != 0) {
            return null;
        }
        try {
            return new BinaryValue(Base64.getDecoder().decode(t), type);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The number of octets (for the length facets) */
    public int getLengthInOctets() {
        return bytes.length;
    }

    private String toHex() {
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            sb.append(HEX.charAt((bytes[i] >> 4) & 15)).append(HEX.charAt(bytes[i] & 15));
        }
        return sb.toString();
    }

    public String getStringValue() {
        if (getPrimitiveType() == BuiltInAtomicType.HEX_BINARY) {
            return toHex();
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    public Comparable getSchemaComparable() {
        return getPrimitiveType().getFingerprint() + toHex();
    }
}
