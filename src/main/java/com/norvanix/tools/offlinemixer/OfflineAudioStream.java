package com.norvanix.tools.offlinemixer;

import com.norvanix.media.audio.SamplesRepacketizer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixing.stream.AudioChunk;
import com.norvanix.media.mixing.stream.IMixerMediaStream;
import com.norvanix.media.mixing.stream.MixerStream;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A participant's PCM chunks of an offline mix, taken one for each chunk of mixer time.
 */
public class OfflineAudioStream implements IMixerMediaStream<AudioChunk> {
    private final int duration;
    private final int sampleRate;
    private final String id;
    private final MixerStream stream;
    private final Object lock;
    private final Deque<AudioChunk> buffer = new ArrayDeque<>();
    private long lastPoll;

    /**
     * @param chunkSampleRate the sample rate of the chunks, which come at the output rate
     * @param sampleRate      the mixer's output rate
     */
    public OfflineAudioStream(MixerClock clock, int chunkSampleRate, int sampleRate, String id, MixerStream stream,
                              Object lock, MixerConfig config) {
        this.duration = SamplesRepacketizer.CHUNK_MS;
        this.sampleRate = sampleRate;
        this.id = id;
        this.stream = stream;
        this.lock = lock;
    }

    @Override
    public void add(AudioChunk chunk) {
        // The lock is shared with the caller, so adds and polls from different threads see one
        // queue.
        synchronized (lock) {
            buffer.add(chunk);
        }
    }

    /** The chunk that plays in {@code [from, to)}, dropping those that ended before it; null for none. */
    public AudioChunk poll(long from, long to) {
        synchronized (lock) {
            // Kept for buffered().
            lastPoll = to;
            // Chunks must arrive in time order; those ending at or before the window's start are
            // dropped.
            while (!buffer.isEmpty() && buffer.peek().timestamp + duration <= from) {
                buffer.poll();
            }
            // At most one chunk per window; a second one starting before to waits for the next
            // call.
            return !buffer.isEmpty() && buffer.peek().timestamp < to ? buffer.poll() : null;
        }
    }

    @Override
    public long buffered() {
        synchronized (lock) {
            // Milliseconds past the last window: last chunk at 100, duration 20, lastPoll 80 gives
            // 40; below zero when the newest ends earlier.
            return buffer.isEmpty() ? 0 : buffer.peekLast().timestamp + duration - lastPoll;
        }
    }
}
