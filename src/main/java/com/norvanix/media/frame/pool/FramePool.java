package com.norvanix.media.frame.pool;

import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.sdk.media.YUVFrame;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Reuses video frames of each size. A frame committed to the pool comes back to it when its last
 * reference is dropped.
 */
public final class FramePool {
    private static final FramePool INSTANCE = new FramePool();

    /**
     * Free frames by size key. Every access holds this pool's lock.
     */
    private final Map<Long, Deque<YUVFrame>> free = new HashMap<>();

    private FramePool() {
    }

    public static FramePool getInstance() {
        return INSTANCE;
    }

    public DecoderResult acquire(DecoderVideoResolution resolution) {
        return acquire(resolution.getWidth(), resolution.getHeight());
    }

    public synchronized YUVFrame acquire(int width, int height) {
        Deque<YUVFrame> frames = free.get(key(width, height));
        // A reused frame or a new one. Either way it is reset before it is handed out.
        YUVFrame frame = frames == null || frames.isEmpty() ? new YUVFrame(width, height) : frames.pop();
        frame.reset();
        return frame;
    }

    /** The frame is filled: from now on it returns to the pool when its last reference is dropped. */
    public void commit(DecoderResult frame) {
        ((YUVFrame) frame).setPool(this);
    }

    public synchronized void release(YUVFrame frame) {
        // Pushed and popped at the same end, so the frame released last is reused first.
        free.computeIfAbsent(key(frame.getWidth(), frame.getHeight()), k -> new ArrayDeque<>()).push(frame);
    }

    private static long key(int width, int height) {
        // Width in the high 32 bits, height in the low: 640x480 gives 640 << 32 | 480.
        return ((long) width << 32) | height;
    }
}
