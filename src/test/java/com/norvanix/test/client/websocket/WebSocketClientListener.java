package com.norvanix.test.client.websocket;

/**
 * Callbacks run on the thread completing the handshake, not the one calling connect().
 */
public interface WebSocketClientListener {
    /** The handshake was answered. */
    void onConnected(WebSocketClient websocket);

    /** The connection could not be made. */
    void onFailed();
}
