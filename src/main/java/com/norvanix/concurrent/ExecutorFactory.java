package com.norvanix.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorFactory {
    private ExecutorFactory() {
    }

    /** A cached pool whose threads carry the given name. */
    public static ExecutorService create(String name) {
        // Threads are made as needed, are daemons, and are named name-1, name-2 and so on.
        return Executors.newCachedThreadPool(new NamingThreadFactory(name));
    }
}
