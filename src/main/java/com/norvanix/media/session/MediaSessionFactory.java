package com.norvanix.media.session;

import com.norvanix.media.codec.CodecRegistry;
import com.norvanix.sdk.client.StreamingMediaClient;

import org.ice4j.ice.Agent;

public final class MediaSessionFactory {
    private MediaSessionFactory() {
    }

    /**
     * @param type          the client type ("WebRTC", "Flash", "RTSP", ...)
     * @param record        whether the session's media is recorded
     * @param audioOnly     whether video is refused in the answer
     * @param remoteAddress the client's address, for streams whose SDP gives none, or null
     * @param iceAgent      the ICE agent whose credentials the answer carries, or null
     */
    public static MediaSession create(String name, StreamingMediaClient client, String type, boolean record,
                                      boolean audioOnly, String remoteAddress, CodecRegistry codecRegistry,
                                      Agent iceAgent) {
        // Every argument reaches the session as given: the factory adds no checks or defaults, so
        // a null remoteAddress or iceAgent arrives unchanged.
        return new MediaSession(name, client, type, record, audioOnly, remoteAddress, codecRegistry, iceAgent);
    }
}
