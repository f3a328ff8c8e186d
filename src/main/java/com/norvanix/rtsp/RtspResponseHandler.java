/*
 * Dispatches decoded RTSP traffic from a Netty 3 channel to one RemoteClient: responses, requests
 * and interleaved media packets each go to their own client method, and anything else is logged
 * and dropped. Exceptions whose cause is an IllegalArgumentException are swallowed, and all others
 * get the superclass's default handling.
 */
package com.norvanix.rtsp;

import com.norvanix.server.client.IClient;
import com.norvanix.server.remote.rtsp.RemoteClient;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspResponseHandler extends SimpleChannelUpstreamHandler {
    private static Logger logger = LoggerFactory.getLogger("RtspResponseHandler");
    private RemoteClient client;

    public RtspResponseHandler(IClient client) {
        // The cast throws ClassCastException when the given IClient is not a RemoteClient, so the
        // handler cannot be built for other client types.
        this.client = (RemoteClient)client;
    }

    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        // The guard keeps the message from being turned into a string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("messageReceived " + e.getMessage().toString());
        }

        Object msg = e.getMessage();
        //RTSP response received
        if (msg instanceof DefaultHttpResponse) {
            DefaultHttpResponse response = (DefaultHttpResponse)msg;
            client.handleResponse(response);
        //RTSP request received
        } else if (msg instanceof DefaultHttpRequest) {
            DefaultHttpRequest request = (DefaultHttpRequest)msg;
            client.handleRequest(request);
        //Media data received
        } else if (msg instanceof RtspInterleavedDataPacket) {
            client.handleInterleavedPacket((RtspInterleavedDataPacket)msg);
        } else {
            logger.warn("Received unknown message type " + msg.getClass().getName() + ", silently dropping.");
        }
    }

    /**
     * Because the IllegalArgumentException branch is empty, such errors end here and never reach
     * later handlers.
     */
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        //on IllegalArgumentException just ignore
        if (e.getCause() instanceof IllegalArgumentException) {
        } else {
            super.exceptionCaught(ctx, e);
        }
    }
}
