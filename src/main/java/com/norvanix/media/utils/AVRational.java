package com.norvanix.media.utils;

/** A time base, as a fraction of a second. */
public class AVRational {
    private final int num;
    private final int den;

    /**
     * The value is num/den seconds; neither part is checked, so den may be 0.
     */
    public AVRational(int num, int den) {
        this.num = num;
        this.den = den;
    }

    public int getNum() {
        return num;
    }

    public int getDen() {
        return den;
    }
}
