/*
 * Produces raw 188-byte transport packets into a caller's ByteArrayOutputStream. writeTables emits
 * one PAT packet and one PMT packet for the chosen streams. writeVideo and writeAudio wrap each
 * frame in a single PES packet, which writePes splits across as many TS packets as it needs. The
 * only state is the per-PID continuity counters, which carry on across calls on the same instance.
 */
package com.norvanix.media.output.hls;

import java.io.ByteArrayOutputStream;

/**
 * Writes MPEG transport stream packets (ISO/IEC 13818-1): the PAT and PMT of one program, and PES
 * packets of H.264 video and ADTS AAC audio, with the PCR on the video (or the only) stream.
 */
public class TsMuxer {
    public static final int PMT_PID = 0x1000;
    public static final int VIDEO_PID = 0x100;
    public static final int AUDIO_PID = 0x101;
    private static final int PACKET = 188;
    private static final int VIDEO_STREAM_ID = 0xE0;
    private static final int AUDIO_STREAM_ID = 0xC0;
    private static final byte[] ACCESS_UNIT_DELIMITER = {0, 0, 0, 1, 9, (byte) 0xF0};

    private final int[] continuity = new int[0x2000];

    /** The PAT and a PMT that lists the streams given. */
    public void writeTables(ByteArrayOutputStream out, boolean video, boolean audio) {
        // The PAT body maps program number 1 to the PMT PID, with the top three reserved bits set.
        writeSection(out, 0, 0x00, 1, new byte[] {0, 1, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID});
        int pcrPid = video ? VIDEO_PID : AUDIO_PID;
        ByteArrayOutputStream pmt = new ByteArrayOutputStream();
        pmt.write(0xE0 | pcrPid >> 8);
        pmt.write(pcrPid);
        pmt.write(0xF0);
        pmt.write(0);
        if (video) {
            // Stream type 0x1B is H.264 and 0x0F is ADTS AAC; neither entry has descriptors.
            pmt.writeBytes(new byte[] {0x1B, (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0});
        }
        if (audio) {
            pmt.writeBytes(new byte[] {0x0F, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0});
        }
        writeSection(out, PMT_PID, 0x02, 1, pmt.toByteArray());
    }

    private void writeSection(ByteArrayOutputStream out, int pid, int tableId, int extension, byte[] data) {
        // section_length counts the five header bytes after it, the data and the CRC, so the PAT's
        // 4-byte body gives 13 and a 16-byte section. The section must fit in the 183 bytes after
        // the pointer field.
        int length = 5 + data.length + 4;
        byte[] section = new byte[3 + length];
        section[0] = (byte) tableId;
        section[1] = (byte) (0xB0 | length >> 8);
        section[2] = (byte) length;
        section[3] = (byte) (extension >> 8);
        section[4] = (byte) extension;
        section[5] = (byte) 0xC1;
        System.arraycopy(data, 0, section, 8, data.length);
        int crc = crc32(section, section.length - 4);
        for (int i = 0; i < 4; i++) {
            section[section.length - 4 + i] = (byte) (crc >>> (24 - 8 * i));
        }
        byte[] packet = new byte[PACKET];
        java.util.Arrays.fill(packet, (byte) 0xFF);
        // Sync byte, payload_unit_start with the PID, payload only, then a zero pointer field so
        // the section starts right after it; the rest stays 0xFF stuffing.
        packet[0] = 0x47;
        packet[1] = (byte) (0x40 | pid >> 8);
        packet[2] = (byte) pid;
        packet[3] = (byte) (0x10 | nextContinuity(pid));
        packet[4] = 0;
        System.arraycopy(section, 0, packet, 5, section.length);
        out.writeBytes(packet);
    }

    /** The MPEG-2 CRC-32 of {@code data[0, length)}. */
    static int crc32(byte[] data, int length) {
        // MSB-first CRC with polynomial 0x04C11DB7, an all-ones start and no final inversion, as
        // MPEG-2 sections use; run over a section including its CRC, it yields zero.
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    private int nextContinuity(int pid) {
        int value = continuity[pid];
        continuity[pid] = (value + 1) & 0x0F;
        return value;
    }

    /** An H.264 access unit (Annex B) as one PES packet, with an access unit delimiter in front. */
    public void writeVideo(ByteArrayOutputStream out, byte[] accessUnit, long pts, boolean keyFrame) {
        byte[] payload = new byte[ACCESS_UNIT_DELIMITER.length + accessUnit.length];
        System.arraycopy(ACCESS_UNIT_DELIMITER, 0, payload, 0, ACCESS_UNIT_DELIMITER.length);
        System.arraycopy(accessUnit, 0, payload, ACCESS_UNIT_DELIMITER.length, accessUnit.length);
        writePes(out, VIDEO_PID, VIDEO_STREAM_ID, payload, pts, true, keyFrame);
    }

    /** ADTS AAC frames as one PES packet; with {@code pcr} when there is no video. */
    public void writeAudio(ByteArrayOutputStream out, byte[] adts, long pts, boolean pcr) {
        writePes(out, AUDIO_PID, AUDIO_STREAM_ID, adts, pts, pcr, pcr);
    }

    private void writePes(ByteArrayOutputStream out, int pid, int streamId, byte[] payload, long pts, boolean pcr,
                          boolean randomAccess) {
        // Three bytes of flags and header length plus the five-byte PTS come before the payload,
        // and six more hold the start code prefix, stream id and length field.
        int pesLength = 3 + 5 + payload.length;
        byte[] pes = new byte[6 + pesLength];
        pes[2] = 1;
        pes[3] = (byte) streamId;
        // Video keeps PES_packet_length 0, meaning unbounded, which the standard allows only for
        // video; audio gets its real length while it fits in 16 bits.
        if (streamId != VIDEO_STREAM_ID && pesLength <= 0xFFFF) {
            pes[4] = (byte) (pesLength >> 8);
            pes[5] = (byte) pesLength;
        }
        pes[6] = (byte) 0x80;
        pes[7] = (byte) 0x80;
        pes[8] = 5;
        // The 33-bit PTS is split into 3, 15 and 15 bits, each followed by a marker bit, under the
        // 0010 prefix; pts 90000 gives 21 00 05 BF 21.
        pes[9] = (byte) (0x21 | ((pts >> 29) & 0x0E));
        pes[10] = (byte) (pts >> 22);
        pes[11] = (byte) (0x01 | ((pts >> 14) & 0xFE));
        pes[12] = (byte) (pts >> 7);
        pes[13] = (byte) (0x01 | ((pts << 1) & 0xFE));
        System.arraycopy(payload, 0, pes, 14, payload.length);
        for (int offset = 0; offset < pes.length; ) {
            boolean first = offset == 0;
            // The first packet of a PCR stream reserves eight adaptation bytes: the length, the
            // flags and the six-byte PCR.
            int adaptation = first && pcr ? 8 : 0;
            int room = PACKET - 4 - adaptation;
            int take = Math.min(room, pes.length - offset);
            // Unused room becomes adaptation-field stuffing: a last chunk of 180 bytes gives four
            // bytes, namely length 3, flags 0 and two 0xFF.
            adaptation += room - take;
            byte[] packet = new byte[PACKET];
            packet[0] = 0x47;
            packet[1] = (byte) ((first ? 0x40 : 0) | pid >> 8);
            packet[2] = (byte) pid;
            packet[3] = (byte) ((adaptation > 0 ? 0x30 : 0x10) | nextContinuity(pid));
            if (adaptation > 0) {
                packet[4] = (byte) (adaptation - 1);
                if (adaptation > 1) {
                    java.util.Arrays.fill(packet, 6, 4 + adaptation, (byte) 0xFF);
                    packet[5] = (byte) ((first && randomAccess ? 0x40 : 0) | (first && pcr ? 0x10 : 0));
                    if (first && pcr) {
                        // The PCR base is the PTS itself, 33 bits over five bytes, followed by six
                        // reserved bits and a zero 9-bit extension.
                        packet[6] = (byte) (pts >> 25);
                        packet[7] = (byte) (pts >> 17);
                        packet[8] = (byte) (pts >> 9);
                        packet[9] = (byte) (pts >> 1);
                        packet[10] = (byte) (((pts & 1) << 7) | 0x7E);
                        packet[11] = 0;
                    }
                }
            }
            System.arraycopy(pes, offset, packet, 4 + adaptation, take);
            out.writeBytes(packet);
            offset += take;
        }
    }

    /** An AAC LC frame with its ADTS header. */
    public static byte[] adts(byte[] frame, int sampleRate, int channels) {
        // Sampling frequency index table; a rate that is not listed falls back to index 4, 44100
        // Hz.
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        int index = 4;
        for (int i = 0; i < rates.length; i++) {
            if (rates[i] == sampleRate) {
                index = i;
            }
        }
        // frame_length counts the header too and spans 13 bits: a 371-byte frame gives 378, stored
        // as 0, 0x2F and 2 in the top bits of byte five.
        int length = frame.length + 7;
        byte[] out = new byte[length];
        // Sync word, MPEG-4 and no CRC, so the header is seven bytes; the profile field of 1 marks
        // AAC LC.
        out[0] = (byte) 0xFF;
        out[1] = (byte) 0xF1;
        out[2] = (byte) ((1 << 6) | (index << 2) | ((channels >> 2) & 1));
        out[3] = (byte) (((channels & 3) << 6) | (length >> 11));
        out[4] = (byte) (length >> 3);
        out[5] = (byte) (((length & 7) << 5) | 0x1F);
        out[6] = (byte) 0xFC;
        System.arraycopy(frame, 0, out, 7, frame.length);
        return out;
    }
}
