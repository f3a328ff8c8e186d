package com.norvanix.cdn.profile;

/**
 * A rendition's video; the profile made with no arguments is the stream as it comes.
 */
public class VideoStreamProfile implements IVideoStreamProfile {
    private final int width;
    private final int height;
    private final String label;

    public VideoStreamProfile() {
        this(0, 0, null);
    }

    public VideoStreamProfile(int width, int height, String label) {
        this.width = width;
        this.height = height;
        this.label = label;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public String getLabel() {
        return label;
    }
}
