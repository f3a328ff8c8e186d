/*
 * Holds a width and a height, fixed at construction; no checks are made, so any values are kept as
 * given.
 */
package com.norvanix.media.transcoder;

/**
 * The size of decoded video frames.
 */
public class DecoderVideoResolution {
    private final int width;
    private final int height;

    public DecoderVideoResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
