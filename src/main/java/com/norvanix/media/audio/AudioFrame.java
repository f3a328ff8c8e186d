package com.norvanix.media.audio;

/**
 * One encoded audio frame, with its timestamp on the stream's RTP clock (the sample rate).
 */
public class AudioFrame {
    /**
     * The array is kept as given, not copied.
     */
    private final byte[] data;
    /**
     * In ticks of the sample rate: at 48000 Hz, 960 ticks is 20 ms.
     */
    private final long timestamp;
    private final int sampleRate;
    private final int channels;

    public AudioFrame(byte[] data, long timestamp, int sampleRate, int channels) {
        this.data = data;
        this.timestamp = timestamp;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public byte[] getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }
}
