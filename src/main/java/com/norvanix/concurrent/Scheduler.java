/*
 * Runs deferred and periodic tasks on one process-wide pool of two daemon threads; callers share
 * that pool and cancel their work through the returned futures.
 */
package com.norvanix.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the server's deferred and periodic work.
 */
public final class Scheduler {
    private static final ScheduledExecutorService EXECUTOR =
            Executors.newScheduledThreadPool(2, new NamingThreadFactory("Scheduler"));

    private Scheduler() {
    }

    public static ScheduledFuture<?> schedule(Runnable task, long delayMillis) {
        return EXECUTOR.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    public static ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long periodMillis) {
        // The first run waits a full period too: with 1000 ms, runs start at 1, 2 and 3 seconds
        // after the call.
        return EXECUTOR.scheduleAtFixedRate(task, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }
}
