package com.norvanix.media.mixing.stream;

/**
 * One kind of media of a mixer's input stream, buffered until the mixer takes it.
 */
public interface IMixerMediaStream<T> {
    /**
     * Buffers the chunk; the mixer takes it out later.
     */
    void add(T chunk);

    /** Milliseconds of media buffered ahead of what the mixer took last. */
    long buffered();
}
