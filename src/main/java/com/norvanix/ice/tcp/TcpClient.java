/*
 * Active side of a TCP candidate, built on a Netty 3 client bootstrap with an NIO or blocking-IO
 * factory chosen by setting and bound to a fixed local address. It installs a mux pipeline built
 * from the component's STUN stack, with itself as the handler. connect blocks until the attempt
 * completes and stores the channel only on success. Sending, address queries, mux setup and
 * decoder notification all act on that channel and log, return null or do nothing while it is
 * absent. Incoming messages go to the owner's upstream handler, and close closes the channel and
 * releases the executors.
 */
package com.norvanix.ice.tcp;

import com.norvanix.concurrent.NamingThreadFactory;
import com.norvanix.srtp.AddressPair;
import com.norvanix.ice.Component;
import com.norvanix.ice.DecoderReadyEvent;
import com.norvanix.ice.mux.MuxDecoder;
import com.norvanix.ice.mux.MuxEncoder;
import com.norvanix.ice.mux.MuxPipelineFactory;
import com.norvanix.sdk.setting.Settings;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.oio.OioClientSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP client socket
 */
public class TcpClient extends SimpleChannelUpstreamHandler implements TcpTransport {

    private static final Logger log = LoggerFactory.getLogger("TcpClient");
    private final ClientBootstrap bootstrap;
    private final SimpleChannelUpstreamHandler upstreamHandler;
    /**
     * Volatile because the connect listener sets it on a Netty thread while other threads read it.
     */
    private volatile Channel channel = null;

    /**
     * Create TCP client
     *
     * @param localAddress    address of binding
     * @param component       ICE component providing the STUN stack
     * @param upstreamHandler handler of receive messages
     */
    public TcpClient(InetSocketAddress localAddress, Component component, SimpleChannelUpstreamHandler upstreamHandler) {
        this.upstreamHandler = upstreamHandler;
        ChannelFactory factory;
        if (Settings.ICE_TCP_NIO.getValue()) {
            factory = new NioClientSocketChannelFactory(
                    Executors.newCachedThreadPool(new NamingThreadFactory("TcpClient-BOSS-" + localAddress.toString())),
                    Executors.newCachedThreadPool(new NamingThreadFactory("TcpClient-" + localAddress.toString())));
        } else {
            factory = new OioClientSocketChannelFactory(
                    Executors.newCachedThreadPool(new NamingThreadFactory("TcpClient-" + localAddress.toString())));
        }
        bootstrap = new ClientBootstrap(factory);
        // Ten seconds; when it expires Netty fails the connect future, which releases the latch in
        // connect.
        bootstrap.setOption("connectTimeoutMillis", 10000);
        // The connection starts from the same local address and port the family's server used
        // before it was replaced.
        bootstrap.setOption("localAddress", localAddress);
        // Water marks bound how much unsent data queues before Netty marks the channel unwritable.
        bootstrap.setOption("writeBufferHighWaterMark", Settings.ICE_TCP_CHANNEL_HIGH_WATER_MARK.getValue());
        bootstrap.setOption("writeBufferLowWaterMark", Settings.ICE_TCP_CHANNEL_LOW_WATER_MARK.getValue());
        bootstrap.setPipelineFactory(
                new MuxPipelineFactory(this,
                        component.getParentStream().getParentAgent().getStunStack()));
    }

    /**
     * Connect to server
     *
     * @param host server IP
     * @param port server port
     */
    public void connect(String host, int port) {
        ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port));
        CountDownLatch latch = new CountDownLatch(1);
        // The latch is counted down on both success and failure, so connect always returns once
        // the attempt ends; on failure channel stays null and later sends are logged and dropped.
        future.addListener(f -> {
            if (f.isSuccess()) {
                channel = f.getChannel();
            } else {
                log.error("Failed to connect to " + host + " port " + port);
            }
            latch.countDown();
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            // If interrupted, connect returns without waiting, and the listener can still set
            // channel later.
            log.error("Failed to connect to " + host + " port " + port + ", interrupted");
        }
    }

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        // Forwards to the handler supplied by the owner, which for StunTcpSocket is its shared
        // ReceiveHandler.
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
    public void send(Object data) {
        if (channel != null) {
            channel.write(data);
        } else {
            log.error("Failed to send, channel is not available");
        }
    }

    @Override
    public void close() {
        // Reported as 0 when no channel was ever connected.
        Integer id = 0;
        if (channel != null) {
            id = channel.getId();
            log.error("Close channel " + id);
            channel.close();
        }
        log.error("Release external resources, " + id);
        // Shuts down the bootstrap's executors, so this instance cannot connect again after close.
        bootstrap.releaseExternalResources();
    }

    @Override
    public SocketAddress getRemoteAddress2() {
        if (channel != null) {
            return channel.getRemoteAddress();
        } else {
            return null;
        }
    }

    @Override
    public SocketAddress getLocalAddress2() {
        if (channel != null) {
            return channel.getLocalAddress();
        } else {
            return null;
        }
    }

    @Override
    public void configureMux(AddressPair addressPair) {
        if (channel != null) {
            // Handlers are found by the pipeline names "mux_decoder" and "mux_encoder"; one
            // AddressPair supplies both directions.
            MuxDecoder decoder = ((MuxDecoder) channel.getPipeline().get("mux_decoder"));
            decoder.setSrtpDecryptor(addressPair.getSrtp());
            decoder.setSrtcpDecryptor(addressPair.getSrtcp());

            MuxEncoder encoder = ((MuxEncoder) channel.getPipeline().get("mux_encoder"));
            encoder.setSrtpEncryptor(addressPair.getSrtp());
            encoder.setSrtcpEncryptor(addressPair.getSrtcp());
        }
    }

    @Override
    public void notifyDecoderReady() {
        if (channel != null) {
            // Sends the event upstream through the channel's pipeline, so its handlers receive it
            // as an inbound message.
            Channels.fireMessageReceived(channel, new DecoderReadyEvent());
        }
    }
}
