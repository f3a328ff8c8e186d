/*
 * Holds one I420 picture as three byte planes, where each chroma sample covers a 2x2 block of
 * luma. A reference count decides when the frame goes back to the FramePool set on it. The class
 * also converts to and from RGB images with the BT.601 studio-range formulas.
 */
package com.norvanix.sdk.media;

import com.norvanix.media.frame.pool.FramePool;
import com.norvanix.media.transcoder.DecoderResult;

import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A video frame in planar YUV 4:2:0 (I420), with an opaque object that tells what it shows.
 */
public class YUVFrame implements DecoderResult {
    private final int width;
    private final int height;
    private final byte[] y;
    private final byte[] u;
    private final byte[] v;
    /**
     * Starts at one for the creator's reference; each incrementRef needs a matching decrementRef.
     */
    private final AtomicInteger refs = new AtomicInteger(1);
    private volatile FramePool pool;
    private long syncTime;
    private long timecode;
    private Object opaque;

    public YUVFrame(int width, int height) {
        this.width = width;
        this.height = height;
        this.y = new byte[width * height];
        // Odd sizes round the chroma planes up: a 5x3 frame has 15 luma bytes and 3 * 2 = 6 bytes
        // in each of U and V.
        this.u = new byte[chromaWidth() * ((height + 1) / 2)];
        this.v = new byte[u.length];
    }

    private int chromaWidth() {
        return (width + 1) / 2;
    }

    /** The luma plane, row after row. */
    public byte[] getY() {
        return y;
    }

    public byte[] getU() {
        return u;
    }

    public byte[] getV() {
        return v;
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
    public void writePixel(int x, int y, byte[] yuv) {
        this.y[y * width + x] = yuv[0];
        // Pixel (3, 2) of a width-5 frame uses chroma index 1 * 3 + 1 = 4, which it shares with
        // its 2x2 block, so the last write to the block sets the block's colour.
        int c = (y / 2) * chromaWidth() + x / 2;
        u[c] = yuv[1];
        v[c] = yuv[2];
    }

    public long getSyncTime() {
        return syncTime;
    }

    @Override
    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    @Override
    public void setTimecode(long timecode) {
        this.timecode = timecode;
    }

    public Object getOpaque() {
        return opaque;
    }

    public void setOpaque(Object opaque) {
        this.opaque = opaque;
    }

    @Override
    public void incrementRef() {
        refs.incrementAndGet();
    }

    @Override
    public void decrementRef() {
        // At zero the frame returns to its pool; a frame with no pool set is simply left to the
        // garbage collector.
        if (refs.decrementAndGet() == 0 && pool != null) {
            pool.release(this);
        }
    }

    /** Called by the pool when it hands the frame out again. */
    public void reset() {
        // Gives the frame a single reference again and detaches it from any pool; sync time and
        // timecode keep their old values.
        pool = null;
        refs.set(1);
        opaque = null;
    }

    /** The pool that takes the frame back when its last reference is dropped. */
    public void setPool(FramePool pool) {
        this.pool = pool;
    }

    @Override
    public YUVFrame clone() {
        // The planes and times are copied, but the opaque object is not, so it stays null on the
        // copy.
        YUVFrame copy = FramePool.getInstance().acquire(width, height);
        System.arraycopy(y, 0, copy.y, 0, y.length);
        System.arraycopy(u, 0, copy.u, 0, u.length);
        System.arraycopy(v, 0, copy.v, 0, v.length);
        copy.syncTime = syncTime;
        copy.timecode = timecode;
        FramePool.getInstance().commit(copy);
        return copy;
    }

    /** The frame as an RGB image (BT.601). */
    public BufferedImage toImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = (row / 2) * chromaWidth() + col / 2;
                // Y=16 with U=V=128 gives luma, cb and cr of 0, which is black; Y=235 gives 1.164
                // * 219 ≈ 255, which is white.
                double luma = (y[row * width + col] & 0xff) - 16;
                double cb = (u[c] & 0xff) - 128;
                double cr = (v[c] & 0xff) - 128;
                int r = clamp(1.164 * luma + 1.596 * cr);
                int g = clamp(1.164 * luma - 0.392 * cb - 0.813 * cr);
                int b = clamp(1.164 * luma + 2.017 * cb);
                image.setRGB(col, row, (r << 16) | (g << 8) | b);
            }
        }
        return image;
    }

    /** Writes an RGB image of this frame's size into the frame. */
    public void fromImage(BufferedImage image) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                writePixel(col, row, rgbToYuv(image.getRGB(col, row)));
            }
        }
    }

    /** The Y, U and V bytes of an RGB colour (BT.601, studio range). */
    public static byte[] rgbToYuv(int rgb) {
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        // White (255, 255, 255) gives Y = 16 + 0.859 * 255 ≈ 235, and U and V of 128, because
        // their coefficients sum to zero.
        return new byte[] {
                (byte) clamp(16 + 0.257 * r + 0.504 * g + 0.098 * b),
                (byte) clamp(128 - 0.148 * r - 0.291 * g + 0.439 * b),
                (byte) clamp(128 + 0.439 * r - 0.368 * g - 0.071 * b)
        };
    }

    private static int clamp(double value) {
        // Rounds first, then holds the result within 0–255, so values past either end, such as
        // 254.9 or -3, become 255 or 0.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
