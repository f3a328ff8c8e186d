/*
 * Turns an H.264 track's length-prefixed NAL units into Annex B access units. The constructor
 * reads the NAL length size and the SPS and PPS from avcC. Each readFrame takes the next timeline
 * sample from TrackReader, replaces its length prefixes with start codes, and attaches the
 * parameter sets only to sync samples.
 */
package com.norvanix.media.mp4.reader;

import com.norvanix.media.mp4.Mp4Box;
import com.norvanix.media.mp4.Track;
import com.norvanix.media.rtp.video.H264AccessUnit;

import java.io.ByteArrayOutputStream;

/**
 * Reads an H.264 track's samples as Annex B access units, with the parameter sets of its avcC box.
 */
public class VideoTrackReader extends TrackReader {
    private static final byte[] START_CODE = {0, 0, 0, 1};

    private final int width;
    private final int height;
    /**
     * Four-byte prefixes and no parameter sets are kept when the entry has no avcC.
     */
    private int lengthSize = 4;
    private byte[] parameterSets = new byte[0];

    public VideoTrackReader(Track track, int channel, int payloadType) {
        super(track, channel, payloadType);
        Mp4Box entry = track.getSampleEntry();
        width = entry.getWidth();
        height = entry.getHeight();
        Mp4Box avcC = entry.find("avcC");
        if (avcC != null) {
            readAvcC(avcC.payloadBytes());
        }
    }

    /** The NAL length size and the SPS and PPS of an AVCDecoderConfigurationRecord. */
    private void readAvcC(byte[] record) {
        // The low two bits hold the length size minus one, so 0xFF yields 4.
        lengthSize = (record[4] & 3) + 1;
        ByteArrayOutputStream sets = new ByteArrayOutputStream();
        int at = 5;
        for (int list = 0; list < 2 && at < record.length; list++) {
            // The SPS count sits in the low five bits of its byte; the PPS count uses the whole
            // byte.
            int count = list == 0 ? record[at++] & 0x1f : record[at++] & 0xff;
            for (int i = 0; i < count && at + 2 <= record.length; i++) {
                int length = ((record[at] & 0xff) << 8) | (record[at + 1] & 0xff);
                sets.writeBytes(START_CODE);
                sets.write(record, at + 2, Math.min(length, record.length - at - 2));
                at += 2 + length;
            }
        }
        parameterSets = sets.toByteArray();
    }

    /** The next access unit; null at a pause. */
    public H264AccessUnit readFrame() throws EndOfTrackException {
        long[] time = new long[1];
        Track.Sample sample = nextSample(time);
        if (sample == null) {
            return null;
        }
        byte[] avcc = track.read(sample);
        ByteArrayOutputStream annexB = new ByteArrayOutputStream(avcc.length + 16);
        // Each NAL's length prefix is replaced by a start code; a length that runs past the end is
        // clipped and ends the loop.
        for (int at = 0; at + lengthSize <= avcc.length; ) {
            int length = 0;
            for (int i = 0; i < lengthSize; i++) {
                length = (length << 8) | (avcc[at + i] & 0xff);
            }
            at += lengthSize;
            annexB.writeBytes(START_CODE);
            annexB.write(avcc, at, Math.min(length, avcc.length - at));
            at += length;
        }
        // Converts the millisecond time to the 90 kHz clock. The dts subtracts the composition
        // offset: 512 ticks at timescale 12800 is 3600, so pts 90000 has dts 86400.
        long pts = time[0] * 90;
        long dts = pts - (sample.pts - sample.dts) * 90000 / timescale;
        return new H264AccessUnit(annexB.toByteArray(), sample.sync ? parameterSets : new byte[0], pts, dts, width, height, sample.sync);
    }
}
