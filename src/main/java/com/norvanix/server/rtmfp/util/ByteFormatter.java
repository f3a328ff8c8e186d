/*
 * Formats bytes as lowercase hex, two digits each, so {0x0a, (byte) 0xff} gives "0aff".
 */
package com.norvanix.server.rtmfp.util;

public final class ByteFormatter {
    private ByteFormatter() {
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
