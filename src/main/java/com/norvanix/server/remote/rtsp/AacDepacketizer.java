/*
 * Splits RTP payloads into AAC frames. The constructor reads sizelength and indexlength from the
 * fmtp text, keeping 13 and 3 when they are absent. push reads the 16-bit header length, takes
 * each frame's size from its header, and then copies the frames in order, stamping each one 1024
 * samples after the one before, starting from the packet's RTP timestamp.
 */
package com.norvanix.server.remote.rtsp;

import com.norvanix.media.audio.AudioFrame;
import com.norvanix.media.rtp.DataMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the AAC frames out of {@code mpeg4-generic} RTP payloads (RFC 3640): the AU headers, each
 * a frame's size and index, then the frames, 1024 samples apart.
 */
public class AacDepacketizer {
    private static final int SAMPLES_PER_FRAME = 1024;

    private final int sampleRate;
    private final int channels;
    private int sizeLength = 13;
    private int indexLength = 3;

    public AacDepacketizer(int sampleRate, int channels, String fmtp) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        if (fmtp != null) {
            for (String parameter : fmtp.split(";")) {
                // Splits at the first '=' only; parameters without a value are skipped, and a
                // value that isn't a number throws NumberFormatException.
                String[] pair = parameter.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equalsIgnoreCase("sizelength")) {
                    sizeLength = Integer.parseInt(pair[1].trim());
                } else if (pair.length == 2 && pair[0].equalsIgnoreCase("indexlength")) {
                    indexLength = Integer.parseInt(pair[1].trim());
                }
            }
        }
    }

    public List<AudioFrame> push(DataMessage rtp) {
        List<AudioFrame> frames = new ArrayList<>();
        byte[] payload = rtp.getPayload();
        if (payload.length < 2) {
            return frames;
        }
        // Example with 13+3 bits: two headers give headerBits 32, headerBytes 4 and count 2, and
        // the frames start at byte 6.
        int headerBits = ((payload[0] & 0xff) << 8) | (payload[1] & 0xff);
        int headerBytes = (headerBits + 7) / 8;
        int count = headerBits / (sizeLength + indexLength);
        int at = 2 + headerBytes;
        for (int i = 0; i < count && at < payload.length; i++) {
            // Header i starts at bit 16 + i*(sizeLength+indexLength), just after the length field;
            // only its size bits are read and the index bits are skipped.
            int size = bits(payload, 16 + i * (sizeLength + indexLength), sizeLength);
            // A size that runs past the payload is cut to the bytes that are left.
            size = Math.min(size, payload.length - at);
            byte[] frame = new byte[size];
            System.arraycopy(payload, at, frame, 0, size);
            frames.add(new AudioFrame(frame, rtp.getRtpTimestamp() + (long) i * SAMPLES_PER_FRAME, sampleRate, channels));
            at += size;
        }
        return frames;
    }

    /**
     * Reads length bits from bit offset, most significant bit first; for example, offset 16 and
     * length 13 take the first 13 bits of byte 2 onward.
     */
    private static int bits(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            int bit = offset + i;
            value = (value << 1) | ((data[bit / 8] >> (7 - bit % 8)) & 1);
        }
        return value;
    }
}
