/*
 * Holds an audio track's format. Only the channel count can change after construction, and clone()
 * makes a shallow copy, so a clone shares the config array with its original.
 */
package com.norvanix.media.codec;

/**
 * The format of an audio track: codec, sample rate, channels and the codec's configuration
 * (AAC's AudioSpecificConfig).
 */
public class AudioFormat implements Cloneable {
    private final String codec;
    private final int sampleRate;
    private int channels;
    private final byte[] config;

    public AudioFormat(String codec, int sampleRate, int channels, byte[] config) {
        this.codec = codec;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.config = config;
    }

    public String getCodec() {
        return codec;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    /**
     * Channels is the only field that is not final, so a clone can be given another channel count
     * without touching the original.
     */
    public void setChannels(int channels) {
        this.channels = channels;
    }

    public byte[] getConfig() {
        return config;
    }

    @Override
    public AudioFormat clone() {
        try {
            return (AudioFormat) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable; the wrap keeps clone() free of a
            // checked exception.
            throw new IllegalStateException(e);
        }
    }
}
