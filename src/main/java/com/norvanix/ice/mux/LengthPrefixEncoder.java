/*
 * Frames outgoing byte buffers for a stream transport by putting a 2-byte big-endian payload
 * length in front of them. Other messages and non-message events pass down unchanged.
 */
package com.norvanix.ice.mux;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Add 2 byte frame length prefix to packet to send in TCP mode
 *
 */
public class LengthPrefixEncoder implements ChannelDownstreamHandler {
    private static final Logger LOG = LoggerFactory.getLogger("LengthFieldBasedEncoder");
    
    @Override
    public void handleDownstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        if (!(e instanceof MessageEvent)) {
            ctx.sendDownstream(e);
            return;
        }

        if (LOG.isDebugEnabled()) LOG.debug("Send evt " + e);

        MessageEvent evt = (MessageEvent)e;
        if (evt.getMessage() instanceof ChannelBuffer) {
            ChannelBuffer buffer = (ChannelBuffer)evt.getMessage();
            // The wrapped array has room for the 2-byte length plus the payload. For example, 100
            // readable bytes give a 102-byte frame that starts 0x00 0x64.
            ChannelBuffer framed = ChannelBuffers.wrappedBuffer(new byte[buffer.readableBytes() + 2]);
            // A wrapped buffer starts with its writer index at its capacity. It is reset to 0 here
            // because otherwise the writes below would find no writable space.
            framed.writerIndex(0);            
            framed.writeShort(buffer.readableBytes());
            // Copies the payload and moves the source buffer's reader index to its end.
            framed.writeBytes(buffer);
            // The framed buffer replaces the original but keeps the original future, so the
            // caller's completion follows the framed write.
            Channels.write(ctx, evt.getFuture(), framed);
        } else {
            ctx.sendDownstream(e);
        }
    }
}
