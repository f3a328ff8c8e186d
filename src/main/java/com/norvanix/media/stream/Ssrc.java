package com.norvanix.media.stream;

/**
 * The synchronization source of a stream's RTP; 0 while the SDP named none.
 */
public class Ssrc {
    private final long value;

    public Ssrc(long value) {
        // A long holds the full unsigned 32-bit range an SSRC can take.
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
