package com.norvanix.sdk.client;

import com.norvanix.media.session.MediaSession;

/**
 * A media client that streams: what it sends, and the media session that carries it.
 */
public class StreamingMediaClient implements MediaClient {
    private final MediaClient client;
    private final boolean audio;
    /**
     * volatile, so a session set on one thread is seen by the others.
     */
    private volatile MediaSession mediaSession;

    public StreamingMediaClient(MediaClient client, boolean audio, boolean video) {
        this.client = client;
        this.audio = audio;
    }

    @Override
    public WCSClient getWCSClient() {
        // Delegates to the wrapped client, so both share one connection.
        return client.getWCSClient();
    }

    public boolean hasAudio() {
        return audio;
    }

    public void setMediaSession(MediaSession mediaSession) {
        this.mediaSession = mediaSession;
    }
}
