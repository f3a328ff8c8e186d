/*
 * Looks up, among the registry's audio codecs, the one whose name matches the mixer's configured
 * output codec, ignoring case; if none matches, an IllegalArgumentException naming the configured
 * codec is thrown.
 */
package com.norvanix.media.mixing.codec;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecRegistry;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

public final class CodecFinder {
    private CodecFinder() {
    }

    /** The registry's audio codec the mixer's settings name. */
    public static Codec findCodec(CodecRegistry registry, MixerConfig config) {
        for (Codec codec : registry.getCodecs("audio")) {
            if (codec.getName().equalsIgnoreCase(config.getAudioMixerOutputCodec())) {
                // The first match in the registry's order wins, and it is passed through
                // withPayloadType with its own payload type rather than returned as is.
                return codec.withPayloadType(codec.getPayloadType());
            }
        }
        throw new IllegalArgumentException("No audio codec " + config.getAudioMixerOutputCodec());
    }
}
