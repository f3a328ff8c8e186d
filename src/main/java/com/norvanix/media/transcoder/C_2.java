package com.norvanix.media.transcoder;

/**
 * A frame that could not be decoded.
 */
public class C_2 extends Exception {
    public C_2(String message) {
        super(message);
    }
}
