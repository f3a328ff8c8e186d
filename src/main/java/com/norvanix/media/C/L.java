package com.norvanix.media.C;

import com.norvanix.media.codec.N;

/**
 * Downmixes 16-bit stereo audio to mono.
 */
public final class L {
    private L() {
    }

    /** The mono audio of interleaved little-endian stereo samples; the format becomes mono. */
    public static byte[] A(N format, byte[] stereo) {
        byte[] mono = new byte[stereo.length / 2];
        for (int i = 0, o = 0; i + 3 < stereo.length; i += 4, o += 2) {
            int left = (short) ((stereo[i] & 0xff) | (stereo[i + 1] << 8));
            int right = (short) ((stereo[i + 2] & 0xff) | (stereo[i + 3] << 8));
            int sample = (left + right) / 2;
            mono[o] = (byte) sample;
            mono[o + 1] = (byte) (sample >> 8);
        }
        format.setChannels(1);
        return mono;
    }
}
