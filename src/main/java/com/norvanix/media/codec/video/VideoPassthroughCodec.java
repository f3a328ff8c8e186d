package com.norvanix.media.codec.video;

import com.norvanix.media.codec.Codec;

/**
 * H.264 that is written as it was encoded, without transcoding.
 */
public class VideoPassthroughCodec extends Codec {
    public VideoPassthroughCodec() {
        // Payload type 96, which the registry gives VP8. sameFormat still matches this to H264
        // because it ignores payload types.
        super(96, "H264", "video", 90000, 1, null);
    }
}
