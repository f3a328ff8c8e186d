package com.norvanix.media.rtp;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * One RTCP packet of a compound packet (RFC 3550, section 6.4): its type and bytes.
 */
public class RtcpPacket {
    private final int packetType;
    private final byte[] bytes;

    private RtcpPacket(byte[] bytes) {
        this.bytes = bytes;
        // The type is the unsigned second byte.
        this.packetType = bytes[1] & 0xff;
    }

    /**
     * Reads the next packet of a compound packet; the rest of the buffer is consumed when its header
     * is broken, so a caller reading packets back to back always ends.
     *
     * @return the packet, or null when its header is broken
     */
    public static RtcpPacket parse(ChannelBuffer buffer) {
        // Needs the 4-byte header with version 2 in the top bits.
        if (buffer.readableBytes() < 4 || (buffer.getUnsignedByte(buffer.readerIndex()) >> 6) != 2) {
            buffer.skipBytes(buffer.readableBytes());
            return null;
        }
        // The length field is the size in 32-bit words minus one, so 6 gives 28 bytes with the
        // header.
        int length = 4 * (buffer.getUnsignedShort(buffer.readerIndex() + 2) + 1);
        // A packet longer than what is left ends the compound packet.
        if (length > buffer.readableBytes()) {
            buffer.skipBytes(buffer.readableBytes());
            return null;
        }
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        return new RtcpPacket(bytes);
    }

    public ChannelBuffer toBuffer() {
        // A copy, so callers can't change the stored bytes.
        return ChannelBuffers.wrappedBuffer(bytes.clone());
    }

    public int getPacketType() {
        return packetType;
    }

    @Override
    public String toString() {
        return "RTCP pt " + packetType + " " + bytes.length + " bytes";
    }
}
