package com.norvanix.media.Q.B;

import com.norvanix.media.C.H;
import com.norvanix.media.G.A.C;
import com.norvanix.media.G.A.F;
import com.norvanix.media.codec.N;

import java.nio.ByteBuffer;

/**
 * Reads an audio track's samples, with the format of its sample entry.
 */
public class B_2 extends TrackReader {
    private final N format;

    public B_2(F track, int channel, int payloadType) {
        super(track, channel, payloadType);
        C entry = track.getSampleEntry();
        format = new N(entry.A(), (int) entry.ú(), entry.ñ(), decoderConfig(entry.find("esds")));
    }

    /** The DecoderSpecificInfo of an esds box (ISO/IEC 14496-1), or null. */
    public static byte[] decoderConfig(C esds) {
        if (esds == null) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(esds.payloadBytes());
        in.position(4);
        while (in.remaining() > 2) {
            int tag = in.get() & 0xff;
            int length = 0;
            for (int i = 0; i < 4; i++) {
                int b = in.get() & 0xff;
                length = (length << 7) | (b & 0x7f);
                if ((b & 0x80) == 0) {
                    break;
                }
            }
            if (tag == 0x03) {
                in.getShort();
                int flags = in.get() & 0xff;
                int skip = ((flags & 0x80) != 0 ? 2 : 0) + ((flags & 0x20) != 0 ? 2 : 0);
                if ((flags & 0x40) != 0) {
                    skip += 1 + (in.get(in.position()) & 0xff);
                }
                in.position(in.position() + skip);
            } else if (tag == 0x04) {
                in.position(in.position() + 13);
            } else if (tag == 0x05) {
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
    public H K() throws A_2 {
        long[] time = new long[1];
        F.Sample sample = nextSample(time);
        if (sample == null) {
            return null;
        }
        return new H(format, track.read(sample), time[0], time[0] + sample.duration * 1000 / timescale);
    }
}
