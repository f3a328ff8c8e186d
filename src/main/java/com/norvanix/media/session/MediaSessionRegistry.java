package com.norvanix.media.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The media sessions of the server's streams, by stream name.
 */
public final class MediaSessionRegistry {
    private static final MediaSessionRegistry INSTANCE = new MediaSessionRegistry();

    private final Map<String, MediaSession> sessions = new ConcurrentHashMap<>();

    private MediaSessionRegistry() {
    }

    public static MediaSessionRegistry getInstance() {
        return INSTANCE;
    }

    public void register(MediaSession session) {
        // One session per stream name. Registering a second session under the same name replaces
        // the first.
        sessions.put(session.getName(), session);
    }

    public void unregister(MediaSession session) {
        // Removes the entry only while it still maps to this very session, so stopping an older
        // session never drops a newer one of the same name.
        sessions.remove(session.getName(), session);
    }

    /** The session of the stream, or null. */
    public MediaSession findByStreamName(String streamName) {
        return sessions.get(streamName);
    }
}
