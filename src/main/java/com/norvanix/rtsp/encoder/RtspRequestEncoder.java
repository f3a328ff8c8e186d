/*
 * Writes the first line of an outgoing RTSP message: the request line for a request, otherwise the
 * status line of an answer.
 */
package com.norvanix.rtsp.encoder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.http.HttpMessage;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

/**
 * Encodes the RTSP client's requests, and its answers to the requests of the server.
 */
public class RtspRequestEncoder extends RtspMessageEncoder {
    @Override
    protected void encodeInitialLine(ChannelBuffer buf, HttpMessage message) {
        String line;
        if (message instanceof HttpRequest) {
            HttpRequest request = (HttpRequest) message;
            line = request.getMethod() + " " + request.getUri() + " " + request.getProtocolVersion();
        } else {
            // Any message that is not a request is cast to a response; its status prints as code
            // and reason, giving for example RTSP/1.0 200 OK.
            line = message.getProtocolVersion() + " " + ((HttpResponse) message).getStatus();
        }
        encodeAscii(line + "\r\n", buf);
    }
}
