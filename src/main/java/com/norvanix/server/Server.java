package com.norvanix.server;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.hls.http.LlHlsServer;
import com.norvanix.server.ws.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The media server: loads the settings, starts the WebSocket endpoint and the LL-HLS server, and
 * returns while their threads keep serving.
 */
public final class Server {
    private static final Logger log = LoggerFactory.getLogger("Server");
    /**
     * Shared by every caller. Each check through it refuses.
     */
    public static final LicenseManager licenseManager = new LicenseManager();

    private Server() {
    }

    public static void main(String[] args) throws IOException {
        ServerEnvironment.init();
        // Settings must be loaded before IP_LOCAL and WS_PORT are read below, or the defaults are
        // used.
        SettingsLoader.init();
        // Binds to the local interface, not to IP. The host is resolved when the address is built.
        WebSocketServer.start(new InetSocketAddress(Settings.IP_LOCAL.getValue(), Settings.WS_PORT.getValue()));
        LlHlsServer.start();
        log.info("Server started");
    }
}
