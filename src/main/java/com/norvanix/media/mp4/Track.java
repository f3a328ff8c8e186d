/*
 * Reads a trak box on demand. The stream name comes from tnam, the kind from hdlr, the id from
 * tkhd, and the edit list is scaled by the movie timescale. getSamples merges stts (decode times
 * and durations), ctts (presentation offsets), stss (sync samples), stsc with stco or co64 (chunk
 * layout) and stsz (sizes) into one entry per sample. read copies a sample's bytes out of the
 * buffer all boxes share.
 */
package com.norvanix.media.mp4;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One track of a movie: its stream (from the {@code udta/tnam} box: {@code <mediaSessionId>:<stream
 * name>}, or one text for both), kind, edits and samples.
 */
public class Track {
    /** The stream name of tracks without a tnam box. */
    public static final String DEFAULT_STREAM_NAME = "stream";

    private final Mp4Box track;
    private final String mediaSessionId;
    private final String streamName;

    /** One sample: where it is, its size, decode and presentation time (media timescale), and whether it is a sync sample. */
    public static final class Sample {
        public final int offset;
        public final int size;
        public final long dts;
        public final long pts;
        public final long duration;
        public final boolean sync;

        Sample(int offset, int size, long dts, long pts, long duration, boolean sync) {
            this.offset = offset;
            this.size = size;
            this.dts = dts;
            this.pts = pts;
            this.duration = duration;
            this.sync = sync;
        }
    }

    Track(Mp4Box track) {
        this.track = track;
        Mp4Box name = track.find("tnam");
        if (name == null) {
            mediaSessionId = null;
            streamName = DEFAULT_STREAM_NAME;
        } else {
            // Only the first colon splits: "abc:cam" gives id "abc" and name "cam", "a:b:c" gives
            // "a" and "b:c", and "abc" alone gives "abc" for both. trim drops surrounding
            // whitespace and control bytes.
            String text = new String(name.bytes(0, name.size()), StandardCharsets.UTF_8).trim();
            int colon = text.indexOf(':');
            mediaSessionId = colon < 0 ? text : text.substring(0, colon);
            streamName = colon < 0 ? text : text.substring(colon + 1);
        }
    }

    /** The mediaSessionId of the track's stream, or null without a tnam box. */
    public String getMediaSessionId() {
        return mediaSessionId;
    }

    /** The name of the track's stream. */
    public String getStreamName() {
        return streamName;
    }

    public TrackType getType() {
        Mp4Box handler = track.find("hdlr");
        // The handler type follows 4 bytes of version and flags and 4 pre-defined bytes. A track
        // without hdlr is OTHER.
        String kind = handler == null ? "" : new String(handler.bytes(8, 4), StandardCharsets.ISO_8859_1);
        return kind.equals("vide") ? TrackType.VIDEO : kind.equals("soun") ? TrackType.AUDIO : TrackType.OTHER;
    }

    /** The track id. */
    public long getTrackId() {
        Mp4Box header = track.getTrackHeader();
        // Version 1 widens creation and modification times to 64 bits, moving track_ID from offset
        // 12 to 20.
        return header.version() == 1 ? header.u32(20) : header.u32(12);
    }

    /** The track box. */
    public Mp4Box getTrackBox() {
        return track;
    }

    /** The edit list; empty when the track has none. */
    public List<Edit> getEdits() {
        List<Edit> edits = new ArrayList<>();
        Mp4Box list = track.find("elst");
        if (list == null) {
            return edits;
        }
        // The parent is the moov box, whose mvhd timescale is the one edit durations use, for
        // example 3000 at timescale 1000 giving 3.0 seconds.
        Mp4Box movieHeader = track.parent.find("mvhd");
        double timescale = movieHeader.version() == 1 ? movieHeader.u32(20) : movieHeader.u32(12);
        boolean v1 = list.version() == 1;
        int count = (int) list.u32(4);
        // Entries follow 8 bytes of version, flags and count. In version 0 each is 12 bytes: a
        // 32-bit duration, a 32-bit media time and a rate. In version 1 each is 20 bytes with both
        // fields 64 bits. Media time is read signed, so -1 for a pause survives.
        for (int i = 0, at = 8; i < count; i++, at += v1 ? 20 : 12) {
            long duration = v1 ? list.data.getLong(list.payload + at) : list.u32(at);
            long mediaTime = v1 ? list.data.getLong(list.payload + at + 8) : list.data.getInt(list.payload + at + 4);
            edits.add(new Edit(duration / timescale, mediaTime));
        }
        return edits;
    }

    /** The media's timescale. */
    public long getTimescale() {
        return track.getMediaHeader().getTimescale();
    }

    /** The first sample entry (avc1, mp4a, ...). */
    public Mp4Box getSampleEntry() {
        return track.getMedia().getMediaInfo().getSampleTable().getSampleDescription().getSampleEntry();
    }

    /** The samples in decode order, from the sample tables. */
    public List<Sample> getSamples() {
        Mp4Box tables = track.getMedia().getMediaInfo().getSampleTable();
        Mp4Box stts = tables.find("stts");
        Mp4Box ctts = tables.find("ctts");
        Mp4Box stsc = tables.find("stsc");
        Mp4Box stsz = tables.find("stsz");
        Mp4Box stco = tables.find("stco");
        Mp4Box co64 = tables.find("co64");
        Mp4Box stss = tables.find("stss");
        // A non-zero fixed sample size means the per-sample size table is not used.
        int count = (int) stsz.u32(8);
        long fixedSize = stsz.u32(4);
        long[] dts = new long[count];
        long[] durations = new long[count];
        long time = 0;
        // Each stts entry is a run of samples with one delta: a run of 3 at 512 gives decode times
        // 0, 512 and 1024, each lasting 512. Runs beyond the sample count are ignored.
        for (int e = 0, n = 0; e < stts.u32(4) && n < count; e++) {
            long entries = stts.u32(8 + 8 * e);
            long delta = stts.u32(12 + 8 * e);
            for (long k = 0; k < entries && n < count; k++, n++) {
                dts[n] = time;
                durations[n] = delta;
                time += delta;
            }
        }
        long[] offsetsToPts = new long[count];
        if (ctts != null) {
            for (int e = 0, n = 0; e < ctts.u32(4) && n < count; e++) {
                long entries = ctts.u32(8 + 8 * e);
                // Offsets are read signed, so negative ones work too. Without ctts, pts equals
                // dts.
                int offset = ctts.data.getInt(ctts.payload + 12 + 8 * e);
                for (long k = 0; k < entries && n < count; k++, n++) {
                    offsetsToPts[n] = offset;
                }
            }
        }
        boolean[] sync = new boolean[count];
        if (stss == null) {
            // Without stss, every sample is a sync sample.
            java.util.Arrays.fill(sync, true);
        } else {
            for (int e = 0; e < stss.u32(4); e++) {
                int number = (int) stss.u32(8 + 4 * e);
                // stss numbers are 1-based, and numbers outside the sample count are ignored.
                if (number >= 1 && number <= count) {
                    sync[number - 1] = true;
                }
            }
        }
        int chunks = (int) (stco != null ? stco.u32(4) : co64.u32(4));
        List<Sample> samples = new ArrayList<>(count);
        int n = 0;
        int entriesOfStsc = (int) stsc.u32(4);
        for (int chunk = 1; chunk <= chunks && n < count; chunk++) {
            int perChunk = 0;
            // The last stsc entry whose first chunk is at most this chunk gives its sample count:
            // entries (1, 4) and (3, 2) mean chunks 1 and 2 hold 4 samples each and every chunk
            // from 3 on holds 2.
            for (int e = 0; e < entriesOfStsc && stsc.u32(8 + 12 * e) <= chunk; e++) {
                perChunk = (int) stsc.u32(12 + 12 * e);
            }
            // Chunks are numbered from 1, so chunk c's entry sits at 4 + 4c in stco and at 8c in
            // co64, past the 8-byte header. Samples inside a chunk follow one another, so offset
            // then advances by each sample's size.
            long offset = stco != null ? stco.u32(4 + 4 * chunk) : co64.data.getLong(co64.payload + 8 * chunk);
            for (int k = 0; k < perChunk && n < count; k++, n++) {
                // Per-sample sizes start at offset 12, one 32-bit entry per sample.
                int size = (int) (fixedSize != 0 ? fixedSize : stsz.u32(12 + 4 * n));
                samples.add(new Sample((int) offset, size, dts[n], dts[n] + offsetsToPts[n], durations[n], sync[n]));
                offset += size;
            }
        }
        return samples;
    }

    /** The bytes of a sample. */
    public byte[] read(Sample sample) {
        byte[] out = new byte[sample.size];
        // An absolute bulk get: it leaves the shared buffer's position unchanged.
        track.data.get(sample.offset, out);
        return out;
    }
}
