/*
 * Buffers a stream's decoded pictures in arrival order and hands the mixer those whose sync time,
 * shifted by the start offset, has been reached. add takes a frame reference for each chunk and
 * poll moves chunks out without changing counts, so those references pass with them to the result.
 * addLastReturnedChunk takes a fresh reference to repeat a picture, and stop releases every
 * reference still held. add, buffered and stop synchronise on the lock the owner passes in.
 */
package com.norvanix.media.mixing.stream;

import com.norvanix.media.mixer.MixerClock;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A participant's pictures, buffered in time order until the mixer's time reaches them. Each chunk
 * given to the mixer carries a reference the mixer drops when it has drawn it.
 */
public abstract class BaseVideoStream implements IMixerMediaStream<VideoChunk> {
    protected final Logger log = LoggerFactory.getLogger(getClass().getSimpleName());
    protected final MixerClock clock;
    protected final long startOffset;
    protected final String id;
    protected final MixerStream stream;
    protected final Object lock;
    protected final MixerConfig config;
    protected final Deque<VideoChunk> buffer = new ArrayDeque<>();
    protected boolean running = true;
    protected VideoChunk lastReturnedChunk;
    private long lastPoll;

    protected BaseVideoStream(MixerClock clock, long startOffset, String id, MixerStream stream, Object lock,
                              MixerConfig config) {
        this.clock = clock;
        this.startOffset = startOffset;
        this.id = id;
        this.stream = stream;
        this.lock = lock;
        this.config = config;
    }

    /** The chunks for the mixer at this time, in milliseconds. */
    public abstract ArrayList<VideoChunk> poll(long timestamp);

    @Override
    public void add(VideoChunk chunk) {
        synchronized (lock) {
            chunk.frame.incrementRef();
            buffer.add(chunk);
        }
    }

    /** Moves the chunks due at this time into the result; whether there were any. */
    protected boolean poll(ArrayList<VideoChunk> result, long timestamp) {
        lastPoll = timestamp;
        boolean any = false;
        // A chunk is due once its sync time is at most the mixer time plus startOffset: with
        // offset 500 at mixer time 1000, frames up to 1500 are taken. The loop stops at the first
        // chunk not yet due, so it relies on chunks being added in time order.
        while (!buffer.isEmpty() && buffer.peek().frame.getSyncTime() <= timestamp + startOffset) {
            result.add(buffer.poll());
            any = true;
        }
        return any;
    }

    protected void addLastReturnedChunk(ArrayList<VideoChunk> result) {
        if (lastReturnedChunk != null) {
            // The same chunk goes out again, and the mixer drops one reference per chunk it draws,
            // so a new one is taken here.
            lastReturnedChunk.frame.incrementRef();
            result.add(lastReturnedChunk);
        }
    }

    protected void markOutputWithAudioLevel(ArrayList<VideoChunk> result) {
        result.forEach(chunk -> chunk.setAudioLevel(stream.getAudioLevel()));
    }

    protected void outputDebugInfo(ArrayList<VideoChunk> result) {
        if (log.isDebugEnabled()) {
            log.debug("Stream {} gives {} chunks at {}", id, result.size(), lastPoll);
        }
    }

    @Override
    public long buffered() {
        synchronized (lock) {
            // Last buffered sync time minus the last poll time: a newest frame at 2400 after a
            // poll at 2000 gives 400. An empty buffer gives 0.
            return buffer.isEmpty() ? 0 : buffer.peekLast().frame.getSyncTime() - lastPoll;
        }
    }

    public void stop() {
        synchronized (lock) {
            running = false;
            // Releases the references taken in add for chunks never handed out, then the one kept
            // for the last returned chunk.
            buffer.forEach(chunk -> chunk.frame.decrementRef());
            buffer.clear();
            if (lastReturnedChunk != null) {
                lastReturnedChunk.frame.decrementRef();
                lastReturnedChunk = null;
            }
        }
    }
}
