package com.norvanix.media.mixer;

/**
 * The mixer of one kind of media: how far, in milliseconds of mixer time, it has mixed.
 */
public abstract class MediaMixer {
    protected double syncTime;

    public long getSyncTime() {
        // The cast truncates: 39.9 ms gives 39.
        return (long) syncTime;
    }

    public void close() {
    }
}
