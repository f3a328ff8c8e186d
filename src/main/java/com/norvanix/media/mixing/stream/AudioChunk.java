package com.norvanix.media.mixing.stream;

/**
 * A stream's 16-bit PCM for one mixer chunk, with its time in milliseconds.
 */
public class AudioChunk {
    public final long timestamp;
    public final byte[] data;
    public final String lastName;
    public final String label;
    private int audioLevel;

    /**
     * The data array is kept, not copied, so changing it afterwards changes this chunk.
     */
    public AudioChunk(long timestamp, byte[] data, String lastName, String label) {
        this.timestamp = timestamp;
        this.data = data;
        this.lastName = lastName;
        this.label = label;
    }

    /**
     * The level can be set after the chunk is made.
     */
    public void setAudioLevel(int audioLevel) {
        this.audioLevel = audioLevel;
    }
}
