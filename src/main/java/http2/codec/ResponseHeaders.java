package http2.codec;

import io.netty.handler.codec.http2.DefaultHttp2Headers;

/**
 * The status and headers of a response, as HTTP/2 writes them.
 */
public class ResponseHeaders extends DefaultHttp2Headers {
}
