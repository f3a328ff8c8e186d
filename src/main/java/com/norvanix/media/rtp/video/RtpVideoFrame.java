package com.norvanix.media.rtp.video;

/**
 * One encoded video access unit: its bytes (H.264 in Annex B form), its timestamp on the 90 kHz RTP
 * clock, and whether a decoder can start from it.
 */
public class RtpVideoFrame {
    private final byte[] data;
    private final long timestamp;
    private final boolean keyFrame;

    /**
     * The array is held, not copied, so changing it later changes the frame.
     */
    public RtpVideoFrame(byte[] data, long timestamp, boolean keyFrame) {
        this.data = data;
        this.timestamp = timestamp;
        this.keyFrame = keyFrame;
    }

    public byte[] getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isKeyFrame() {
        return keyFrame;
    }
}
