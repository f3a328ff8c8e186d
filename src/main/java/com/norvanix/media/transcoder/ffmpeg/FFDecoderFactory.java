/*
 * Lets other packages build an FFDecoder, whose constructor is package-private.
 */
package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.media.transcoder.DecoderConfig;

/**
 * Makes FFmpeg decoders.
 */
public final class FFDecoderFactory {
    private FFDecoderFactory() {
    }

    public static FFDecoder createDecoder(DecoderConfig config) {
        return new FFDecoder(config);
    }
}
