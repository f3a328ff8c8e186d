package com.norvanix.server;

/**
 * Prepares the process of a server tool before its settings are loaded.
 */
public final class ServerBootstrap {
    private ServerBootstrap() {
    }

    /**
     * Call before any settings are loaded. All it does is set system properties, and those apply
     * to the whole process.
     */
    public static void init() {
        ServerEnvironment.init();
    }
}
