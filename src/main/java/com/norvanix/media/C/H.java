package com.norvanix.media.C;

import com.norvanix.media.audio.AudioFrame;
import com.norvanix.media.codec.N;

import java.nio.ByteBuffer;

/**
 * An audio sample of a stream: its format, bytes, and start and end on the stream's timeline in
 * milliseconds.
 */
public class H extends AudioFrame {
    public final N D;
    public final ByteBuffer C;
    public final long A;
    public final long B;

    public H(N format, byte[] data, long start, long end) {
        super(data, start, format.getSampleRate(), format.getChannels());
        this.D = format;
        this.C = ByteBuffer.wrap(data);
        this.A = start;
        this.B = end;
    }
}
