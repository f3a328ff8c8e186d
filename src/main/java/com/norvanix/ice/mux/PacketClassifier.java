package com.norvanix.ice.mux;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Tells the protocols that share a port apart by the first byte (RFC 7983): 0-3 STUN, 20-63 DTLS,
 * 128-191 RTP or RTCP, RTCP having a packet type of 192-223 in the second byte (RFC 5761).
 */
public final class PacketClassifier {
    private PacketClassifier() {
    }

    private static int firstByte(ChannelBuffer b) {
        // An empty buffer gives -1, which matches no range. Reading by index leaves the reader
        // index where it was.
        return b.readableBytes() > 0 ? b.getUnsignedByte(b.readerIndex()) : -1;
    }

    public static boolean isStun(ChannelBuffer b) {
        int first = firstByte(b);
        return first >= 0 && first <= 3;
    }

    public static boolean isDtls(ChannelBuffer b) {
        int first = firstByte(b);
        return first >= 20 && first <= 63;
    }

    public static boolean isRtcp(ChannelBuffer b) {
        int first = firstByte(b);
        if (first < 128 || first > 191 || b.readableBytes() < 2) {
            return false;
        }
        // E.g. bytes 128 and 200 are RTCP. The buffer isn't consumed, so the decoder still sees it
        // whole.
        int packetType = b.getUnsignedByte(b.readerIndex() + 1);
        return packetType >= 192 && packetType <= 223;
    }
}
