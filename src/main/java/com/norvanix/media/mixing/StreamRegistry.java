package com.norvanix.media.mixing;

import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixing.stream.IMixerMediaStream;
import com.norvanix.media.mixing.stream.MixerStream;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A mixer's input streams, in the order they joined. A stream is announced as pending and made when
 * its first media comes.
 */
public class StreamRegistry {
    /** The stream of media nobody announced: it drops what it is given. */
    public static final MixerStream NULL_STREAM = new MixerStream(null, 0, "null", "null", false, false, null) {
        // Drops the frame, so media of an unannounced stream never reaches the mix.
        @Override
        public void addVideo(YUVFrame frame, String lastName) {
        }

        @Override
        public void addAudio(byte[] data, long timestamp, String lastName) {
        }
    };

    protected final Logger log = LoggerFactory.getLogger(getClass().getSimpleName());
    protected final MixerClock clock;
    protected final MixerConfig config;
    /**
     * Guards pendingMediaSessions, which is a plain HashMap; streams uses its own monitor.
     */
    protected final Object lock = new Object();
    /**
     * Keeps the join order; iterate it only while synchronized on it, as values() does.
     */
    protected final Map<String, MixerStream> streams = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    protected final Map<String, PendingSession> pendingMediaSessions = new HashMap<>();
    /** Streams taken out of the mix that still hold media the mixer has not taken. */
    protected final List<MixerStream> leaving = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The streams in the mix and those leaving it, in the order they joined. */
    private final List<MixerStream> joined = new ArrayList<>();

    /** A stream announced and not yet made. */
    protected static class PendingSession {
        public final String label;
        public final boolean hasAudio;
        public final boolean audioOnly;

        PendingSession(String label, boolean hasAudio, boolean audioOnly) {
            this.label = label;
            this.hasAudio = hasAudio;
            this.audioOnly = audioOnly;
        }
    }

    public StreamRegistry(MixerClock clock, MixerConfig config) {
        this.clock = clock;
        this.config = config;
    }

    /** Announces a stream; a stream without video is audio only. */
    public void add(String id, String label, boolean hasAudio, boolean hasVideo) {
        // Announcing an id again replaces its pending entry.
        synchronized (lock) {
            pendingMediaSessions.put(id, new PendingSession(label, hasAudio, !hasVideo));
        }
    }

    public void remove(String id) {
        synchronized (lock) {
            pendingMediaSessions.remove(id);
        }
        // A stream that was already made leaves gradually; a pending one is simply forgotten.
        MixerStream stream = streams.remove(id);
        if (stream != null) {
            // it takes no more media, and leaves once the mixer has taken what it holds
            leaving.add(stream);
        }
    }

    /** Whether streams taken out of the mix still hold media. */
    public boolean isDraining() {
        // Stays true until mixed() stops every leaving stream, and that happens only when the
        // streams are asked for.
        return !leaving.isEmpty();
    }

    /**
     * The streams in the mix and those still leaving it, each in the place it joined at; a leaving
     * stream that holds nothing more is stopped and gives up its place.
     */
    private List<MixerStream> mixed() {
        // joined is a plain list, so every read and change happens under its monitor.
        synchronized (joined) {
            // leaving copies on write, so removing from it inside this loop is allowed; the loop
            // walks a snapshot.
            for (MixerStream stream : leaving) {
                // A stream with neither audio nor video, like NULL_STREAM, counts as drained at
                // once.
                if (isEmpty(stream.getAudioStream()) && isEmpty(stream.getVideoStream())) {
                    leaving.remove(stream);
                    joined.remove(stream);
                    stream.stop();
                }
            }
            // Pruning first keeps a stopped stream from being added back below.
            List<MixerStream> current = new ArrayList<>(values());
            current.addAll(leaving);
            for (MixerStream stream : current) {
                // New streams go to the end and old ones keep their place, so the order the mixer
                // sees never shuffles.
                if (!joined.contains(stream)) {
                    joined.add(stream);
                }
            }
            // Returns a copy, so callers can iterate without holding the monitor.
            return new ArrayList<>(joined);
        }
    }

    private static boolean isEmpty(IMixerMediaStream<?> media) {
        // Null media holds nothing, and neither does media buffered up to or behind the last poll.
        return media == null || media.buffered() <= 0;
    }

    public MixerStream getOrCreateStream(String id, long mixerUID) {
        MixerStream stream = streams.get(id);
        // NULL_STREAM is never stored, so each call for an unmade id goes to createStream again.
        return stream != null ? stream : createStream(id, mixerUID);
    }

    /**
     * Here every id gets NULL_STREAM, and nothing is put into streams.
     */
    protected MixerStream createStream(String id, long uid) {
        return NULL_STREAM;
    }

    public Collection<MixerStream> values() {
        synchronized (streams) {
            return new ArrayList<>(streams.values());
        }
    }

    public List<IMixerMediaStream> getAudioStreams() {
        List<IMixerMediaStream> result = new ArrayList<>();
        // Each call may stop drained leaving streams, so it changes state.
        for (MixerStream stream : mixed()) {
            if (stream.getAudioStream() != null) {
                result.add(stream.getAudioStream());
            }
        }
        return result;
    }

    public List<IMixerMediaStream> getVideoStreams() {
        List<IMixerMediaStream> result = new ArrayList<>();
        for (MixerStream stream : mixed()) {
            if (stream.getVideoStream() != null) {
                result.add(stream.getVideoStream());
            }
        }
        return result;
    }
}
