/*
 * Fixes H.264 at payload type 127, with a 90 kHz clock and packetization mode 1.
 */
package com.norvanix.media.codec.video;

import com.norvanix.media.codec.Codec;

/**
 * The server's video codec: H.264.
 */
public class DefaultVideoCodec extends Codec {
    public DefaultVideoCodec() {
        super(127, "H264", "video", 90000, 1, "packetization-mode=1");
    }
}
