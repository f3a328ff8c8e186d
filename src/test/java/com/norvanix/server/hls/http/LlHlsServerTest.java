/*
 * Runs the LL-HLS server end to end over HTTP/1.1 and, through TLS, HTTP/2 against Python RTSP and
 * REST scripts on ports picked at run time. It checks playlist and segment delivery and CORS
 * headers, 404 routing and static files, and token checks through the REST backend. Setup starts
 * the scripts first, then sets the REST URL and both ports before LlHlsServer.start. Global
 * settings changed by a test are reset in finally blocks so later tests see defaults.
 */
package com.norvanix.server.hls.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The LL-HLS server on free ports, serving a stream pulled from the RTSP stand-in, with the REST
 * stand-in refusing the token "refused".
 */
public class LlHlsServerTest {
    private static final String STREAM = "/rtsp%3A%2F%2F127.0.0.1%3A{port}%2Ftest/";
    private static Process rtsp;
    private static Process rest;
    private static String http;
    private static String https;
    private static HttpClient client;

    static {
        // the server's certificate is self-signed for localhost
        System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
    }

    /**
     * Binds port 0 so the system picks an unused port, then closes the socket and returns that
     * number for a server to bind.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs the script with python3, merging stderr into stdout, and blocks on the first output
     * line, which must contain "test server"; this waits for the script to be listening before any
     * request is sent.
     */
    private static Process start(String script, String... args) throws Exception {
        String[] command = new String[args.length + 2];
        command[0] = "/usr/bin/python3";
        command[1] = script;
        System.arraycopy(args, 0, command, 2, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        assertTrue(line, line != null && line.contains("test server"));
        return process;
    }

    @BeforeClass
    public static void startServers() throws Exception {
        // The temporary home is set before the server starts, so paths resolved through
        // Config.getFullPath, such as the static directory, land inside it.
        File home = java.nio.file.Files.createTempDirectory("hls-home").toFile();
        System.setProperty(Config.HOME_PROPERTY, home.getPath());
        int rtspPort = freePort();
        int restPort = freePort();
        rtsp = start("stubs/rtsp-server/rtsp_test_server.py", String.valueOf(rtspPort));
        // The REST script is given the token it refuses, and REST_API_URL points the server's
        // token checks at it.
        rest = start("stubs/rest-server/rest_server.py", String.valueOf(restPort), "refused");
        Settings.REST_API_URL.setValue("http://127.0.0.1:" + restPort + "/rest");
        // Both ports must be set before LlHlsServer.start binds them; the URLs below read them
        // back.
        Settings.HLS_HTTP_PORT.setValue(freePort());
        Settings.HLS_HTTPS_PORT.setValue(freePort());
        LlHlsServer.start();
        String stream = STREAM.replace("{port}", String.valueOf(rtspPort));
        http = "http://127.0.0.1:" + Settings.HLS_HTTP_PORT.getValue() + stream;
        https = "https://127.0.0.1:" + Settings.HLS_HTTPS_PORT.getValue() + stream;
        SSLContext ssl = SSLContext.getInstance("TLS");
        // The trust manager's checks accept any chain and name no issuers, so the client can
        // finish the TLS handshake with the server's certificate.
        ssl.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        client = HttpClient.newBuilder().sslContext(ssl).connectTimeout(Duration.ofSeconds(5)).build();
    }

    @AfterClass
    public static void stopServers() {
        // Auth is reset here as well, and both Python processes are stopped.
        Settings.HLS_AUTH_ENABLED.setValue(false);
        rtsp.destroy();
        rest.destroy();
    }

    /**
     * Headers come as name/value pairs; a trailing name without a value is ignored because the
     * loop needs i + 1 inside the array. Each request waits at most 20 s.
     */
    private static HttpResponse<byte[]> get(String url, HttpClient.Version version, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).version(version).timeout(Duration.ofSeconds(20));
        for (int i = 0; i + 1 < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    public void servesThePlaylistAndSegmentsOfAPulledStream() throws Exception {
        HttpResponse<byte[]> playlist = get(http + "playlist.m3u8", HttpClient.Version.HTTP_1_1, "Origin", "http://player");
        assertEquals(200, playlist.statusCode());
        // With the domain mask off, any Origin gets the wildcard.
        assertEquals("*", playlist.headers().firstValue("access-control-allow-origin").orElse(null));
        String text = new String(playlist.body());
        assertTrue(text, text.startsWith("#EXTM3U") && text.contains("#EXT-X-PART:") && text.contains("#EXT-X-PRELOAD-HINT"));
        // The first non-tag line ending in .ts is a segment URI relative to the stream path, so it
        // is appended to the same prefix.
        String segment = text.lines().filter(l -> l.endsWith(".ts") && !l.startsWith("#")).findFirst().orElseThrow();
        HttpResponse<byte[]> ts = get(http + segment, HttpClient.Version.HTTP_1_1);
        assertEquals(200, ts.statusCode());
        assertEquals("video/mp2t", ts.headers().firstValue("content-type").orElse(null));
        // 0x47 is the MPEG transport stream sync byte and TS packets are 188 bytes, so a second
        // sync byte at offset 188 shows the body holds whole TS packets.
        assertEquals(0x47, ts.body()[0]);
        assertEquals(0x47, ts.body()[188]);

        // With the mask on, the request's Origin is echoed back instead of *.
        Settings.HLS_ACAO_HEADER_DOMAIN_MASK.setValue(true);
        try {
            assertEquals("http://player", get(http + "playlist.m3u8", HttpClient.Version.HTTP_1_1, "Origin",
                    "http://player").headers().firstValue("access-control-allow-origin").orElse(null));
        } finally {
            Settings.HLS_ACAO_HEADER_DOMAIN_MASK.setValue(false);
        }

        // Over HTTPS the client asks for HTTP/2; checking the response version confirms the server
        // negotiated it rather than falling back to HTTP/1.1. The same segment must also come back
        // at the same length.
        HttpResponse<byte[]> overHttp2 = get(https + "playlist.m3u8", HttpClient.Version.HTTP_2);
        assertEquals(HttpClient.Version.HTTP_2, overHttp2.version());
        assertEquals(200, overHttp2.statusCode());
        HttpResponse<byte[]> tsOverHttp2 = get(https + segment, HttpClient.Version.HTTP_2);
        assertEquals(200, tsOverHttp2.statusCode());
        assertEquals(ts.body().length, tsOverHttp2.body().length);
    }

    @Test
    public void requestRoutingErrors() throws Exception {
        // Replacing %2Ftest changes only the path inside the encoded source URL, so the stream is
        // unknown and its playlist is not found over either protocol.
        String unknown = http.replace("%2Ftest", "%2Fnothing");
        assertEquals(404, get(unknown + "playlist.m3u8", HttpClient.Version.HTTP_1_1).statusCode());
        assertEquals(404, get(https.replace("%2Ftest", "%2Fnone") + "playlist.m3u8", HttpClient.Version.HTTP_2).statusCode());
        // A segment name the stream never produced and a .txt file while static serving is off
        // both give 404.
        assertEquals(404, get(http + "missing.ts", HttpClient.Version.HTTP_1_1).statusCode());
        assertEquals(404, get(http + "notes.txt", HttpClient.Version.HTTP_1_1).statusCode());
        Settings.HLS_STATIC_ENABLED.setValue(true);
        try {
            // The static directory resolves under the temporary home; once static serving is on,
            // files there are served from the root path, including one with an extension HLS does
            // not use.
            File page = new File(Config.getFullPath(Settings.HLS_STATIC_DIR.getValue() + "/player.html"));
            page.getParentFile().mkdirs();
            java.nio.file.Files.writeString(page.toPath(), "<html></html>");
            String root = "http://127.0.0.1:" + Settings.HLS_HTTP_PORT.getValue();
            assertEquals(200, get(root + "/player.html", HttpClient.Version.HTTP_1_1).statusCode());
            java.nio.file.Files.writeString(new File(page.getParentFile(), "notes.zzq").toPath(), "notes");
            assertEquals(200, get(root + "/notes.zzq", HttpClient.Version.HTTP_1_1).statusCode());
        } finally {
            Settings.HLS_STATIC_ENABLED.setValue(false);
        }
    }

    @Test
    public void authTokensAreCheckedWithTheRestBackend() throws Exception {
        // The token travels in the aclAuth query parameter: no token or the refused one gets 401,
        // while allowed gets 200.
        Settings.HLS_AUTH_ENABLED.setValue(true);
        try {
            assertEquals(401, get(http + "playlist.m3u8", HttpClient.Version.HTTP_1_1).statusCode());
            assertEquals(401, get(http + "playlist.m3u8?aclAuth=refused", HttpClient.Version.HTTP_1_1).statusCode());
            assertEquals(200, get(http + "playlist.m3u8?aclAuth=allowed", HttpClient.Version.HTTP_1_1).statusCode());
        } finally {
            Settings.HLS_AUTH_ENABLED.setValue(false);
        }
    }

    @Test
    public void connectionPersistenceFollowsTheRequest() {
        // HTTP/1.0 without a Connection header is not persistent and keep-alive makes it
        // persistent; HTTP/1.1 with close is not persistent.
        io.netty.handler.codec.http.DefaultFullHttpRequest request = new io.netty.handler.codec.http.DefaultFullHttpRequest(
                io.netty.handler.codec.http.HttpVersion.HTTP_1_0, io.netty.handler.codec.http.HttpMethod.GET, "/");
        assertEquals(false, HlsRequestHandler.isPersistent(request));
        request.headers().set("Connection", "keep-alive");
        assertEquals(true, HlsRequestHandler.isPersistent(request));
        request.setProtocolVersion(io.netty.handler.codec.http.HttpVersion.HTTP_1_1);
        request.headers().set("Connection", "close");
        assertEquals(false, HlsRequestHandler.isPersistent(request));
        // A bare file name with no stream directory before it yields no stream name.
        assertNull(HlsRequestHandler.parseStreamName("index.m3u8"));
    }
}
