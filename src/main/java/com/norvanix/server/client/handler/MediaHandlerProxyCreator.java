package com.norvanix.server.client.handler;

/**
 * Gives the handler a client calls its media operations through. The server's handlers are called
 * directly, so the handler itself serves.
 */
public final class MediaHandlerProxyCreator {
    private MediaHandlerProxyCreator() {
    }

    /**
     * Wraps nothing and returns the same handler. Throws ClassCastException if the handler is not
     * an instance of type.
     */
    public static <T> T getProxy(T handler, Class<T> type) {
        return type.cast(handler);
    }
}
