/*
 * Creates stream handlers that all share one static live-stream counter and one interrupt lock;
 * each creation adds one to the count, and each handler subtracts one when it ends or fails.
 */
package com.norvanix.tools.offlinemixer;

import java.util.concurrent.atomic.AtomicInteger;

public class Mp4StreamHandlerFactory {
    private static final AtomicInteger numberOfStreams = new AtomicInteger(0);
    private static final Object lock = new Object();

    public static IMp4StreamHandler newMp4StreamHandler(OfflineMixer mixer, String streamName, Thread mixerThread) {
        numberOfStreams.incrementAndGet();
        return new Mp4StreamHandler(mixer, streamName, numberOfStreams, mixerThread, lock);
    }

    public static long getNumberOfStreams() {
        return numberOfStreams.get();
    }
}
