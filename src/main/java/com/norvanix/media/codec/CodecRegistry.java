package com.norvanix.media.codec;

import com.norvanix.media.MediaTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The codecs the server takes, under the payload types it offers them with.
 */
public class CodecRegistry {
    /**
     * Order counts: find and create(int) return the first match, so an earlier entry wins over a
     * later one of the same format or payload type.
     */
    private static final List<Codec> KNOWN = Arrays.asList(
            new Codec(111, "opus", "audio", 48000, 2, "minptime=10;useinbandfec=1"),
            new Codec(0, "PCMU", "audio", 8000, 1, null),
            new Codec(8, "PCMA", "audio", 8000, 1, null),
            new Codec(9, "G722", "audio", 8000, 1, null),
            new Codec(110, "speex", "audio", 16000, 1, null),
            new Codec(97, "mpeg4-generic", "audio", 44100, 2, null),
            new Codec(96, "VP8", "video", 90000, 1, null),
            new Codec(98, "VP9", "video", 90000, 1, null),
            new Codec(127, "H264", "video", 90000, 1, "packetization-mode=1;profile-level-id=42e01f"));

    private final List<Codec> codecs;

    private CodecRegistry(List<Codec> codecs) {
        this.codecs = codecs;
    }

    /**
     * @param codecs names of the codecs to take, comma separated; null takes every codec of the types
     */
    public static CodecRegistry create(String codecs, MediaTypes mediaTypes, CodecMode mode) {
        // Entries are trimmed and matched ignoring case, so "opus, vp8" takes two codecs. An entry
        // naming no codec matches nothing.
        List<String> names = codecs == null ? null
                : Arrays.stream(codecs.split(",")).map(String::trim).collect(Collectors.toList());
        // A codec is kept only when the client types take its name and, given a list, the list
        // names it.
        return new CodecRegistry(KNOWN.stream()
                .filter(c -> mediaTypes.contains(c.getName()))
                .filter(c -> names == null || names.stream().anyMatch(c.getName()::equalsIgnoreCase))
                .collect(Collectors.toList()));
    }

    /**
     * @param allMediaTypes true for the codecs of every client type; false for none
     */
    public static CodecRegistry create(String codecs, boolean allMediaTypes, CodecMode mode) {
        // With false the registry is empty, so find and create(int) always return null.
        return allMediaTypes ? create(codecs, MediaTypes.ALL, mode) : new CodecRegistry(new ArrayList<>());
    }

    /** The codecs a server-side media part (a mixer, a recorder) can take. */
    public static CodecRegistry createDefaultConfig(String codecs, boolean allMediaTypes, CodecMode mode) {
        return create(codecs, allMediaTypes, mode);
    }

    /** The codec offered under this payload type, or null. */
    public Codec create(int payloadType) {
        // A fresh copy, so a caller can set its channels without changing the shared entry in
        // KNOWN.
        return codecs.stream().filter(c -> c.getPayloadType() == payloadType).findFirst()
                .map(c -> c.withPayloadType(payloadType)).orElse(null);
    }

    /** The server's codec of the same format, or null when the server does not take it. */
    public Codec find(Codec format) {
        // The shared entry of KNOWN, not a copy: setChannels on it changes it for every registry.
        return codecs.stream().filter(c -> c.sameFormat(format)).findFirst().orElse(null);
    }

    public List<Codec> getCodecs(String mediaType) {
        // The media type is compared exactly, with case.
        return codecs.stream().filter(c -> c.getMediaType().equals(mediaType)).collect(Collectors.toList());
    }
}
