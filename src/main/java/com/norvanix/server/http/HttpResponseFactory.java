/*
 * Builds full HTTP/1.1 responses whose body wraps the given bytes, with Content-Length set from
 * the array length; create gives a response with no body and a length of 0.
 */
package com.norvanix.server.http;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

public final class HttpResponseFactory {
    private HttpResponseFactory() {
    }

    /** An HTTP/1.1 response with no body. */
    public static FullHttpResponse create(HttpResponseStatus status) {
        return createWithContent(status, new byte[0]);
    }

    public static FullHttpResponse createWithContent(HttpResponseStatus status, byte[] content) {
        // wrappedBuffer shares the array rather than copying it, so callers must not change the
        // array before the response is written.
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(content));
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, content.length);
        return response;
    }
}
