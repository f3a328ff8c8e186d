package com.norvanix.media;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The encodings a client type sends and plays, and whether it always publishes audio.
 */
public final class MediaTypes {
    /**
     * With no encodings, contains accepts every one, and audio isn't required.
     */
    public static final MediaTypes ALL = new MediaTypes(false);

    private final Set<String> encodings;
    private final boolean audioRequired;

    private MediaTypes(boolean audioRequired, String... encodings) {
        this.audioRequired = audioRequired;
        this.encodings = new HashSet<>(Arrays.asList(encodings));
    }

    public static MediaTypes of(String clientType) {
        // Client types match case-sensitively, so e.g. "webrtc" gets ALL. A null clientType throws
        // NullPointerException.
        switch (clientType) {
            case "WebRTC":
                return new MediaTypes(true, "opus", "PCMU", "PCMA", "G722", "VP8", "VP9", "H264");
            case "Flash":
                return new MediaTypes(true, "speex", "PCMU", "PCMA", "H264");
            case "RTSP":
                return new MediaTypes(false, "opus", "PCMU", "PCMA", "mpeg4-generic", "H264");
            default:
                return ALL;
        }
    }

    public boolean contains(String encoding) {
        // Case doesn't matter: "h264" matches for WebRTC.
        return encodings.isEmpty() || encodings.stream().anyMatch(encoding::equalsIgnoreCase);
    }

    /** Whether a session of this type can't be answered without audio. */
    public boolean isAudioRequired() {
        return audioRequired;
    }
}
