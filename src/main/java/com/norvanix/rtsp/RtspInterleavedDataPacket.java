package com.norvanix.rtsp;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * A packet interleaved in an RTSP connection (RFC 2326, section 10.12): {@code $}, the channel and the
 * length, then the RTP or RTCP packet.
 */
public class RtspInterleavedDataPacket {
    public static final byte MAGIC = '$';

    private final int channel;
    private final ChannelBuffer data;

    public RtspInterleavedDataPacket(int channel, ChannelBuffer data) {
        this.channel = channel;
        this.data = data;
    }

    public int getChannel() {
        return channel;
    }

    public ChannelBuffer getData() {
        return data;
    }

    /**
     * Header of 4 bytes, then the payload. For example, channel 1 with 300 bytes gives 24 01 01
     * 2C.
     */
    public ChannelBuffer toBuffer() {
        ChannelBuffer header = ChannelBuffers.buffer(4);
        header.writeByte(MAGIC);
        // Only the low 8 bits of the channel are written.
        header.writeByte(channel);
        // writeShort keeps only the low 16 bits of the length.
        header.writeShort(data.readableBytes());
        // duplicate shares the content but has its own indices, so sending this leaves data's
        // reader index where it was.
        return ChannelBuffers.wrappedBuffer(header, data.duplicate());
    }
}
