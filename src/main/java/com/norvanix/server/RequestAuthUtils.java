package com.norvanix.server;

import com.norvanix.server.hls.http.HttpResponses;

import io.netty.handler.codec.http.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * Reads a request's credentials from its query: the access token and the app key.
 */
public final class RequestAuthUtils {
    private RequestAuthUtils() {
    }

    /** The access token the request carries, or null. */
    public static String extractToken(HttpRequest request) {
        // Only the query of the request URI is read.
        return HttpResponses.parseToken(request.uri());
    }

    /** The app key the request names ("defaultApp" when it names none). */
    public static String extractHash(HttpRequest request) {
        return HttpResponses.parseAppKey(request.uri());
    }

    /**
     * Returns the first key that matches without regard to case. With several such keys, the map's
     * iteration order decides which one wins. Null when none matches.
     */
    public static List<String> getIgnoreCase(Map<String, List<String>> params, String name) {
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
