/*
 * Turns each HTTP/2 request that ends with its headers frame into an HTTP/1.1-shaped
 * FullHttpRequest inside a PendingRequest, with a StreamResponder bound to that stream. It then
 * routes by path: playlists go to the stream's provider, segments come from a rendition in memory
 * or from the HLS folder, and other files come from the static folder when that is enabled. A
 * failed provider lookup answers not found and a runtime error answers an internal error.
 */
package com.norvanix.server.hls.http;

import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.ServerInstance;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.norvanix.server.hls.ConnectionRegistry;
import com.norvanix.server.hls.HlsStreamProvider2;
import com.norvanix.server.hls.http.PendingRequest.Responder;
import com.norvanix.util.stream.StreamNameUtils;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http2.DefaultHttp2DataFrame;
import io.netty.handler.codec.http2.DefaultHttp2HeadersFrame;
import io.netty.handler.codec.http2.Http2DataFrame;
import io.netty.handler.codec.http2.Http2FrameStream;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2HeadersFrame;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves LL-HLS over HTTP/2: each request stream becomes a {@link PendingRequest} whose responder
 * answers on that stream, routed as over HTTP/1.1.
 */
public class Http2RequestHandler extends ChannelDuplexHandler {
    private static final Logger log = LoggerFactory.getLogger("Http2RequestHandler");
    private static final String TS_CONTENT_TYPE = "video/mp2t";

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof Http2HeadersFrame) {
            Http2HeadersFrame headers = (Http2HeadersFrame) msg;
            // Only a headers frame that ends the stream becomes a request here; a request that
            // goes on with data frames is not routed.
            if (headers.isEndStream()) {
                // The method and path come from the HTTP/2 pseudo-headers, and the version is set
                // to HTTP/1.1 so the shared routing code can read it like any other request; the
                // body is empty.
                FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
                        HttpMethod.valueOf(headers.headers().method().toString()), headers.headers().path().toString(),
                        Unpooled.EMPTY_BUFFER);
                handle(new PendingRequest(ctx, headers.stream().id(), headers.stream(), request));
            }
        } else if (msg instanceof Http2DataFrame) {
            // Data frames are reference counted and end here, so they must be released or their
            // buffers leak.
            ReferenceCountUtil.release(msg);
        } else {
            super.channelRead(ctx, msg);
        }
    }

    private void handle(PendingRequest pending) {
        // Set before routing so that whatever answers the request, now or later, reaches this
        // HTTP/2 stream.
        pending.setResponder(new StreamResponder(pending.getHttp2Stream()));
        String uri = pending.getRequest().uri();
        // The query is cut off only to match the extension: /live/playlist.m3u8?_HLS_msn=5 gives
        // the path /live/playlist.m3u8, while uri keeps the query for the token and skip checks.
        String path = uri.split("\\?")[0];
        // Runs on every request; the group is a set, so a channel already in it is not added
        // twice.
        ConnectionRegistry.getInstance().addChannel(pending.getContext().channel());
        try {
            if (path.endsWith(".m3u8")) {
                handlePlaylist(pending, uri);
            } else if (path.endsWith(".ts")) {
                handleSegment(pending, path);
            } else if (Settings.HLS_STATIC_ENABLED.getValue()) {
                handleStatic(pending, path);
            } else {
                HttpResponses.sendNotFound(pending);
            }
        } catch (FormatNotSupportedException e) {
            log.warn("Failed to get HLS stream provider: {}", e.getMessage());
            HttpResponses.sendNotFound(pending);
        } catch (RuntimeException e) {
            log.error("Failed to answer {}", uri, e);
            HttpResponses.sendInternalError(pending);
        }
    }

    private void handlePlaylist(PendingRequest pending, String uri) throws FormatNotSupportedException {
        String streamName = HlsRequestHandler.parseStreamName(uri);
        // parseStreamName can give null or empty for a URI that names no stream.
        if (streamName == null || streamName.isEmpty()) {
            HttpResponses.sendNotFound(pending);
            return;
        }
        String token = HttpResponses.parseToken(uri);
        // Checked before getProvider, so with CDN on no provider is made for a refused stream.
        if (Settings.CDN_ENABLED.getValue() && !ServerInstance.getInstance().isAllowed(streamName, token)) {
            HttpResponses.sendUnauthorized(pending);
            return;
        }
        HlsStreamProvider2 provider = ConnectionRegistry.getInstance().getProvider(StreamNameUtils.normalize(streamName));
        // Touched before the access check, so this also happens for requests refused below.
        provider.touch();
        // With HLS auth on, a missing token is refused at once; otherwise the provider decides,
        // given the remote address as text as the session id.
        if (Settings.HLS_AUTH_ENABLED.getValue() && (token == null || !provider.checkAccess(
                HttpResponses.parseAppKey(uri), token, "" + pending.getContext().channel().remoteAddress()))) {
            HttpResponses.sendUnauthorized(pending);
            return;
        }
        // Any URI containing _HLS_skip anywhere gets the delta playlist.
        if (uri.contains("_HLS_skip")) {
            provider.handleDeltaRequest(pending);
        } else {
            provider.handleRequest(pending);
        }
    }

    private void handleSegment(PendingRequest pending, String path) throws FormatNotSupportedException {
        // A path starting with '/' splits with an empty first part: /cam1/abr/720p/seg5.ts gives
        // "", cam1, abr, 720p, seg5.ts, so parts[1] is the stream, parts[3] the label and the last
        // part the segment name.
        String[] parts = path.split("/");
        if (Settings.HLS_STORE_SEGMENT_IN_MEMORY.getValue()) {
            // Without ABR, or for a path lacking /abr/, the label is the stream name, and
            // getRendition then falls back to the stream's own rendition.
            String label = Settings.HLS_ABR_ENABLED.getValue() && path.contains(HlsStreamProvider2.ABR_PATH_MARKER)
                    ? parts[3] : parts[1];
            // getProvider makes a provider for an unknown name, so a segment request can create
            // one too.
            HlsStreamProvider2 provider = ConnectionRegistry.getInstance().getProvider(StreamNameUtils.normalize(parts[1]));
            // A provider with no writers yet, or no matching rendition, leads to a not-found
            // answer rather than an exception.
            byte[] segment = provider.getWriters() == null || provider.getRendition(label) == null ? null
                    : provider.getRendition(label).getRawSegment(parts[parts.length - 1]);
            if (segment != null) {
                HttpResponses.sendResponse(pending, TS_CONTENT_TYPE, segment);
            } else {
                HttpResponses.sendNotFound(pending);
            }
            return;
        }
        // Without in-memory segments, the file is looked up in the HLS folder under the server
        // home, using the encoded path.
        File file = new File(Config.getFullPath(Settings.HLS_DIR.getValue() + HttpResponses.encodePath(path)));
        sendFileOrNotFound(pending, file, TS_CONTENT_TYPE);
    }

    private void handleStatic(PendingRequest pending, String path) {
        // A path with a '..' part, split on '/' or '\', gets a bad-request answer before any file
        // is looked up.
        if (Arrays.asList(path.split("[/\\\\]")).contains("..")) {
            HttpResponses.sendBadRequest(pending);
            return;
        }
        File file = new File(Config.getFullPath(Settings.HLS_STATIC_DIR.getValue() + path));
        String contentType = null;
        try {
            // The type is probed only for an existing file; a null result or an IOException falls
            // back to application/octet-stream below.
            contentType = file.isFile() ? Files.probeContentType(file.toPath()) : null;
        } catch (IOException e) {
            log.debug("No content type for {}", file);
        }
        sendFileOrNotFound(pending, file, contentType == null ? "application/octet-stream" : contentType);
    }

    private static void sendFileOrNotFound(PendingRequest pending, File file, String contentType) {
        // Folders and missing files both answer not found.
        if (!file.isFile()) {
            HttpResponses.sendNotFound(pending);
            return;
        }
        // try-with-resources closes the file once sendFile returns; a failure opening or reading
        // it answers an internal error.
        try (RandomAccessFile rdFile = new RandomAccessFile(file, "r")) {
            HttpResponses.sendFile(pending, contentType, rdFile);
        } catch (IOException e) {
            HttpResponses.sendInternalError(pending);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Any error closes the whole connection, which ends every stream on it.
        log.warn("HTTP/2 connection failed: {}", cause.getMessage());
        ctx.close();
    }

    /** Answers on one HTTP/2 stream. */
    private static final class StreamResponder implements Responder {
        private final Http2FrameStream stream;

        private StreamResponder(Http2FrameStream stream) {
            this.stream = stream;
        }

        @Override
        public void sendResponse(ChannelHandlerContext ctx, FullHttpRequest request, String contentType, byte[] content) {
            // The headers go first without the end flag; the data frame, marked as the end, closes
            // the stream, and writeAndFlush sends both.
            ctx.write(new DefaultHttp2HeadersFrame(HttpResponses.buildHeaders(contentType, content.length)).stream(stream));
            ctx.writeAndFlush(new DefaultHttp2DataFrame(Unpooled.wrappedBuffer(content), true).stream(stream));
        }

        @Override
        public void sendEmptyResponse(ChannelHandlerContext ctx, FullHttpRequest request, Http2Headers headers) {
            // A headers-only answer: the end-of-stream flag closes the stream with no data frame.
            ctx.writeAndFlush(new DefaultHttp2HeadersFrame(headers, true).stream(stream));
        }
    }
}
