package com.norvanix.media.audio;

import java.io.ByteArrayOutputStream;

/**
 * Regroups 16-bit PCM into the mixer's 20 ms chunks, with the time of each chunk.
 */
public class SamplesRepacketizer {
    /**
     * Each chunk covers 20 ms, and getChunkEnd adds this to the chunk start.
     */
    public static final int CHUNK_MS = 20;

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private boolean initialized;
    /** The start of the next chunk, and of the chunk {@link #getChunkStart()} tells of. */
    private long next;
    private long shown;
    private int chunkBytes;

    /** Whether the data is exactly one 20 ms chunk of mono or stereo audio at the rate. */
    public static boolean isChunk(byte[] data, int sampleRate) {
        // Bytes of one mono chunk of 16-bit samples. At 48000 Hz that is 48000 * 20 / 1000 = 960
        // samples, so 1920 bytes mono or 3840 stereo. The division truncates, so rates that are
        // not a multiple of 50 lose a fraction of a sample.
        int mono = sampleRate * CHUNK_MS / 1000 * 2;
        return data.length == mono || data.length == 2 * mono;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Starts regrouping at this time, for audio of this rate and channels. */
    public void init(long startMs, long endMs, int sampleRate, int channels) {
        initialized = true;
        next = startMs;
        shown = startMs;
        // Same sum as isChunk times the channels: 48000 Hz stereo gives 3840 bytes a chunk.
        chunkBytes = sampleRate * CHUNK_MS / 1000 * 2 * channels;
    }

    public void add(byte[] data) {
        pending.writeBytes(data);
    }

    /** The start of the chunk {@link #nextChunk()} last gave, or of the next one after it gave none. */
    public long getChunkStart() {
        return shown;
    }

    /** The end of that chunk. */
    public long getChunkEnd() {
        return shown + CHUNK_MS;
    }

    /** The next whole chunk, or null while less than one is held. */
    public byte[] nextChunk() {
        // Set before the null return, so after a miss getChunkStart tells the start of the chunk
        // still awaited.
        shown = next;
        if (!initialized || pending.size() < chunkBytes) {
            return null;
        }
        byte[] all = pending.toByteArray();
        byte[] chunk = java.util.Arrays.copyOf(all, chunkBytes);
        pending.reset();
        // Bytes past one chunk stay held for the next call.
        pending.write(all, chunkBytes, all.length - chunkBytes);
        next += CHUNK_MS;
        return chunk;
    }

    /** Drops what is held and starts over. */
    public void reset() {
        pending.reset();
        // next and shown are left as they are; init sets both again.
        initialized = false;
    }
}
