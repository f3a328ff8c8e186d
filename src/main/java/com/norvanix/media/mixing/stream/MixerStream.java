/*
 * Holds one participant's media streams, its label, its last name and an audio level that video
 * chunks are stamped with. Subclasses implement addVideo and addAudio and are left to fill
 * videoStream, nullVideoStream and audioStream; the constructor sets none of them, so the getters
 * return null until a subclass does. All of its media streams share the one lock object.
 */
package com.norvanix.media.mixing.stream;

import com.norvanix.media.mixer.MixerClock;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

/**
 * One participant of a mix: its audio and video as the mixer takes them, and the name shown for it.
 */
public abstract class MixerStream implements IMixerStream {
    protected final Object lock = new Object();
    protected volatile boolean running = true;
    protected final MixerClock clock;
    protected final String id;
    protected final String label;
    protected final MixerConfig config;
    protected String lastName;
    protected int audioLevel;
    protected BaseVideoStream videoStream;
    protected NullVideoStream nullVideoStream;
    protected IMixerMediaStream<AudioChunk> audioStream;

    protected MixerStream(MixerClock clock, long startOffset, String sessionId, String portId, boolean hasAudio,
                          boolean audioOnly, MixerConfig config) {
        this.clock = clock;
        this.id = sessionId;
        this.label = portId;
        this.config = config;
    }

    public abstract void addVideo(YUVFrame frame, String lastName);

    public abstract void addAudio(byte[] data, long timestamp, String lastName);

    @Override
    public IMixerMediaStream<AudioChunk> getAudioStream() {
        return audioStream;
    }

    /** The stream's video, or the placeholder shown for its audio. */
    @Override
    public BaseVideoStream getVideoStream() {
        // The placeholder is used only when no real video stream exists; if neither is set, the
        // result is null.
        return videoStream != null ? videoStream : nullVideoStream;
    }

    public int getAudioLevel() {
        return audioLevel;
    }

    /**
     * Only the video stream is stopped here. running is volatile, so readers outside the lock see
     * the change.
     */
    public void stop() {
        synchronized (lock) {
            running = false;
            if (videoStream != null) {
                videoStream.stop();
            }
        }
    }
}
