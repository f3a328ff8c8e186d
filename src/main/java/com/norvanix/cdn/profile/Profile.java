package com.norvanix.cdn.profile;

/**
 * A CDN transcoding profile of a stream.
 */
public class Profile {
    private final VideoStreamProfile video;

    /**
     * The video may be null, which makes the profile audio-only.
     */
    public Profile(VideoStreamProfile video) {
        this.video = video;
    }

    /** The profile's video, or null for an audio-only profile. */
    public VideoStreamProfile getVideo() {
        return video;
    }
}
