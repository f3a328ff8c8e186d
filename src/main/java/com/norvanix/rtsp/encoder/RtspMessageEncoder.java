/*
 * Encodes outgoing RTSP traffic. Interleaved media packets are written as raw buffers, and every
 * other message goes through the inherited HTTP message encoding.
 */
package com.norvanix.rtsp.encoder;

import com.norvanix.rtsp.RtspInterleavedDataPacket;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpMessageEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RtspMessageEncoder extends HttpMessageEncoder {
    private static Logger logger = LoggerFactory.getLogger("RtspMessageEncoder");

    /**
     * The interleaved-packet check must come first because the packets carry no HTTP headers for
     * the superclass to encode.
     */
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        //encode media data without additional processing
        if (msg instanceof RtspInterleavedDataPacket) {
            logger.trace("Got request to encode RtspInterleavedDataPacket");
            return ((RtspInterleavedDataPacket)msg).toBuffer();
        }

        //encode ordinary rtsp packet
        logger.trace("Got request to encode ordinary rtsp packet");
        return super.encode(ctx, channel, msg);
    }
}
