/*
 * Logs each received message event and each channel connection at info level and does nothing else
 * with them. Neither override calls the superclass or forwards the event, so both kinds of event
 * end here.
 */
package com.norvanix.ice.mux;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP Handler
 *
 */
public class IceTcpHandler extends SimpleChannelUpstreamHandler {
    private static final Logger LOG = LoggerFactory.getLogger("IceTcpHandler");
    
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        LOG.info("" + e);
    }
    
    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        LOG.info("Channel connected " + ctx.getChannel());
    }
}
