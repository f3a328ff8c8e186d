package com.norvanix.util.stream;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class StreamNameUtils {
    private StreamNameUtils() {
    }

    /** A stream name as a request path gives it, URL-decoded: {@code rtsp%3A%2F%2Fhost%2Fcam} is {@code rtsp://host/cam}. */
    public static String normalize(String name) {
        // Decoding turns "+" into a space; trim then drops spaces at either end.
        return URLDecoder.decode(name, StandardCharsets.UTF_8).trim();
    }

    /** The name of the stream a provider or request names. */
    public static String getStreamName(String name) {
        // The same as normalize.
        return normalize(name);
    }
}
