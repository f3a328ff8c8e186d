/*
 * Holds one RTP packet as fields, built either by parse from received bytes or through the
 * setters, and turned back into bytes by serialize. parse copies what it reads into new arrays and
 * serialize writes into a new buffer. The arrival time and status are carried along but never
 * written to the wire.
 */
package com.norvanix.media.rtp;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * One RTP packet (RFC 3550, section 5.1): its header fields, header extension and payload, with the
 * time it arrived and a status that is -1 when it could not be decoded.
 */
public class DataMessage {
    private boolean marker;
    private int payloadType;
    private int sequenceNumber;
    /**
     * Unsigned 32-bit values are kept in longs; serialize writes their low 32 bits.
     */
    private long rtpTimestamp;
    private long ssrc;
    private long[] csrcs = new long[0];
    private int extensionProfile;
    private byte[] extension;
    private byte[] payload = new byte[0];
    private long timestamp;
    /**
     * 0 for a decoded packet; it is boxed, so it can also be set to null.
     */
    private Long status = 0L;

    /** Reads the packet in the buffer's readable bytes. */
    public static DataMessage parse(ChannelBuffer buffer) {
        // The two top bits of the first byte are the version, which must be 2. A shorter buffer or
        // any other version is refused before anything is read.
        if (buffer.readableBytes() < 12 || (buffer.getUnsignedByte(buffer.readerIndex()) >> 6) != 2) {
            throw new IllegalArgumentException("Not an RTP packet");
        }
        DataMessage message = new DataMessage();
        int first = buffer.readUnsignedByte();
        int second = buffer.readUnsignedByte();
        message.marker = (second & 0x80) != 0;
        message.payloadType = second & 0x7f;
        message.sequenceNumber = buffer.readUnsignedShort();
        message.rtpTimestamp = buffer.readUnsignedInt();
        message.ssrc = buffer.readUnsignedInt();
        // The low four bits of the first byte count the CSRCs, so there are 0 to 15 of them.
        message.csrcs = new long[first & 0x0f];
        for (int i = 0; i < message.csrcs.length; i++) {
            message.csrcs[i] = buffer.readUnsignedInt();
        }
        if ((first & 0x10) != 0) {
            message.extensionProfile = buffer.readUnsignedShort();
            // The extension length is counted in 32-bit words: a length of 3 reads 12 bytes.
            message.extension = new byte[4 * buffer.readUnsignedShort()];
            buffer.readBytes(message.extension);
        }
        // When the padding bit is set, the packet's last byte gives the padding length, which is
        // cut from the payload and then skipped: with 20 bytes left and a last byte of 4, the
        // payload is 16 bytes.
        int padding = (first & 0x20) != 0 ? buffer.getUnsignedByte(buffer.writerIndex() - 1) : 0;
        message.payload = new byte[buffer.readableBytes() - padding];
        buffer.readBytes(message.payload);
        buffer.skipBytes(padding);
        return message;
    }

    public ChannelBuffer serialize() {
        return serialize(0);
    }

    /** The packet in an array-backed buffer with {@code spare} more bytes of room after it. */
    public ChannelBuffer serialize(int spare) {
        // Example: two CSRCs, no extension and a 100-byte payload make 12 + 8 + 100 = 120 bytes.
        int length = 12 + 4 * csrcs.length + (extension == null ? 0 : 4 + extension.length) + payload.length;
        ChannelBuffer buffer = ChannelBuffers.buffer(length + spare);
        // Version 2 with no padding. The CSRC count and payload type are ORed into their bytes, so
        // they must be at most 15 and 127 for the other header bits to stay as set.
        buffer.writeByte(0x80 | (extension == null ? 0 : 0x10) | csrcs.length);
        buffer.writeByte((marker ? 0x80 : 0) | payloadType);
        buffer.writeShort(sequenceNumber);
        buffer.writeInt((int) rtpTimestamp);
        buffer.writeInt((int) ssrc);
        for (long csrc : csrcs) {
            buffer.writeInt((int) csrc);
        }
        if (extension != null) {
            buffer.writeShort(extensionProfile);
            // The length is written in words, so the extension must be a multiple of 4 bytes long.
            buffer.writeShort(extension.length / 4);
            buffer.writeBytes(extension);
        }
        buffer.writeBytes(payload);
        return buffer;
    }

    public boolean isMarker() {
        return marker;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public void setPayloadType(int payloadType) {
        this.payloadType = payloadType;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public long getRtpTimestamp() {
        return rtpTimestamp;
    }

    public void setRtpTimestamp(long rtpTimestamp) {
        this.rtpTimestamp = rtpTimestamp;
    }

    public void setSsrc(long ssrc) {
        this.ssrc = ssrc;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getStatus() {
        return status;
    }

    public void setStatus(Long status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "RTP pt " + payloadType + " seq " + sequenceNumber + " ts " + rtpTimestamp + " ssrc " + ssrc
                + " " + payload.length + " bytes";
    }
}
