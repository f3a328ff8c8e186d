package com.norvanix.cdn.profile;

/**
 * A rendition's video; the profile made with no arguments is the stream as it comes.
 */
public class VideoStreamProfile implements IVideoStreamProfile {
    private final int width = 0;
    private final int height = 0;
    private final String label = null;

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
