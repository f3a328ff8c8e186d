package com.norvanix.server.commons.util;

public final class HexUtils {
    private HexUtils() {
    }

    /** The bytes written as hexadecimal digits, two a byte. */
    public static byte[] hexStringToByteArray(String hex) {
        // Digits may be upper or lower case. An odd last digit is dropped: "abc" gives the one
        // byte 0xab. "ff" gives -1. A pair that is not hex throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
