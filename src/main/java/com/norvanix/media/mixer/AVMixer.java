package com.norvanix.media.mixer;

import com.norvanix.media.audio.AudioFrame;
import com.norvanix.media.mixing.StreamRegistry;
import com.norvanix.media.mixing.stream.MixerStream;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An audio and video mixer: its input streams, and the mixers of each kind of media, which a
 * subclass makes.
 */
public abstract class AVMixer {
    protected final Logger log = LoggerFactory.getLogger(getClass().getSimpleName());
    protected final MixerClock clock = new MixerClock();
    protected final MixerConfig config;
    protected final IdleListener idleListener;
    protected StreamRegistry streams;
    protected MediaMixer audioMixer;
    protected MediaMixer videoMixer;
    protected boolean audioEnabled;
    protected boolean videoEnabled;
    private long lastActive = System.currentTimeMillis();
    /** Set by close(); the idle listener may close the mixer from within a mix. */
    private volatile boolean closed;

    protected AVMixer(MediaClient client, IdleListener idleListener, MixerConfig config) {
        this.config = config;
        this.idleListener = idleListener;
        this.audioEnabled = config.isHasAudio();
        this.videoEnabled = config.isHasVideo();
        // Runs from the constructor, before any subclass field initialisers. It must set streams,
        // audioMixer and videoMixer, which the other methods use.
        createMixers(client);
    }

    public abstract void createMixers(MediaClient client);

    public void onVideo(String id, DecoderResult frame, String lastName) {
        streams.getOrCreateStream(id, 0).addVideo((YUVFrame) frame, lastName);
    }

    public void onAudio(String id, AudioFrame frame, String lastName) {
        // Only the frame's data and timestamp reach the stream.
        streams.getOrCreateStream(id, 0).addAudio(frame.getData(), frame.getTimestamp(), lastName);
    }

    /** Tells the idle listener how long the mixer has had no stream. */
    protected void checkActivity() {
        long now = System.currentTimeMillis();
        // Any stream, draining or not, keeps the mixer active.
        if (!streams.values().isEmpty()) {
            lastActive = now;
        } else if (idleListener != null) {
            // Called on every check while no stream is held, with a growing time. A mixer that
            // never had a stream counts from its construction.
            idleListener.onIdle(this, now - lastActive);
        }
    }

    /** Whether streams taken out of the mix still hold media to mix. */
    public boolean isDraining() {
        return streams.isDraining();
    }

    public boolean isReadyForMix() {
        return true;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        // Set before the mixers close, so a mix that sees it mid-close can stop.
        closed = true;
        audioMixer.close();
        videoMixer.close();
        streams.values().forEach(MixerStream::stop);
    }
}
