/*
 * Opens a WebSocket asynchronously with the JDK client and reports the handshake result to a
 * WebSocketClientListener. connect returns at once, and the listener hears onConnected or onFailed
 * from the completion callback. The socket is kept so disconnect can later send a normal close.
 */
package com.norvanix.test.client.websocket;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;

/**
 * A test WebSocket client over the JDK's {@link java.net.http.WebSocket}.
 */
public class WebSocketClient {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final URI uri;
    private final WebSocketClientListener listener;
    /**
     * Set on the completion thread and read by disconnect on the caller's thread, hence volatile;
     * it is null until a handshake succeeds.
     */
    private volatile WebSocket webSocket;

    public WebSocketClient(String uri, WebSocketClientListener listener) {
        this.uri = URI.create(uri);
        this.listener = listener;
    }

    public void connect() {
        // The empty listener keeps WebSocket.Listener's default methods, so nothing the server
        // sends is acted on.
        HTTP.newWebSocketBuilder().buildAsync(uri, new WebSocket.Listener() {
        }).whenComplete((ws, error) -> {
            if (error != null) {
                listener.onFailed();
            } else {
                // Stored before onConnected, so a listener calling disconnect from that callback
                // finds it set.
                webSocket = ws;
                listener.onConnected(this);
            }
        });
    }

    public void disconnect() {
        // Before a successful connect, or after a failed one, this does nothing.
        if (webSocket != null) {
            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "");
        }
    }
}
