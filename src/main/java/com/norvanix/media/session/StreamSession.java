/*
 * Wraps an incoming stream in a media session. The constructor builds the session around a
 * connectionless client and a streaming-mode codec registry for the client type. It then fills a
 * Stream record with the name, a fresh random session id and the client type. Each video or audio
 * frame handed to the session is passed in turn to every registered listener. stop ends the
 * session, drops the listeners and removes the session from the shared registry.
 */
package com.norvanix.media.session;

import com.norvanix.media.MediaTypes;
import com.norvanix.media.audio.AudioFrame;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.CodecRegistry;
import com.norvanix.media.rtp.video.RtpVideoFrame;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The session of a stream the server takes in from another server: its media frames go to the
 * listeners that play it.
 */
public class StreamSession extends MediaSession {
    private final Stream stream = new Stream();
    /**
     * Iteration over a copy-on-write list walks a snapshot, so a listener added or removed while a
     * frame is being delivered does not disturb the delivery in progress.
     */
    private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

    public StreamSession(String streamName, String clientType) {
        super(streamName, new StreamingMediaClient(new MockMediaClient(streamName), true, true), clientType, false,
                false, null, CodecRegistry.create(null, MediaTypes.of(clientType), CodecMode.STREAMING), null);
        stream.setName(streamName);
        // A new UUID on each construction gives two sessions of the same stream name distinct ids.
        stream.setMediaSessionId(UUID.randomUUID().toString());
        stream.setMediaProvider(clientType);
    }

    public Stream getStream() {
        return stream;
    }

    /** The listener gets each {@link RtpVideoFrame} and {@link AudioFrame} of the stream. */
    public void addListener(Consumer<Object> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<Object> listener) {
        listeners.remove(listener);
    }

    public void onVideoFrame(RtpVideoFrame frame) {
        listeners.forEach(l -> l.accept(frame));
    }

    public void onAudioFrame(AudioFrame frame) {
        listeners.forEach(l -> l.accept(frame));
    }

    @Override
    public void stop() {
        super.stop();
        // Listeners are cleared after the base session stops, so no later frame call reaches them.
        listeners.clear();
        // The registry removes by name and session together, so if a newer session has since been
        // registered under the same name, it stays in place.
        MediaSessionRegistry.getInstance().unregister(this);
    }
}
