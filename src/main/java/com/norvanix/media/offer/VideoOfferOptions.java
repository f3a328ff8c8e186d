package com.norvanix.media.offer;

import com.norvanix.media.stream.MediaStreamDirection;

/**
 * How the local SDP answers the remote video: rejected, or in the given direction.
 */
public class VideoOfferOptions {
    private final boolean rejected;
    private final MediaStreamDirection direction;

    /**
     * Both fields are final, so the options cannot change once made. A direction is kept even when
     * rejected.
     */
    public VideoOfferOptions(boolean rejected, MediaStreamDirection direction) {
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
