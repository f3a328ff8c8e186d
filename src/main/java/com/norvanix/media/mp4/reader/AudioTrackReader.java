/*
 * Builds one AudioFormat from the track's sample entry, taking the AAC decoder config out of its
 * esds box. Each readSample then wraps the next sample of TrackReader's timeline as an
 * AudioSample, with start and end in milliseconds.
 */
package com.norvanix.media.mp4.reader;

import com.norvanix.media.audio.AudioSample;
import com.norvanix.media.codec.AudioFormat;
import com.norvanix.media.mp4.Mp4Box;
import com.norvanix.media.mp4.Track;

import java.nio.ByteBuffer;

/**
 * Reads an audio track's samples, with the format of its sample entry.
 */
public class AudioTrackReader extends TrackReader {
    private final AudioFormat format;

    public AudioTrackReader(Track track, int channel, int payloadType) {
        super(track, channel, payloadType);
        Mp4Box entry = track.getSampleEntry();
        format = new AudioFormat(entry.getCodec(), (int) entry.getSampleRate(), entry.getChannelCount(), decoderConfig(entry.find("esds")));
    }

    /** The DecoderSpecificInfo of an esds box (ISO/IEC 14496-1), or null. */
    public static byte[] decoderConfig(Mp4Box esds) {
        if (esds == null) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(esds.payloadBytes());
        // Skips the full-box version and flags, so parsing starts at the first descriptor tag.
        in.position(4);
        while (in.remaining() > 2) {
            int tag = in.get() & 0xff;
            int length = 0;
            // The size is an expandable field of up to four bytes, seven bits each, where a set
            // high bit means another byte follows; 0x81 0x05 gives 133.
            for (int i = 0; i < 4; i++) {
                int b = in.get() & 0xff;
                length = (length << 7) | (b & 0x7f);
                if ((b & 0x80) == 0) {
                    break;
                }
            }
            // ES_Descriptor and DecoderConfigDescriptor are entered rather than skipped by their
            // size, because DecoderSpecificInfo is nested inside them.
            if (tag == 0x03) {
                in.getShort();
                int flags = in.get() & 0xff;
                // The optional dependsOn_ES_ID and OCR_ES_Id take two bytes each; a URL adds its
                // length byte plus that many bytes, read by peeking without moving.
                int skip = ((flags & 0x80) != 0 ? 2 : 0) + ((flags & 0x20) != 0 ? 2 : 0);
                if ((flags & 0x40) != 0) {
                    skip += 1 + (in.get(in.position()) & 0xff);
                }
                in.position(in.position() + skip);
            } else if (tag == 0x04) {
                in.position(in.position() + 13);
            } else if (tag == 0x05) {
                // Clipped to what is left, so a size past the end of the box does not throw.
                byte[] config = new byte[Math.min(length, in.remaining())];
                in.get(config);
                return config;
            } else {
                in.position(Math.min(in.limit(), in.position() + length));
            }
        }
        return null;
    }

    /** The next audio sample; null at a pause. */
    public AudioSample readSample() throws EndOfTrackException {
        long[] time = new long[1];
        Track.Sample sample = nextSample(time);
        if (sample == null) {
            return null;
        }
        // The end time adds the duration in milliseconds, truncated: 1024 ticks at timescale 48000
        // gives 21.
        return new AudioSample(format, track.read(sample), time[0], time[0] + sample.duration * 1000 / timescale);
    }
}
