package com.norvanix.media.transcoder;

import com.norvanix.media.utils.AVRational;

/**
 * What a video decoder decodes: the codec, the time base of the timestamps it is given, and whether
 * it decodes on threads of its own.
 */
public class DecoderConfig {
    private final String codec;
    private final AVRational timeBase;
    private final boolean threaded;

    public DecoderConfig(String codec, AVRational timeBase, boolean threaded) {
        this.codec = codec;
        // FFDecoder sets this as the packet time base, so the pts and dts passed to decode are
        // read in its units.
        this.timeBase = timeBase;
        // When true, FFDecoder lets FFmpeg choose the thread count; otherwise decoding runs on one
        // thread.
        this.threaded = threaded;
    }

    public String getCodec() {
        return codec;
    }

    public AVRational getTimeBase() {
        return timeBase;
    }

    public boolean isThreaded() {
        return threaded;
    }
}
