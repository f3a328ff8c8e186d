package com.norvanix.media.Q.B;

/**
 * The end of a track: it has no more samples.
 */
public class A_2 extends Exception {
    public A_2(String message) {
        super(message);
    }
}
