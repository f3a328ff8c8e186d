/*
 * Registry that builds offline streams only for sessions announced beforehand as pending, and
 * hands back the shared NULL_STREAM for any other id. A lookup checks the streams map first. On a
 * miss it consumes the pending entry and stores a new OfflineAVStream under the session id.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.mixing.stream.MixerStream;
import com.norvanix.media.mixing.StreamRegistry;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

public class OfflineAVStreams extends StreamRegistry {

    public OfflineAVStreams(MixerClock clock, MixerConfig config) {
        super(clock, config);
    }

    @Override
    public MixerStream getOrCreateStream(String id, long mixerUID) {
        MixerStream stream = streams.get(id);
        if (stream == null) {
            // The mixer UID is ignored and 0 is passed. NULL_STREAM is not stored, so a later
            // lookup for the same id tries creation again.
            stream = createStream(id, 0);
        }
        return stream;
    }

    @Override
    protected MixerStream createStream(String id, long uid) {
        MixerStream stream;
        PendingSession pendingSession;
        synchronized (lock) {
            // Removing the entry under the lock lets each pending session produce a stream at most
            // once.
            pendingSession = pendingMediaSessions.remove(id);
        }
        if (pendingSession != null) {
            boolean hasAudio = pendingSession.hasAudio;
            boolean audioOnly = pendingSession.audioOnly;
            // This becomes hasNullVideo, so with the setting on, sessions that are not audio-only
            // get a NullVideoStream on their first audio.
            boolean showForFrame = config.isMixerShowSeparateAudioFrame() && !audioOnly;
            stream = allocateNewStream(id, pendingSession.label, hasAudio, audioOnly, showForFrame);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Returning NULL_STREAM for " + id);
            }
            stream = NULL_STREAM;
        }
        return stream;
    }

    private MixerStream allocateNewStream(String sessionId, String portId, boolean hasAudio, boolean audioOnly, boolean display) {
        MixerStream stream;

        stream = new OfflineAVStream(clock, sessionId, portId, hasAudio, audioOnly, display, config);
        streams.put(sessionId, stream);
        if (log.isDebugEnabled()) {
            log.debug("Create stream " + sessionId);
        }
        return stream;
    }
}
