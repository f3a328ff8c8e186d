package com.norvanix.cdn.profile;

/**
 * The video of one rendition of a stream.
 */
public interface IVideoStreamProfile {
    /**
     * Zero for a stream's own rendition, which has no set size.
     */
    int getWidth();

    int getHeight();

    /** The rendition's name in request paths; null for a stream's own rendition. */
    String getLabel();
}
