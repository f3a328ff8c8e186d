package com.norvanix.srtp;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * The bytes of one SRTP or SRTCP packet, or of the RTP or RTCP packet it protects.
 */
public class SrtpPacket {
    private final byte[] data;
    private final int offset;
    private final int length;

    public SrtpPacket(byte[] data) {
        this(data, 0, data.length);
    }

    /**
     * A view of data[offset, offset + length), not a copy; later changes to data show through.
     */
    public SrtpPacket(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /** A copy of the packet's bytes. */
    public byte[] getBytes() {
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        return copy;
    }

    /**
     * Wraps the same bytes without copying, unlike getBytes.
     */
    public ChannelBuffer getBuffer() {
        return ChannelBuffers.wrappedBuffer(data, offset, length);
    }
}
