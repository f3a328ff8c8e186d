package com.norvanix.server.hls;

import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.output.hls.JavaHLSOutputWriter;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.hls.http.PendingRequest;
import com.norvanix.util.stream.StreamNameUtils;

import java.util.Map;

import org.jboss.netty.channel.MessageEvent;

/**
 * A stream served over LL-HLS: it plays the stream into its writers and answers playlist requests
 * once the writers have a playlist.
 */
public interface HlsStreamProvider2 extends IClient {
    /** Marks a request path that names a rendition after the stream: {@code /<stream>/abr/<label>/...}. */
    String ABR_PATH_MARKER = "/abr/";

    /**
     * Lifecycle states that getState reports.
     */
    enum ProviderState {
        NEW, INITIALIZING, WAIT_IO, ACTIVE, CLOSED
    }

    /** A name that is safe as a file or folder name: URL-decoded, with anything but letters, digits, '.', '_' and '-' made '_'. */
    static String toIdentifier(String name) {
        // Example: "a/b c" gives "a_b_c". Different names can give the same identifier, e.g. "a b"
        // and "a_b".
        return StreamNameUtils.normalize(name).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    static String toProviderName(String name) {
        // Example: "cam 1" gives "hls-cam_1".
        return "hls-" + toIdentifier(name);
    }

    /** Whether the name is a stream the server pulls from another server itself. */
    static boolean isHlsStream(String name) {
        return name != null && StreamNameUtils.normalize(name).startsWith("rtsp://");
    }

    /** The key of a stream's folder and files; with {@code abr}, of its renditions' folder. */
    static String buildStreamKey(String name, boolean abr) {
        // Example: ("cam 1", true) gives "cam_1-abr", and ("cam 1", false) gives "cam_1".
        return toIdentifier(name) + (abr ? "-abr" : "");
    }

    void messageReceived(MessageEvent e);

    void messageSent(MessageEvent e);

    /** Answers with the playlist, at once or when the stream's first playlist is written. */
    void handleRequest(PendingRequest request);

    /** Answers with the delta playlist ({@code _HLS_skip}). */
    void handleDeltaRequest(PendingRequest request);

    ProviderState getState();

    void start();

    /** An event of the server for this client, by name. */
    void call(String method, Object... args);

    void binaryCall(byte[] data);

    void touch();

    long getLastActivityTime();

    void shutdown();

    Map<IVideoStreamProfile, IFFHLSOutputWriter> getWriters();

    /** The writer of the rendition with this label; the stream's own rendition answers any label. */
    default IFFHLSOutputWriter getRendition(String label) {
        // The writer whose profile has no label is the stream's own. A writer with a matching
        // label wins over it whatever the iteration order. With no match and no own writer the
        // result is null, and a null label always gets the own writer.
        IFFHLSOutputWriter own = null;
        for (Map.Entry<IVideoStreamProfile, IFFHLSOutputWriter> entry : getWriters().entrySet()) {
            if (entry.getKey().getLabel() == null) {
                own = entry.getValue();
            } else if (entry.getKey().getLabel().equals(label)) {
                return entry.getValue();
            }
        }
        return own;
    }

    JavaHLSOutputWriter getHlsWriter();

    IFFHLSOutputWriter getFFWriter(String baseDir);

    String getDisplayName();

    Stream getStream2();

    int getPendingCount();

    String getClientIp();

    String getPageUrl();

    void setPageUrl(String pageUrl);

    void setClientId(String clientId);

    String getInternalUrl();

    String getAppKey();

    void setAppKey(String appKey);

    Map<String, RestMethodConfig> getRestClientConfig();

    void setRestClientConfig(Map<String, RestMethodConfig> restConfig);

    <T extends IContext> T injectRestContext(T context);

    WCS4Handler getWcs4Handler();

    /** Whether the REST backend lets the token play the stream. */
    boolean checkAccess(String appKey, String token, String sessionId);
}
