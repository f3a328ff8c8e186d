package com.norvanix.server.hls.http;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http2.Http2FrameStream;
import io.netty.handler.codec.http2.Http2Headers;

/**
 * A player's request that waits for its answer: its channel, the HTTP/2 stream it came on (null over
 * HTTP/1.1) and what answers it on that stream.
 */
public class PendingRequest {
    /** Answers a request on its HTTP/2 stream. */
    public interface Responder {
        void sendResponse(ChannelHandlerContext ctx, FullHttpRequest request, String contentType, byte[] content);

        void sendEmptyResponse(ChannelHandlerContext ctx, FullHttpRequest request, Http2Headers headers);
    }

    private final ChannelHandlerContext context;
    private final Http2FrameStream http2Stream;
    private final FullHttpRequest request;
    /**
     * Null until set; Http2RequestHandler sets it before routing.
     */
    private Responder responder;

    /**
     * streamId is not stored.
     */
    public PendingRequest(ChannelHandlerContext context, int streamId, Http2FrameStream http2Stream,
                          FullHttpRequest request) {
        this.context = context;
        this.http2Stream = http2Stream;
        this.request = request;
    }

    public ChannelHandlerContext getContext() {
        return context;
    }

    public Http2FrameStream getHttp2Stream() {
        return http2Stream;
    }

    public FullHttpRequest getRequest() {
        return request;
    }

    public Responder getResponder() {
        return responder;
    }

    public void setResponder(Responder responder) {
        this.responder = responder;
    }
}
