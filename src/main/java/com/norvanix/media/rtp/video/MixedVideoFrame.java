package com.norvanix.media.rtp.video;

/**
 * A mixed picture encoded as H.264, with the encoder's parameter sets and the picture's size.
 */
public class MixedVideoFrame extends RtpVideoFrame {
    private final byte[] parameterSets;
    private final int width;
    private final int height;

    /**
     * The data goes to the frame as given; the parameter sets are held apart and not put in front
     * of it here.
     */
    public MixedVideoFrame(byte[] data, long timestamp, boolean keyFrame, byte[] parameterSets, int width, int height) {
        super(data, timestamp, keyFrame);
        this.parameterSets = parameterSets;
        this.width = width;
        this.height = height;
    }

    public byte[] getParameterSets() {
        return parameterSets;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
