/*
 * Turns timestamped video and audio frames into MPEG-TS parts and segments held in memory, hands
 * each finished file to the inherited store under a name built from the base name, and keeps the
 * Playlist in step. Each frame is first mapped to a 90 kHz PTS by toPts; cut then decides from
 * that PTS whether to close the current part, or at an independent frame the whole segment, before
 * the frame is muxed into the open part. Frame writes, start and shutdown share the writer's lock,
 * and the Playlist has its own. The listener hears started once, after the preloader or the first
 * real segment, and writeFailed when writing a part or segment throws IOException.
 */
package com.norvanix.media.output.hls.ll.writer;

import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.concurrent.Scheduler;
import com.norvanix.media.audio.AudioFrame;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.output.hls.JavaHLSOutputWriter;
import com.norvanix.media.output.hls.TsMuxer;
import com.norvanix.media.output.hls.ll.playlist.Playlist;
import com.norvanix.media.rtp.video.RtpVideoFrame;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.slf4j.Logger;

/**
 * Writes a stream as LL-HLS: H.264 (and AAC) muxed into MPEG-TS parts of about half a second, which
 * make up segments of at least two seconds, each starting at a key frame, with the playlist of them.
 */
public class JavaLLHLSOutputWriter extends JavaHLSOutputWriter {
    /**
     * Seconds; a part closes at the first frame at least 45000 ticks after it opened.
     */
    public static final double PART_TARGET = 0.5;
    /**
     * Seconds, and also the playlist's minimum target duration. A segment closes only at an
     * independent frame at least 180000 ticks after it opened, so it can run longer.
     */
    public static final int SEGMENT_TARGET = 2;
    private static final long CLOCK = 90000;
    /** The first PTS, so that players see none below zero. */
    private static final long PTS_BASE = CLOCK;
    /**
     * Closed segments whose files are kept; every file of an older one is passed to delete.
     */
    private static final int KEEP_SEGMENTS = 12;

    private final Logger log;
    private final VideoConfig videoConfig;
    private final FFOutputWriterListener listener;
    private final Playlist playlist = new Playlist(PART_TARGET, SEGMENT_TARGET);
    private final TsMuxer muxer = new TsMuxer();
    private final Track videoTrack = new Track();
    private final Track audioTrack = new Track();
    /**
     * Volatile so that isStarted, which takes no lock, sees start and shutdown.
     */
    private volatile boolean started;
    private boolean announced;
    /**
     * Wall-clock time of the first frame of any track; a track that starts later is offset from
     * it.
     */
    private long startNanos = -1;
    /**
     * Starts at 1 because the preloader takes sequence 0.
     */
    private long sequence = 1;
    private int partIndex;
    /**
     * Stays -1 until the first independent frame, and frames before that are dropped.
     */
    private long segmentStart = -1;
    private long partStart;
    private boolean partIndependent;
    /**
     * Bytes of all parts of the open segment in order, so the segment file is their concatenation.
     */
    private ByteArrayOutputStream segment = new ByteArrayOutputStream();
    private ByteArrayOutputStream part;
    /**
     * Names of the open segment's part files and, once it closes, its own file; the whole list
     * moves into keptFiles as one group.
     */
    private List<String> segmentFiles = new ArrayList<>();
    private final Deque<List<String>> keptFiles = new ArrayDeque<>();

    /**
     * @param basePath       the stream's folder and the prefix of its file names
     * @param mediaSessionId the session of the stream written
     * @param profile        the rendition written; null for the stream as it comes
     */
    public JavaLLHLSOutputWriter(MediaClient client, String basePath, String mediaSessionId, IVideoStreamProfile profile,
                                 VideoConfig videoConfig, FFOutputWriterListener listener) {
        super(basePath);
        this.log = client.getWCSClient().getLogger("JavaLLHLSOutputWriter");
        this.videoConfig = videoConfig;
        this.listener = listener;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        if (Settings.HLS_PRELOADER_ENABLED.getValue()) {
            addPreloader();
        }
    }

    /** Opens the playlist with a blank preloader segment of the stream's shape while the stream starts. */
    private void addPreloader() {
        int width = videoConfig.getWidth();
        int height = videoConfig.getHeight();
        // Picks the preloader folder from the picture's shape: 640x480 gives 4x3 because 640*3 ==
        // 480*4, 1280x640 gives 2x1, and anything else, including an unknown height of 0, gives
        // 16x9.
        String shape = height > 0 && width * 3 == height * 4 ? "4x3" : height > 0 && width == height * 2 ? "2x1" : "16x9";
        File preloader = new File(Config.getFullPath(Settings.HLS_PRELOADER_DIR.getValue() + "/" + shape + "/index0.ts"));
        try {
            String uri = name + "0.ts";
            store(uri, Files.readAllBytes(preloader.toPath()));
            // The preloader is segment 0 and one second long; the discontinuity makes the first
            // real segment start with a break tag.
            playlist.addSegment(0, uri, 1.0);
            playlist.addDiscontinuity();
            announce();
        } catch (IOException e) {
            // Without the preloader file the playlist stays empty until the first real segment
            // closes, and that segment then announces.
            log.warn("No preloader {}", preloader);
        }
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    private long toPts(Track track, long timestamp, int rate) {
        if (startNanos < 0) {
            startNanos = System.nanoTime();
        }
        // A track's first frame fixes its reference timestamp and its offset, which is the wall
        // time since the first frame of any track in 90 kHz ticks; audio that starts 0.2 s after
        // video therefore starts 18000 ticks later.
        if (track.last < 0) {
            track.last = timestamp;
            track.offset = (System.nanoTime() - startNanos) * CLOCK / 1_000_000_000L;
        }
        // The difference is taken modulo 2^32 so a wrapped RTP timestamp still moves forward:
        // 0xFFFFFF00 to 0x100 is +512. A difference of 2^31 or more counts as going back, so a
        // step from 200 to 100 is -100.
        long delta = (timestamp - track.last) & 0xffffffffL;
        track.elapsed += delta >= 0x80000000L ? delta - 0x100000000L : delta;
        track.last = timestamp;
        // elapsed is scaled from the track's rate to 90 kHz: 48000 samples at 48 kHz become 90000
        // ticks, while video passes 90000 as its rate and is not scaled. PTS_BASE adds one second.
        return PTS_BASE + track.offset + track.elapsed * CLOCK / rate;
    }

    @Override
    public synchronized void writeVideo(RtpVideoFrame frame) {
        if (!started) {
            return;
        }
        long pts = toPts(videoTrack, frame.getTimestamp(), (int) CLOCK);
        // Cutting before muxing makes the key frame that closes a segment the first frame of the
        // new one.
        cut(pts, frame.isKeyFrame());
        // part is null until the first independent frame, so earlier frames are dropped.
        if (part != null) {
            muxer.writeVideo(part, frame.getData(), pts, frame.isKeyFrame());
        }
    }

    @Override
    public synchronized void writeAudio(AudioFrame frame) {
        if (!started) {
            return;
        }
        long pts = toPts(audioTrack, frame.getTimestamp(), frame.getSampleRate());
        // Until any video frame has arrived, audio drives the cuts and each audio frame counts as
        // independent; once video has been seen, only video frames cut.
        boolean audioOnly = videoTrack.last < 0;
        if (audioOnly) {
            cut(pts, true);
        }
        if (part != null) {
            muxer.writeAudio(part, TsMuxer.adts(frame.getData(), frame.getSampleRate(), frame.getChannels()), pts, audioOnly);
        }
    }

    /** Closes the part, or the segment at a key frame, that this frame's time ends; opens the next. */
    private void cut(long pts, boolean independent) {
        try {
            if (segmentStart < 0) {
                if (!independent) {
                    return;
                }
                segmentStart = pts;
                openPart(pts, true);
            } else if (independent && pts - segmentStart >= SEGMENT_TARGET * CLOCK) {
                // The part closes first so its bytes are in the segment buffer when closeSegment
                // stores it. openPart then runs after sequence has advanced and partIndex has been
                // reset, so the hint names part 0 of the next segment.
                closePart(pts);
                closeSegment(pts);
                openPart(pts, true);
                announce();
            } else if (pts - partStart >= PART_TARGET * CLOCK) {
                closePart(pts);
                openPart(pts, independent);
            }
        } catch (IOException e) {
            listener.writeFailed(new WriteException("Can not write " + name, e));
        }
    }

    private String partUri(long segmentNumber, int index) {
        // Segment 5, part 2 becomes the base name followed by 5.2.ts.
        return name + segmentNumber + "." + index + ".ts";
    }

    private void openPart(long pts, boolean independent) {
        part = new ByteArrayOutputStream();
        partStart = pts;
        partIndependent = independent;
        // Tables are written only for the tracks seen so far, so a part opened before any audio
        // arrives declares video alone.
        muxer.writeTables(part, videoTrack.last >= 0, audioTrack.last >= 0);
        // The hint is the name closePart will give this part, since partIndex does not advance
        // until then.
        playlist.setPreloadHint(partUri(sequence, partIndex));
    }

    private void closePart(long pts) throws IOException {
        byte[] bytes = part.toByteArray();
        String uri = partUri(sequence, partIndex++);
        store(uri, bytes);
        segmentFiles.add(uri);
        segment.writeBytes(bytes);
        // A part's duration runs up to the frame that closes it, and that frame belongs to the
        // next part.
        playlist.addPart(uri, (double) (pts - partStart) / CLOCK, partIndependent);
    }

    private void closeSegment(long pts) throws IOException {
        String uri = name + sequence + ".ts";
        store(uri, segment.toByteArray());
        // This must follow closePart's addPart, because addSegment takes the parts added so far.
        playlist.addSegment(sequence, uri, (double) (pts - segmentStart) / CLOCK);
        segmentFiles.add(uri);
        keptFiles.add(segmentFiles);
        segmentFiles = new ArrayList<>();
        // With 12 groups kept, the 13th close passes every file of the oldest segment to delete.
        while (keptFiles.size() > KEEP_SEGMENTS) {
            keptFiles.removeFirst().forEach(this::delete);
        }
        sequence++;
        partIndex = 0;
        segmentStart = pts;
        segment = new ByteArrayOutputStream();
    }

    private void announce() {
        if (!announced) {
            announced = true;
            // out of this writer's lock: the listener answers waiting players under its own
            Scheduler.schedule(listener::started, 0);
        }
    }

    @Override
    public synchronized void shutdown() {
        started = false;
        clear();
    }

    private static final class Track {
        private long last = -1;
        private long elapsed;
        private long offset;
    }
}
