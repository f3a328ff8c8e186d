/*
 * Feeds an RTSP response, an interleaved binary packet and an RTSP request through
 * RtspInterleavedDecoder in two reads split mid-packet. It checks that each message is emitted
 * only once complete, and in order.
 */
package com.norvanix.rtsp.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvanix.rtsp.RtspInterleavedDataPacket;

import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.junit.Test;

public class RtspInterleavedDecoderTest {
    @Test
    public void splitsMessagesAndInterleavedPacketsAcrossReads() {
        DecoderEmbedder<Object> decoder = new DecoderEmbedder<>(new RtspInterleavedDecoder());
        String response = "RTSP/1.0 200 OK\r\nCSeq: 2\r\nContent-Length: 3\r\n\r\nv=0";
        // Interleaved frame: '$', channel 2, a 16-bit big-endian length of 3, then three payload
        // bytes.
        byte[] packet = {'$', 2, 0, 3, (byte) 0x80, 96, 1};
        String request = "GET_PARAMETER rtsp://127.0.0.1/test RTSP/1.0\r\nCSeq: 9\r\n\r\n";
        // ISO-8859-1 maps each char to exactly one byte, so string lengths equal byte offsets and
        // the 0x80 byte survives the round trip.
        byte[] all = (response + new String(packet, StandardCharsets.ISO_8859_1) + request)
                .getBytes(StandardCharsets.ISO_8859_1);
        // the first read ends inside the interleaved packet
        decoder.offer(ChannelBuffers.wrappedBuffer(all, 0, response.length() + 5));
        // The first read covers the response and 5 of the packet's 7 bytes ('$', channel, two
        // length bytes, one payload byte), so only the response can be decoded and the next poll
        // returns null.
        HttpResponse decoded = (HttpResponse) decoder.poll();
        assertEquals(200, decoded.getStatus().getCode());
        assertEquals("v=0", decoded.getContent().toString(StandardCharsets.UTF_8));
        assertNull(decoder.poll());
        // The second read supplies the last two payload bytes and the whole request, so the packet
        // comes out with its full 3-byte payload, followed by the request.
        decoder.offer(ChannelBuffers.wrappedBuffer(all, response.length() + 5, all.length - response.length() - 5));
        RtspInterleavedDataPacket data = (RtspInterleavedDataPacket) decoder.poll();
        assertEquals(2, data.getChannel());
        assertEquals(3, data.getData().readableBytes());
        assertTrue(decoder.poll() instanceof HttpRequest);
    }
}
