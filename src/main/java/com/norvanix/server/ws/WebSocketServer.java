/*
 * Starts a Netty 4 WebSocket listener and returns its bound channel. Each connection's pipeline
 * decodes HTTP, aggregates requests and performs the upgrade on path "/". After that it passes
 * data frames to ClientHandler, which logs connects, text messages and disconnects and closes a
 * connection on any error. start blocks until the bind has finished.
 */
package com.norvanix.server.ws;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The WebSocket endpoint clients connect to: the HTTP upgrade on {@code /}, pings and closes are
 * answered by netty's protocol handler; each client's messages are read on its channel.
 */
public final class WebSocketServer {
    private static final Logger log = LoggerFactory.getLogger("WebSocketServer");
    /**
     * Caps both an aggregated HTTP request and a single WebSocket frame payload, in bytes.
     */
    private static final int MAX_MESSAGE_SIZE = 65536;

    private WebSocketServer() {
    }

    /** Binds the endpoint and returns once it listens. */
    public static Channel start(InetSocketAddress address) throws IOException {
        // One thread accepts connections; the worker group uses Netty's default thread count for
        // the connections' I/O.
        EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        // Order matters: the codec and the aggregator come first, so the protocol
                        // handler gets a full HTTP request for the handshake. After the upgrade it
                        // answers control frames itself and passes data frames on. No subprotocols
                        // are offered, and extensions are allowed.
                        channel.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(MAX_MESSAGE_SIZE),
                                new WebSocketServerProtocolHandler("/", null, true, MAX_MESSAGE_SIZE),
                                new ClientHandler());
                    }
                });
        try {
            // sync waits for the bind and rethrows its failure, which is caught below.
            Channel channel = bootstrap.bind(address).sync().channel();
            log.info("WebSocket endpoint listens on {}", address);
            return channel;
        } catch (Exception e) {
            // Both groups are shut down on failure, so no event-loop threads stay behind.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            throw new IOException("Can not bind WebSocket endpoint on " + address, e);
        }
    }

    private static final class ClientHandler extends SimpleChannelInboundHandler<WebSocketFrame> {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object event) throws Exception {
            // The protocol handler fires HandshakeComplete once the upgrade succeeds; the event is
            // still passed on so later handlers see it.
            if (event instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
                log.info("Client connected from {}", ctx.channel().remoteAddress());
            }
            super.userEventTriggered(ctx, event);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) {
            // Only text frames are read; binary and continuation frames are dropped, and
            // SimpleChannelInboundHandler releases every frame after this method.
            if (frame instanceof TextWebSocketFrame) {
                log.debug("Message from {}: {}", ctx.channel().remoteAddress(), ((TextWebSocketFrame) frame).text());
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            log.debug("Client {} disconnected", ctx.channel().remoteAddress());
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.warn("Closing client {}: {}", ctx.channel().remoteAddress(), cause.getMessage());
            // Any error on a connection closes that connection instead of passing the exception
            // further.
            ctx.close();
        }
    }
}
