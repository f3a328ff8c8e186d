/*
 * Lets the HLS provider client check for, play and read from streams held in MediaSessionRegistry,
 * looking each session up by stream name on every call rather than keeping it. A play reports its
 * result as a scheduled status event, and setHLSOutputWriter hangs a per-client listener on the
 * session that routes frames to the writer. Both maps are keyed by client id, and disconnect takes
 * out what connection and setHLSOutputWriter put in, so a client must call disconnect when it is
 * done.
 */
package com.norvanix.server.client.handler.wcs4;

import com.norvanix.concurrent.Scheduler;
import com.norvanix.media.audio.AudioFrame;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.rtp.video.RtpVideoFrame;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.media.session.StreamSession;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.hls.HlsStreamProvider2;
import com.norvanix.util.StreamConverter;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves a server-side client (the LL-HLS provider) the streams the server has: whether a stream is
 * there, playing it with status events, and feeding its media into the client's writer.
 */
public class WCS4Handler {
    private static final Logger log = LoggerFactory.getLogger("WCS4Handler");

    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    /**
     * Holds at most one frame listener per client id, so that disconnect or a later
     * setHLSOutputWriter can remove that same listener object from the session.
     */
    private final Map<String, Consumer<Object>> feeds = new ConcurrentHashMap<>();

    /**
     * Returns null when nothing is registered under the stream's name or the entry is not a
     * StreamSession, and every caller treats null as the stream being absent.
     */
    private static StreamSession session(Stream stream) {
        Object session = MediaSessionRegistry.getInstance().findByStreamName(stream.getName());
        return session instanceof StreamSession ? (StreamSession) session : null;
    }

    public void connection(HlsStreamProvider2 client, Connection connection) {
        connections.put(client.getClientId(), connection);
    }

    public boolean availableStream(HlsStreamProvider2 client, Stream stream) {
        return session(stream) != null;
    }

    /** Plays the stream to the client, which hears PLAYING (or FAILED) as a notifyStreamStatusEvent. */
    public void playStream(HlsStreamProvider2 client, Stream stream) {
        StreamSession session = session(stream);
        Stream status = stream.clone();
        // With no session the event is still sent, as FAILED and without width or height.
        status.setStatus(session == null ? StreamStatus.FAILED : StreamStatus.PLAYING);
        if (session != null) {
            status.setWidth(session.getStream().getWidth());
            status.setHeight(session.getStream().getHeight());
        }
        // The call goes through Scheduler with a delay of 0 instead of being made inline.
        Scheduler.schedule(() -> client.call("notifyStreamStatusEvent", StreamConverter.toTransferObject(status)), 0);
    }

    /** Feeds the stream's frames into the writer until the client disconnects. */
    public boolean setHLSOutputWriter(HlsStreamProvider2 client, Stream stream, IFFHLSOutputWriter writer) {
        StreamSession session = session(stream);
        if (session == null) {
            return false;
        }
        // A frame that is neither an RtpVideoFrame nor an AudioFrame is dropped.
        Consumer<Object> feed = frame -> {
            if (frame instanceof RtpVideoFrame) {
                writer.writeVideo((RtpVideoFrame) frame);
            } else if (frame instanceof AudioFrame) {
                writer.writeAudio((AudioFrame) frame);
            }
        };
        // The map entry is replaced first and the old listener is then taken off the session, so a
        // repeat call for the same stream leaves one feed on it, not two.
        Consumer<Object> old = feeds.put(client.getClientId(), feed);
        if (old != null) {
            session.removeListener(old);
        }
        session.addListener(feed);
        return true;
    }

    public Future<?> disconnect(HlsStreamProvider2 client, String reason) {
        log.info("Disconnect {}: {}", client.getClientId(), reason);
        connections.remove(client.getClientId());
        Consumer<Object> feed = feeds.remove(client.getClientId());
        // The session is found from the client's getStream2(), so the feed is removed only while
        // that name still has a registered session; the returned future is already complete.
        StreamSession session = session(client.getStream2());
        if (feed != null && session != null) {
            session.removeListener(feed);
        }
        return CompletableFuture.completedFuture(null);
    }
}
