package com.norvanix.media.G.A;

/**
 * One edit of a track's edit list: how long it lasts in seconds, and where it starts in the media
 * (its timescale), -1 for a pause.
 */
public class A_2 {
    private final double duration;
    private final long mediaTime;

    public A_2(double duration, long mediaTime) {
        this.duration = duration;
        this.mediaTime = mediaTime;
    }

    /** Seconds. */
    public double A() {
        return duration;
    }

    /** The media time the edit starts at, -1 for a pause. */
    public long B() {
        return mediaTime;
    }
}
