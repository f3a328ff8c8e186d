package com.norvanix.media.transcoder;

import com.norvanix.sdk.media.YUVFrame;

/**
 * A decoded video frame, counted by references: the last {@link #decrementRef()} gives it back to its
 * pool.
 */
public interface DecoderResult {
    int getWidth();

    int getHeight();

    /** Writes one pixel of the colour given as Y, U and V bytes. */
    void writePixel(int x, int y, byte[] yuv);

    void setSyncTime(long syncTime);

    void setTimecode(long timecode);

    void incrementRef();

    /**
     * Each incrementRef needs a matching decrementRef. After the last one the frame belongs to the
     * pool and must not be touched.
     */
    void decrementRef();

    /** A copy of this frame, with a reference of its own. */
    YUVFrame clone();
}
