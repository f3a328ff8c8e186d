/*
 * Turns the RTP packets of one H.264 track into whole Annex B access units. push sorts each
 * payload by its NAL type. addNal appends every NAL unit, behind a start code, to a shared buffer.
 * flush hands that buffer out as one frame when the marker bit is set or the timestamp changes.
 * FU-A fragments are gathered in a second buffer, which a sequence gap throws away. The idr, sps
 * and started flags carry state between these calls.
 */
package com.norvanix.server.remote.rtsp;

import com.norvanix.media.rtp.DataMessage;
import com.norvanix.media.rtp.video.RtpVideoFrame;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Puts H.264 RTP payloads (RFC 6184: single NAL units, STAP-A and FU-A) together into access units
 * in Annex B form. An access unit ends with the marker bit or a new timestamp. Nothing is given out
 * before the first IDR picture, and an IDR picture without its parameter sets gets those of the
 * SDP's {@code sprop-parameter-sets}.
 */
public class H264Depacketizer {
    /**
     * Start code written before every NAL unit, both the received ones and the stored parameter
     * sets.
     */
    private static final byte[] START_CODE = {0, 0, 0, 1};
    private static final int STAP_A = 24;
    private static final int FU_A = 28;
    private static final int IDR = 5;
    private static final int SPS = 7;

    /**
     * Raw NAL units decoded from the comma-separated Base64 list of sprop-parameter-sets, kept in
     * the order given.
     */
    private final List<byte[]> parameterSets = new ArrayList<>();
    private ByteArrayOutputStream accessUnit = new ByteArrayOutputStream();
    private ByteArrayOutputStream fragment;
    /**
     * -1 until the first packet arrives; the flush that packet triggers finds an empty buffer and
     * only resets the flags.
     */
    private long timestamp = -1;
    /**
     * -1 means no packet seen yet, so the first packet is never counted as a gap.
     */
    private int lastSequence = -1;
    private boolean idr;
    private boolean sps;
    private boolean started;

    /** @param fmtp the format parameters of the SDP, or null */
    public H264Depacketizer(String fmtp) {
        if (fmtp != null) {
            for (String parameter : fmtp.split(";")) {
                // Splits on the first '=' only, because Base64 values may end in '=' padding that
                // must stay in the value.
                String[] pair = parameter.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("sprop-parameter-sets")) {
                    for (String set : pair[1].split(",")) {
                        parameterSets.add(Base64.getDecoder().decode(set.trim()));
                    }
                }
            }
        }
    }

    /** Takes one RTP packet; returns the access units it completes. */
    public List<RtpVideoFrame> push(DataMessage rtp) {
        List<RtpVideoFrame> frames = new ArrayList<>();
        if (rtp.getRtpTimestamp() != timestamp) {
            // Flushing before the timestamp is replaced makes the completed unit carry its own
            // timestamp, not the new packet's.
            flush(frames);
            timestamp = rtp.getRtpTimestamp();
        }
        // A lost packet would leave a partial FU-A fragment, so the fragment is discarded.
        // Sequence numbers wrap at 16 bits, so 65535 followed by 0 is no gap. NAL units already in
        // accessUnit are kept.
        if (lastSequence >= 0 && rtp.getSequenceNumber() != ((lastSequence + 1) & 0xffff)) {
            fragment = null;
        }
        lastSequence = rtp.getSequenceNumber();
        byte[] payload = rtp.getPayload();
        if (payload.length > 0) {
            int type = payload[0] & 0x1f;
            if (type == STAP_A) {
                // Each STAP-A entry is a two-byte big-endian size followed by that many NAL bytes.
                // The size is clamped to what is left in the payload. The loop stops once fewer
                // than two bytes remain.
                for (int at = 1; at + 2 <= payload.length; ) {
                    int size = ((payload[at] & 0xff) << 8) | (payload[at + 1] & 0xff);
                    addNal(payload, at + 2, Math.min(size, payload.length - at - 2));
                    at += 2 + size;
                }
            } else if (type == FU_A && payload.length > 2) {
                // The FU header's S and E bits mark the first and last fragment of one NAL unit.
                boolean start = (payload[1] & 0x80) != 0;
                boolean end = (payload[1] & 0x40) != 0;
                if (start) {
                    fragment = new ByteArrayOutputStream();
                    // Rebuilds the original NAL header from the indicator's F and NRI bits and the
                    // FU header's type. For example, indicator 0x7c with FU header 0x85 gives
                    // 0x65, an IDR slice.
                    fragment.write((payload[0] & 0xe0) | (payload[1] & 0x1f));
                }
                // Fragments that arrive without a start, or after a gap, are dropped until the
                // next start bit.
                if (fragment != null) {
                    fragment.write(payload, 2, payload.length - 2);
                    if (end) {
                        byte[] nal = fragment.toByteArray();
                        addNal(nal, 0, nal.length);
                        fragment = null;
                    }
                }
            } else if (type > 0 && type < STAP_A) {
                addNal(payload, 0, payload.length);
            }
        }
        if (rtp.isMarker()) {
            flush(frames);
        }
        return frames;
    }

    private void addNal(byte[] data, int offset, int length) {
        int type = data[offset] & 0x1f;
        // The flags stay set until flush, so one IDR slice or SPS anywhere in the unit marks the
        // whole unit.
        idr |= type == IDR;
        sps |= type == SPS;
        accessUnit.write(START_CODE, 0, START_CODE.length);
        accessUnit.write(data, offset, length);
    }

    private void flush(List<RtpVideoFrame> frames) {
        // Empty units and every unit before the first IDR are dropped; once a frame has gone out,
        // every later non-empty unit passes.
        if (accessUnit.size() > 0 && (started || idr)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // An IDR unit that brought its own SPS goes out as it is; otherwise the SDP's sets go
            // first, each with a start code.
            if (idr && !sps) {
                for (byte[] set : parameterSets) {
                    out.write(START_CODE, 0, START_CODE.length);
                    out.write(set, 0, set.length);
                }
            }
            out.write(accessUnit.toByteArray(), 0, accessUnit.size());
            frames.add(new RtpVideoFrame(out.toByteArray(), timestamp, idr));
            started = true;
        }
        // The reset happens whether or not a frame was made, so a dropped unit leaves no flags
        // behind.
        accessUnit = new ByteArrayOutputStream();
        idr = false;
        sps = false;
    }
}
