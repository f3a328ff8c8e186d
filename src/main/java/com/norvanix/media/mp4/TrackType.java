package com.norvanix.media.mp4;

/** The kind of a track's media. */
public enum TrackType {
    /**
     * OTHER is any track kind that is neither audio nor video.
     */
    AUDIO, VIDEO, OTHER
}
