package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.codec.Codec;

/**
 * The video a writer writes: its codec and size (0 while unknown).
 */
public class VideoConfig {
    /**
     * Width and height stay 0, meaning unknown, until set.
     */
    private int width;
    private int height;

    public VideoConfig(Codec codec) {
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
