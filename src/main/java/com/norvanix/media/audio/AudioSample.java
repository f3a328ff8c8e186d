package com.norvanix.media.audio;

import com.norvanix.media.codec.AudioFormat;

import java.nio.ByteBuffer;

/**
 * An audio sample of a stream: its format, bytes, and start and end on the stream's timeline in
 * milliseconds.
 */
public class AudioSample extends AudioFrame {
    public final AudioFormat format;
    public final ByteBuffer buffer;
    public final long start;
    public final long end;

    /**
     * format must not be null, since its rate and channels fill in the frame.
     */
    public AudioSample(AudioFormat format, byte[] data, long start, long end) {
        super(data, start, format.getSampleRate(), format.getChannels());
        this.format = format;
        // buffer wraps data, so both see the same bytes.
        this.buffer = ByteBuffer.wrap(data);
        this.start = start;
        this.end = end;
    }
}
