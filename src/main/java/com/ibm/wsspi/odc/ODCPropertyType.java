package com.ibm.wsspi.odc;

/**
 * The value type of a property. Values of every type but OBJECT can be written as text and read
 * back with parse; an OBJECT value is a runtime object that stays in its process.
 */
public enum ODCPropertyType {

    STRING, INTEGER, LONG, BOOLEAN, OBJECT;

    /**
     * Turns text, for example a value read from tree XML or from a custom property, into a value
     * of this type. Null stays null. A malformed number throws NumberFormatException.
     */
    public Object parse(String text) {
        if (text == null) return null;
        switch (this) {
            case INTEGER:
                // Text is trimmed first, so " 42 " gives 42; STRING and OBJECT keep the text
                // untrimmed.
                return Integer.valueOf(text.trim());
            case LONG:
                return Long.valueOf(text.trim());
            case BOOLEAN:
                // Anything but "true", in any case, gives false; this never throws.
                return Boolean.valueOf(text.trim());
            default:
                return text;
        }
    }
}
