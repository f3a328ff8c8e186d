/*
 * Builds daemon threads for executors, each named by a shared prefix and a running count.
 */
package com.norvanix.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads {@code <name>-<n>}.
 */
public class NamingThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public NamingThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // incrementAndGet makes numbering start at 1, so the first thread of "Scheduler" is
        // Scheduler-1.
        Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
