package com.norvanix.media.mp4;

/**
 * One edit of a track's edit list: how long it lasts in seconds, and where it starts in the media
 * (its timescale), -1 for a pause.
 */
public class Edit {
    private final double duration;
    private final long mediaTime;

    /**
     * mediaTime is signed, and -1 marks an empty edit; duration is already converted to seconds.
     */
    public Edit(double duration, long mediaTime) {
        this.duration = duration;
        this.mediaTime = mediaTime;
    }

    /** Seconds. */
    public double getDuration() {
        return duration;
    }

    /** The media time the edit starts at, -1 for a pause. */
    public long getMediaTime() {
        return mediaTime;
    }
}
