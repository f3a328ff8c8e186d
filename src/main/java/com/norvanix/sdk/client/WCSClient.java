package com.norvanix.sdk.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connection of one client to the server, as the media parts see it.
 */
public class WCSClient {
    private final String id;
    /**
     * Made with the client and never replaced. Callers change it in place.
     */
    private final ClientConfig clientConfig = new ClientConfig();

    public WCSClient(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    /** A logger of the given name for this client's work. */
    public Logger getLogger(String name) {
        // The id suffix gives each client its own logger name; for example, "rtsp" and id c1 give
        // "rtsp.c1".
        return LoggerFactory.getLogger(name + "." + id);
    }
}
