package com.norvanix.cdn.profile;

/**
 * The video of a stream's own rendition: the stream as it comes, of no set size and with no label.
 */
public class VideoStreamProfile implements IVideoStreamProfile {
    /**
     * Fixed at zero, zero and null, so this profile never names a size or label.
     */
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
