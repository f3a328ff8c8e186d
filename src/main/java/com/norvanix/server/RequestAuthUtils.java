package com.norvanix.server;

import com.norvanix.sdk.setting.Settings;

import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.List;
import java.util.Map;

/**
 * Reads a request's credentials from its query: the access token and the app key.
 */
public final class RequestAuthUtils {
    private RequestAuthUtils() {
    }

    private static String first(HttpRequest request, String name, boolean caseSensitive) {
        Map<String, List<String>> params = new QueryStringDecoder(request.uri()).parameters();
        List<String> values = caseSensitive ? params.get(name) : getIgnoreCase(params, name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** The access token the request carries, or null. */
    public static String extractToken(HttpRequest request) {
        return first(request, Settings.CLIENT_ACL_PROPERTY_NAME.getValue(), true);
    }

    /** The app key the request names, or null. */
    public static String extractHash(HttpRequest request) {
        return first(request, Settings.CLIENT_APPKEY_PROPERTY_NAME.getValue(), Settings.CASE_SENSITIVE_AUTH_MATCH.getValue());
    }

    public static List<String> getIgnoreCase(Map<String, List<String>> params, String name) {
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
