package com.norvanix.media.mp4.reader;

import com.norvanix.media.mp4.Edit;
import com.norvanix.media.mp4.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a track's samples on its presentation timeline: its edit list (or all its media from the
 * start when it has none) tells which media plays when, and where the pauses are.
 */
abstract class TrackReader {
    protected final Track track;
    protected final int channel;
    protected final int payloadType;
    protected final long timescale;
    private final List<Track.Sample> samples;
    /**
     * Each entry is {start ms on the timeline, duration ms, media time in ticks}. A negative media
     * time marks a pause.
     */
    private final List<long[]> edits = new ArrayList<>();
    private int edit;
    private int sample;
    private long timelineEnd;

    /**
     * @param channel     the number of the track in its stream
     * @param payloadType the RTP payload type its samples get
     */
    TrackReader(Track track, int channel, int payloadType) {
        this.track = track;
        this.channel = channel;
        this.payloadType = payloadType;
        this.timescale = track.getTimescale();
        this.samples = track.getSamples();
        long start = 0;
        for (Edit e : track.getEdits()) {
            // Edit durations are in seconds, rounded to ms. Each start is the sum of the durations
            // before it, so edits follow one another with no gap.
            long durationMs = Math.round(e.getDuration() * 1000);
            edits.add(new long[] {start, durationMs, e.getMediaTime()});
            start += durationMs;
        }
        // Without an edit list, one edit plays all media from tick 0 to the end of the last
        // sample. For example, dts 89100 plus duration 900 at timescale 90000 gives 1000 ms.
        if (edits.isEmpty()) {
            Track.Sample last = samples.isEmpty() ? null : samples.get(samples.size() - 1);
            long durationMs = last == null ? 0 : (last.dts + last.duration) * 1000 / timescale;
            edits.add(new long[] {0, durationMs, 0});
            start = durationMs;
        }
        timelineEnd = start;
        enter();
    }

    /** Positions at the first sample of the current edit. */
    private void enter() {
        // Pauses have no samples, so only media edits move the index: to the first sample
        // presented at or after the edit's media time.
        if (edit < edits.size() && edits.get(edit)[2] >= 0) {
            long mediaTime = edits.get(edit)[2];
            sample = 0;
            while (sample < samples.size() && samples.get(sample).pts < mediaTime) {
                sample++;
            }
        }
    }

    /** Moves past media edits whose samples are all read. */
    private void normalize() {
        while (edit < edits.size() && edits.get(edit)[2] >= 0) {
            long[] e = edits.get(edit);
            // The edit's end in media ticks. For example, media time 0 with 2000 ms at timescale
            // 90000 ends at tick 180000; samples at or past it belong to no edit.
            long endTicks = e[2] + e[1] * timescale / 1000;
            if (sample < samples.size() && samples.get(sample).dts < endTicks) {
                return;
            }
            edit++;
            enter();
        }
    }

    /** The time in milliseconds of what comes next: a sample, a pause, or the end of the track. */
    public long getNextTime() {
        normalize();
        if (edit >= edits.size()) {
            return timelineEnd;
        }
        long[] e = edits.get(edit);
        // The sample's pts, counted from the edit's media time, in ms, added to the edit's start.
        return e[2] < 0 ? e[0] : e[0] + (samples.get(sample).pts - e[2]) * 1000 / timescale;
    }

    /** At a pause, steps over it and says so: the stream then leaves the mix until its media goes on. */
    public boolean skipPause() {
        normalize();
        if (edit < edits.size() && edits.get(edit)[2] < 0) {
            edit++;
            enter();
            return true;
        }
        return false;
    }

    /** The next sample of the current media edit, with its time in milliseconds on the timeline. */
    protected Track.Sample nextSample(long[] timeMs) throws EndOfTrackException {
        // Normalizing first keeps a finished media edit from handing back a sample past its end.
        normalize();
        if (edit >= edits.size()) {
            throw new EndOfTrackException("End of track " + track.getTrackId());
        }
        long[] e = edits.get(edit);
        if (e[2] < 0) {
            // A pause has no sample. Callers get null until skipPause steps over it.
            return null;
        }
        Track.Sample next = samples.get(sample++);
        timeMs[0] = e[0] + (next.pts - e[2]) * 1000 / timescale;
        return next;
    }
}
