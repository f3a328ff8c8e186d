package com.norvanix.server.client;

/**
 * A client of the server: a connection the server serves or one it makes itself.
 */
public interface IClient {
    /**
     * WCS4Handler keys its per-client state by a getClientId of the same name, so the id should
     * not change while the client is connected.
     */
    String getClientId();

    /** Ends the client's connection. */
    void disconnect(int code, String reason);
}
