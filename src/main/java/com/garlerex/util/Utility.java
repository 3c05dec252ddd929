package com.garlerex.util;

/**
 * Holds the parts the in-app billing key is assembled from. Each part is handed back as it is given
 * or held, undecoded; the parts held here are empty.
 */
public class Utility {

    private static final String MIDDLE_BIT = "";
    private static final String REVERSED_BIT = "";
    private static final String BYTES_BIT = "";

    public static String reverseString(String part) {
        return part;
    }

    public static String GetMiddleBit() {
        return MIDDLE_BIT;
    }

    public static String reverseString() {
        return REVERSED_BIT;
    }

    public static String getBytes() {
        return BYTES_BIT;
    }
}
