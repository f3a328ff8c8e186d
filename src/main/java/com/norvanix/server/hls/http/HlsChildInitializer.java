/*
 * Builds the pipeline of each accepted socket. With no TLS context it adds the HTTP/1.1 chain at
 * once. With a context it adds the TLS handler and an ALPN handler. Once the handshake settles on
 * a protocol, that handler adds either the HTTP/2 frame codec with Http2RequestHandler or the
 * HTTP/1.1 chain.
 */
package com.norvanix.server.hls.http;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http2.Http2FrameCodecBuilder;
import io.netty.handler.ssl.ApplicationProtocolNames;
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler;
import io.netty.handler.ssl.SslContext;

/**
 * The pipeline of an LL-HLS connection: HTTP/1.1, or with TLS whichever of HTTP/2 and HTTP/1.1 ALPN
 * picks.
 */
public class HlsChildInitializer extends ChannelInitializer<SocketChannel> {
    /**
     * The largest aggregated HTTP/1.1 request in bytes, 64 KiB; the aggregator rejects bigger
     * ones.
     */
    private static final int MAX_REQUEST_SIZE = 65536;

    private final SslContext sslCtx;

    /** @param sslCtx the TLS context, or null for plain HTTP/1.1 */
    public HlsChildInitializer(SslContext sslCtx) {
        this.sslCtx = sslCtx;
    }

    private static void http1(ChannelPipeline pipeline) {
        // The order matters: the codec turns bytes into HTTP parts, the aggregator joins them into
        // one FullHttpRequest, and only then does the handler see the request.
        pipeline.addLast(new HttpServerCodec(), new HttpObjectAggregator(MAX_REQUEST_SIZE), new HlsRequestHandler());
    }

    @Override
    protected void initChannel(SocketChannel channel) {
        if (sslCtx == null) {
            http1(channel.pipeline());
            return;
        }
        channel.pipeline().addLast(sslCtx.newHandler(channel.alloc()),
                new ApplicationProtocolNegotiationHandler(ApplicationProtocolNames.HTTP_1_1) {
                    @Override
                    protected void configurePipeline(ChannelHandlerContext ctx, String protocol) {
                        if (ApplicationProtocolNames.HTTP_2.equals(protocol)) {
                            ctx.pipeline().addLast(Http2FrameCodecBuilder.forServer().build(), new Http2RequestHandler());
                        } else {
                            http1(ctx.pipeline());
                        }
                    }
                });
    }
}
