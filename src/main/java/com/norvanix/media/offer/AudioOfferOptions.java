package com.norvanix.media.offer;

import com.norvanix.media.stream.MediaStreamDirection;

/**
 * How the local SDP answers the remote audio: rejected, or in the given direction.
 */
public class AudioOfferOptions {
    private final boolean rejected;
    private final MediaStreamDirection direction;

    /**
     * Both fields are final, so the options cannot change once made. A direction is kept even when
     * rejected.
     */
    public AudioOfferOptions(boolean rejected, MediaStreamDirection direction) {
        this.rejected = rejected;
        this.direction = direction;
    }

    public boolean isRejected() {
        return rejected;
    }

    public MediaStreamDirection getDirection() {
        return direction;
    }
}
