package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.media.transcoder.DecoderConfig;

/**
 * Makes FFmpeg decoders.
 */
public final class C_2 {
    private C_2() {
    }

    public static FFDecoder A(DecoderConfig config) {
        return new FFDecoder(config);
    }
}
