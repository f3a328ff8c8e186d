/*
 * Passive side of a TCP candidate: a Netty 3 server bootstrap that binds in its constructor and
 * keeps the listening channel and every accepted connection in one channel group. The first
 * accepted connection whose message reaches messageReceived becomes the nominated context.
 * Sending, the remote address, mux setup and decoder notification use only that connection, while
 * messages from any connection still go to the upstream handler. close closes every grouped
 * channel and then releases the executors.
 */
package com.norvanix.ice.tcp;

import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.srtp.AddressPair;
import com.norvanix.ice.Component;
import com.norvanix.ice.DecoderReadyEvent;
import com.norvanix.ice.mux.MuxDecoder;
import com.norvanix.ice.mux.MuxEncoder;
import com.norvanix.ice.mux.MuxPipelineFactory;
import com.norvanix.sdk.setting.Settings;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.channel.socket.oio.OioServerSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP server socket
 */
public class TcpServer extends SimpleChannelUpstreamHandler implements TcpTransport {
    private static final Logger log = LoggerFactory.getLogger("TcpServer");
    private final ServerBootstrap bootstrap;
    private final Channel serverChannel;
    /**
     * Set once, from the first connection that delivers a message, and never cleared or replaced
     * afterwards.
     */
    private ChannelHandlerContext nominatedContext;
    /**
     * Holds the listening channel and every opened child, so close reaches all of them.
     */
    private final ChannelGroup channelGroup;
    private final SimpleChannelUpstreamHandler upstreamHandler;

    /**
     * Creates TCP server
     *
     * @param localAddress    address to bind
     * @param component       ICE component providing the STUN stack
     * @param upstreamHandler handler of receive messages
     */
    TcpServer(InetSocketAddress localAddress, Component component, SimpleChannelUpstreamHandler upstreamHandler) {
        this.upstreamHandler = upstreamHandler;
        channelGroup = new DefaultChannelGroup(localAddress.toString());
        ChannelFactory factory;
        // NIO or blocking IO, chosen by setting; both use executors named ICE-TCP-BOSS and
        // ICE-TCP.
        if (Settings.ICE_TCP_NIO.getValue()) {
            factory = new NioServerSocketChannelFactory(
                    ExecutorFactory.create("ICE-TCP-BOSS"),
                    ExecutorFactory.create("ICE-TCP"));
        } else {
            factory = new OioServerSocketChannelFactory(
                    ExecutorFactory.create("ICE-TCP-BOSS"),
                    ExecutorFactory.create("ICE-TCP"));
        }
        bootstrap = new ServerBootstrap(factory);
        bootstrap.setPipelineFactory(
                new MuxPipelineFactory(this,
                        component.getParentStream().getParentAgent().getStunStack()));

        // The child options apply to accepted connections, not the listening socket; tcpNoDelay
        // sends small frames without Nagle delay.
        bootstrap.setOption("child.tcpNoDelay", true);
        bootstrap.setOption("child.keepAlive", true);
        // Socket buffer sizes and write water marks come from settings and apply to each accepted
        // connection.
        bootstrap.setOption("child.sendBufferSize", Settings.ICE_TCP_SEND_BUFFER_SIZE.getValue());
        bootstrap.setOption("child.receiveBufferSize", Settings.ICE_TCP_RECEIVE_BUFFER_SIZE.getValue());
        bootstrap.setOption("child.writeBufferHighWaterMark", Settings.ICE_TCP_CHANNEL_HIGH_WATER_MARK.getValue());
        bootstrap.setOption("child.writeBufferLowWaterMark", Settings.ICE_TCP_CHANNEL_LOW_WATER_MARK.getValue());

        // Binds synchronously in the constructor; a bind failure releases the executors and
        // surfaces here as an exception.
        try {
            serverChannel = bootstrap.bind(localAddress);
        } catch (RuntimeException e) {
            bootstrap.releaseExternalResources();
            throw e;
        }
        // Added after a successful bind so close also shuts the listening port.
        channelGroup.add(serverChannel);
    }

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        // Example: if connections A and B are accepted and B's first message arrives first, B is
        // nominated. A's messages still go upstream, but every send goes to B.
        if (nominatedContext == null) {
            if (log.isDebugEnabled()) {
                log.debug("Nominate channel " + ctx.getChannel().getRemoteAddress());
            }
            nominatedContext = ctx;
        }
        upstreamHandler.messageReceived(ctx, e);
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) throws Exception {
        log.error("Got exception", e.getCause());
    }

    @Override
    public void channelConnected(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        log.info("Channel connected " + ctx.getChannel().getRemoteAddress());
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // Every channel this handler sees open is added to the group for closing later.
        channelGroup.add(e.getChannel());
    }

    @Override
    public void send(Object data) {
        // Data is written only while the nominated channel is open; otherwise it is dropped, with
        // a log entry only when debug logging is on.
        if (nominatedContext != null && nominatedContext.getChannel().isOpen()) {
            Channels.write(nominatedContext.getChannel(), data);
        } else {
            if (log.isDebugEnabled()) {
                if (nominatedContext == null) {
                    log.debug("Failed to send, channel is not available");
                } else {
                    log.debug("Failed to send, channel " + nominatedContext.getChannel().getLocalAddress() + "/" + nominatedContext.getChannel().getRemoteAddress() + " is not available");
                }
            }
        }
    }

    @Override
    public void close() {
        // Blocks until every grouped channel has closed before the executors those channels run on
        // are released.
        channelGroup.close().awaitUninterruptibly();
        bootstrap.releaseExternalResources();
    }

    @Override
    public SocketAddress getRemoteAddress2() {
        // Null until a connection has been nominated.
        if (nominatedContext != null) {
            return nominatedContext.getChannel().getRemoteAddress();
        } else {
            return null;
        }
    }

    @Override
    public SocketAddress getLocalAddress2() {
        // The listening channel's address, not the nominated connection's local address.
        return serverChannel.getLocalAddress();
    }

    @Override
    public void configureMux(AddressPair addressPair) {
        if (nominatedContext != null) {
            // Handlers are found by the names "mux_decoder" and "mux_encoder" in the nominated
            // connection's pipeline; other connections are not configured.
            MuxDecoder decoder = ((MuxDecoder) nominatedContext.getPipeline().get("mux_decoder"));
            decoder.setSrtpDecryptor(addressPair.getSrtp());
            decoder.setSrtcpDecryptor(addressPair.getSrtcp());

            MuxEncoder encoder = ((MuxEncoder) nominatedContext.getPipeline().get("mux_encoder"));
            encoder.setSrtpEncryptor(addressPair.getSrtp());
            encoder.setSrtcpEncryptor(addressPair.getSrtcp());
        }
    }

    @Override
    public void notifyDecoderReady() {
        if (nominatedContext != null) {
            // The event enters the nominated connection's pipeline as an inbound message, the same
            // way received data does.
            Channels.fireMessageReceived(nominatedContext.getChannel(), new DecoderReadyEvent());
        }
    }
}
