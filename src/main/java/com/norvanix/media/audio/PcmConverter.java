package com.norvanix.media.audio;

import com.norvanix.media.codec.AudioFormat;

/**
 * Downmixes 16-bit stereo audio to mono, and brings a chunk of it to another sample rate.
 */
public final class PcmConverter {
    private PcmConverter() {
    }

    /** The mono audio of interleaved little-endian stereo samples; the format becomes mono. */
    public static byte[] toMono(AudioFormat format, byte[] stereo) {
        byte[] mono = new byte[stereo.length / 2];
        // Steps one stereo frame (4 bytes) at a time, and a trailing partial frame is skipped.
        for (int i = 0, o = 0; i + 3 < stereo.length; i += 4, o += 2) {
            // The cast to short sign-extends the 16-bit little-endian value.
            int left = (short) ((stereo[i] & 0xff) | (stereo[i + 1] << 8));
            int right = (short) ((stereo[i + 2] & 0xff) | (stereo[i + 3] << 8));
            // The average of two 16-bit values stays in range: 30000 and 20000 give 25000.
            int sample = (left + right) / 2;
            mono[o] = (byte) sample;
            mono[o + 1] = (byte) (sample >> 8);
        }
        // Changes the caller's format object.
        format.setChannels(1);
        return mono;
    }

    /**
     * The chunk's interleaved little-endian samples at another rate, each interpolated between the
     * two samples of the chunk around its time.
     */
    public static byte[] resample(byte[] pcm, int channels, int fromRate, int toRate) {
        int frames = pcm.length / 2 / channels;
        // long keeps the product from overflowing. E.g. 48000 frames going from 48000 to 16000 Hz
        // gives 16000.
        int outFrames = (int) ((long) frames * toRate / fromRate);
        byte[] out = new byte[outFrames * channels * 2];
        for (int o = 0; o < outFrames; o++) {
            // Output frame o lies at o * from / to input frames. From 44100 to 48000 Hz, o = 10
            // lies at 9.1875.
            double at = (double) o * fromRate / toRate;
            int before = (int) at;
            // Clamped so the last output frames repeat the final input frame.
            int after = Math.min(before + 1, frames - 1);
            for (int c = 0; c < channels; c++) {
                int a = (short) ((pcm[(before * channels + c) * 2] & 0xff) | (pcm[(before * channels + c) * 2 + 1] << 8));
                int b = (short) ((pcm[(after * channels + c) * 2] & 0xff) | (pcm[(after * channels + c) * 2 + 1] << 8));
                // Linear interpolation: a = 100, b = 200 at 0.25 of the way gives 125.
                int sample = (int) Math.round(a + (b - a) * (at - before));
                out[(o * channels + c) * 2] = (byte) sample;
                out[(o * channels + c) * 2 + 1] = (byte) (sample >> 8);
            }
        }
        return out;
    }
}
