package com.zenberel.utils;

/** Reads loosely typed JSON values. */
public class ParseUtils {

    /** True for Boolean true, a non-zero number, or the text "true" / a non-zero number. */
    public static boolean objToBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Fractions are truncated first, so 0.5 reads as false.
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.equalsIgnoreCase("true")) {
                return true;
            }
            try {
                // Text like "2" or "-1" is true and "0" false; other text such as "yes" is false.
                return Integer.parseInt(s) != 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /** The value as text; "" for null or JSON null. */
    public static String objToStr(Object value) {
        // JSONObject.NULL would otherwise print as "null".
        if (value == null || value == org.json.JSONObject.NULL) {
            return "";
        }
        return value.toString();
    }
}
