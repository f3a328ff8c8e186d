/*
 * Keeps a sliding list of closed segments, each with the parts it was built from, plus the parts
 * of the segment still being written, and renders them as LL-HLS playlist text on each request. A
 * writer calls addPart for each finished part and addSegment when a segment closes, which hands
 * the pending parts to that segment; setPreloadHint and addDiscontinuity set state that the next
 * render or segment picks up. Every method holds the object's lock, so a render never sees a
 * segment half added. Both getters return null until the first addSegment.
 */
package com.norvanix.media.output.hls.ll.playlist;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * The LL-HLS media playlist of one stream (RFC 8216bis): its last segments, the parts of the newest of
 * them and of the segment being written, and a hint of the next part. The delta playlist
 * ({@code _HLS_skip}) leaves out the segments older than CAN-SKIP-UNTIL.
 */
public class Playlist {
    /**
     * At most this many closed segments are kept; addSegment drops the oldest beyond it, and the
     * first one kept gives the media sequence number.
     */
    private static final int WINDOW = 10;
    /** Parts are listed for the segments this many target durations from the end. */
    private static final int PART_HOLD_SEGMENTS = 3;

    /**
     * Written as PART-TARGET, and three times it as PART-HOLD-BACK; for 0.5 those are 0.500 and
     * 1.500.
     */
    private final double partTarget;
    /**
     * Floor of TARGETDURATION; a longer segment raises it.
     */
    private final int minTargetDuration;
    private final Deque<Segment> segments = new ArrayDeque<>();
    /**
     * Parts of the segment not yet closed. addSegment passes this very list to the new Segment and
     * starts a new one, so the closed segment keeps its parts and later parts do not join it.
     */
    private List<Part> parts = new ArrayList<>();
    private String preloadHint;
    /**
     * Set by addDiscontinuity and consumed by the next addSegment, which stores it on that segment
     * and clears it.
     */
    private boolean discontinuity;

    public Playlist(double partTarget, int minTargetDuration) {
        this.partTarget = partTarget;
        this.minTargetDuration = minTargetDuration;
    }

    public synchronized void addPart(String uri, double duration, boolean independent) {
        parts.add(new Part(uri, duration, independent));
    }

    /** Closes the segment of the parts added since the last one. */
    public synchronized void addSegment(long sequence, String uri, double duration) {
        segments.add(new Segment(sequence, uri, duration, parts, discontinuity));
        parts = new ArrayList<>();
        discontinuity = false;
        // Trimming after the add keeps the newest WINDOW segments: with 10 kept, the 11th add
        // removes the first.
        while (segments.size() > WINDOW) {
            segments.removeFirst();
        }
    }

    /** The next segment follows a break in the media. */
    public synchronized void addDiscontinuity() {
        discontinuity = true;
    }

    public synchronized void setPreloadHint(String uri) {
        this.preloadHint = uri;
    }

    /** The playlist, or null before its first segment. */
    public synchronized String getPlaylist() {
        return segments.isEmpty() ? null : render(false);
    }

    /** The delta playlist, or null before the first segment. */
    public synchronized String getDeltaPlaylist() {
        return segments.isEmpty() ? null : render(true);
    }

    private String render(boolean delta) {
        // TARGETDURATION is the whole-second ceiling of the longest kept segment, never below the
        // minimum: with a minimum of 2 and a 2.1 s segment it is 3.
        int targetDuration = minTargetDuration;
        for (Segment segment : segments) {
            targetDuration = Math.max(targetDuration, (int) Math.ceil(segment.duration));
        }
        // CAN-SKIP-UNTIL is six target durations, so 12 s for a target of 2.
        double skipUntil = 6.0 * targetDuration;
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:9\n")
                .append("#EXT-X-TARGETDURATION:").append(targetDuration).append('\n')
                .append("#EXT-X-PART-INF:PART-TARGET=").append(format(partTarget)).append('\n')
                .append("#EXT-X-SERVER-CONTROL:CAN-SKIP-UNTIL=").append(format(skipUntil))
                .append(",PART-HOLD-BACK=").append(format(3 * partTarget)).append('\n')
                .append("#EXT-X-MEDIA-SEQUENCE:").append(segments.getFirst().sequence).append('\n');
        List<Segment> listed = new ArrayList<>(segments);
        double fromEnd = 0;
        int skipped = 0;
        // Walking back from the newest segment, fromEnd holds the length of the segments after i
        // before i's own is added; the first i where that exceeds skipUntil is skipped along with
        // all older ones. With ten 2 s segments and skipUntil 12, fromEnd is 14 at i = 2, so three
        // are skipped and seven listed; the skipped == 0 check stops older indices from
        // overwriting that.
        for (int i = listed.size() - 1; i >= 0; i--) {
            if (delta && fromEnd > skipUntil && skipped == 0) {
                skipped = i + 1;
            }
            fromEnd += listed.get(i).duration;
        }
        // Nothing is skipped in a full playlist, or when the kept segments are too short in total
        // to pass skipUntil.
        if (skipped > 0) {
            out.append("#EXT-X-SKIP:SKIPPED-SEGMENTS=").append(skipped).append('\n');
        }
        for (int i = skipped; i < listed.size(); i++) {
            Segment segment = listed.get(i);
            if (segment.discontinuity) {
                out.append("#EXT-X-DISCONTINUITY\n");
            }
            // Parts are listed only for the last PART_HOLD_SEGMENTS segments by position: with 10
            // kept, indices 7, 8 and 9.
            if (i >= listed.size() - PART_HOLD_SEGMENTS) {
                segment.parts.forEach(part -> part.render(out));
            }
            out.append("#EXTINF:").append(format(segment.duration)).append(",\n").append(segment.uri).append('\n');
        }
        // Parts of the open segment follow the last closed one, and the hint, when set, comes
        // last.
        parts.forEach(part -> part.render(out));
        if (preloadHint != null) {
            out.append("#EXT-X-PRELOAD-HINT:TYPE=PART,URI=\"").append(preloadHint).append("\"\n");
        }
        return out.toString();
    }

    private static String format(double seconds) {
        // Locale.ROOT keeps a dot as the decimal mark whatever the default locale; three places,
        // so 2 becomes 2.000.
        return String.format(Locale.ROOT, "%.3f", seconds);
    }

    private static final class Part {
        private final String uri;
        private final double duration;
        private final boolean independent;

        private Part(String uri, double duration, boolean independent) {
            this.uri = uri;
            this.duration = duration;
            this.independent = independent;
        }

        private void render(StringBuilder out) {
            // INDEPENDENT=YES appears only for a part flagged independent; otherwise the attribute
            // is left out.
            out.append("#EXT-X-PART:DURATION=").append(format(duration)).append(",URI=\"").append(uri).append('"')
                    .append(independent ? ",INDEPENDENT=YES" : "").append('\n');
        }
    }

    private static final class Segment {
        private final long sequence;
        private final String uri;
        private final double duration;
        private final List<Part> parts;
        private final boolean discontinuity;

        private Segment(long sequence, String uri, double duration, List<Part> parts, boolean discontinuity) {
            this.sequence = sequence;
            this.uri = uri;
            this.duration = duration;
            this.parts = parts;
            this.discontinuity = discontinuity;
        }
    }
}
