package com.norvanix.media.mp4.reader;

/**
 * The end of a track: it has no more samples.
 */
public class EndOfTrackException extends Exception {
    /**
     * Thrown by nextSample once every edit is passed. The message names the track id.
     */
    public EndOfTrackException(String message) {
        super(message);
    }
}
