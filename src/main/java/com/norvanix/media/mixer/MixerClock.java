package com.norvanix.media.mixer;

/**
 * The mixer's time in milliseconds, counted from the clock's creation.
 */
public class MixerClock {
    private final long start = System.nanoTime();

    public long getTime() {
        // nanoTime does not follow wall-clock changes, so mixer time never jumps. The division
        // truncates to whole milliseconds.
        return (System.nanoTime() - start) / 1_000_000;
    }
}
