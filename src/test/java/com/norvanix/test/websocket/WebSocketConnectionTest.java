package com.norvanix.test.websocket;

import com.norvanix.test.client.websocket.WebSocketClient;
import com.norvanix.test.client.websocket.WebSocketClientListener;
import com.norvanix.server.Server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class WebSocketConnectionTest {

	@BeforeClass
	public static void startServer() throws IOException {
		Server.main(new String[] {});
	}

	@Test
	public void testConnectMultipleClients() throws Exception {

		int clients = 100;

		List<CompletableFuture<Boolean>> connectedFuturesList = new ArrayList<>();

		for (int i = 0; i < clients; i++) {

			CompletableFuture<Boolean> connected = new CompletableFuture<>();
			connectedFuturesList.add(connected);
            WebSocketClientListener listener = new WebSocketClientListener() {
                @Override
                public void onConnected(WebSocketClient websocket) {
                	websocket.disconnect();
                	connected.complete(true);
                }

				@Override
				public void onFailed() {
					connected.completeExceptionally(new RuntimeException("Connection failed"));
				}
            };

            WebSocketClient client = new WebSocketClient("ws://127.0.0.1:8080/", listener);
            client.connect();
		}

		for (CompletableFuture<Boolean> future : connectedFuturesList) {
			// Each get waits up to one second. It throws TimeoutException if that client has not
			// connected by then, or ExecutionException if onFailed ran.
			future.get(1000, TimeUnit.MILLISECONDS);
		}
	}

}
