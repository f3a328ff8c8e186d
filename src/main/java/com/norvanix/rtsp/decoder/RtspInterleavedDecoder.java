/*
 * Cuts the bytes of an RTSP connection into whole messages. A frame that starts with $ becomes an
 * RtspInterleavedDataPacket. Anything else is read as an RTSP text message: its header up to the
 * blank line, plus a Content-Length body, which is then handed whole to a response or request
 * decoder. Returning null leaves the bytes unread, so decode runs again when more data arrives.
 */
package com.norvanix.rtsp.decoder;

import com.norvanix.rtsp.RtspInterleavedDataPacket;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.handler.codec.rtsp.RtspRequestDecoder;
import org.jboss.netty.handler.codec.rtsp.RtspResponseDecoder;

/**
 * Splits an RTSP connection into its messages: {@code $}-framed interleaved packets, and RTSP
 * responses and requests, which netty's RTSP decoders read.
 */
public class RtspInterleavedDecoder extends FrameDecoder {
    private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

    private final DecoderEmbedder<Object> responses = new DecoderEmbedder<>(new RtspResponseDecoder());
    private final DecoderEmbedder<Object> requests = new DecoderEmbedder<>(new RtspRequestDecoder());

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) {
        int start = buffer.readerIndex();
        // Four bytes is the size of an interleaved header; with fewer, neither kind of frame can
        // be recognised yet.
        if (buffer.readableBytes() < 4) {
            return null;
        }
        if (buffer.getByte(start) == RtspInterleavedDataPacket.MAGIC) {
            // The length is the big-endian 16-bit field after $ and the channel byte; for 24 00 00
            // 0C the frame needs 4 + 12 = 16 readable bytes before anything is consumed.
            int length = buffer.getUnsignedShort(start + 2);
            if (buffer.readableBytes() < 4 + length) {
                return null;
            }
            int dataChannel = buffer.getUnsignedByte(start + 1);
            buffer.skipBytes(4);
            return new RtspInterleavedDataPacket(dataChannel, buffer.readBytes(length));
        }
        int headerEnd = indexOf(buffer, start);
        if (headerEnd < 0) {
            return null;
        }
        String header = buffer.toString(start, headerEnd - start, StandardCharsets.ISO_8859_1);
        // The message spans the header, the CRLFCRLF and the body; a 100-byte header with
        // Content-Length 20 needs 100 + 4 + 20 = 124 bytes.
        int length = headerEnd + HEADER_END.length - start + contentLength(header);
        if (buffer.readableBytes() < length) {
            return null;
        }
        // A status line begins with the protocol version, while a request line begins with its
        // method.
        DecoderEmbedder<Object> decoder = header.startsWith("RTSP/") ? responses : requests;
        decoder.offer(buffer.readBytes(length));
        return decoder.poll();
    }

    private static int indexOf(ChannelBuffer buffer, int from) {
        // Stops at the last index where four bytes still fit and returns the absolute index of the
        // blank line's first CR.
        for (int i = from; i <= buffer.writerIndex() - HEADER_END.length; i++) {
            if (buffer.getByte(i) == '\r' && buffer.getByte(i + 1) == '\n' && buffer.getByte(i + 2) == '\r'
                    && buffer.getByte(i + 3) == '\n') {
                return i;
            }
        }
        return -1;
    }

    private static int contentLength(String header) {
        for (String line : header.split("\r\n")) {
            // Header names match in any case and the first matching line wins; a value that is not
            // a number throws NumberFormatException out of decode.
            if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                return Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
            }
        }
        return 0;
    }
}
