package com.norvanix.media.rtp.video;

/**
 * An H.264 access unit read from a file: Annex B bytes, the parameter sets that go before a key
 * frame, times on the 90 kHz clock, and the picture's size.
 */
public class H264AccessUnit {
    private final byte[] data;
    private final byte[] parameterSets;
    private final long pts;
    private final long dts;
    private final int width;
    private final int height;
    private final boolean keyFrame;

    public H264AccessUnit(byte[] data, byte[] parameterSets, long pts, long dts, int width, int height, boolean keyFrame) {
        this.data = data;
        this.parameterSets = parameterSets;
        this.pts = pts;
        this.dts = dts;
        this.width = width;
        this.height = height;
        this.keyFrame = keyFrame;
    }

    /** The access unit; with {@code withParameterSets}, a key frame comes after its SPS and PPS. */
    public byte[] getData(boolean withParameterSets) {
        // Returns the stored array itself when no parameter sets are asked for or there are none.
        // parameterSets must not be null; an empty array means none.
        if (!withParameterSets || parameterSets.length == 0) {
            return data;
        }
        byte[] out = new byte[parameterSets.length + data.length];
        System.arraycopy(parameterSets, 0, out, 0, parameterSets.length);
        System.arraycopy(data, 0, out, parameterSets.length, data.length);
        return out;
    }

    public long getPts() {
        return pts;
    }

    public long getDts() {
        return dts;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isKeyFrame() {
        return keyFrame;
    }
}
