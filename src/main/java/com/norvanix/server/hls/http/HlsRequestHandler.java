/*
 * Serves HLS over Netty HTTP by routing each full request on its URI to a playlist, a media
 * segment or a static file, and answering any other path with a 404. Playlists are resolved to a
 * stream provider from ConnectionRegistry, checked against the CDN and HLS access rules, and then
 * handed to the provider as a PendingRequest so the provider writes the reply itself. Segments
 * come either from a provider's in-memory renditions or from files under the HLS directory,
 * depending on a setting. The static helpers build replies with CORS and keep-alive headers, and
 * each error helper closes the channel once its status is written.
 */
package com.norvanix.server.hls.http;

import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.RequestAuthUtils;
import com.norvanix.server.ServerInstance;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.norvanix.server.hls.ConnectionRegistry;
import com.norvanix.server.hls.HlsStreamProvider2;
import com.norvanix.server.http.HttpResponseFactory;
import com.norvanix.util.stream.StreamNameUtils;
import com.google.common.base.Strings;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslHandler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SimpleChannelInboundHandler releases each request after channelRead0 returns, so any code that
 * keeps the request past that point must retain it.
 */
public class HlsRequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
    private static final Logger log = LoggerFactory.getLogger(HlsRequestHandler.class);

    /**
     * When this map is non-empty, its entries replace the default CORS headers in buildResponse.
     */
    private static final Map<String, String> customHeaders = new HashMap<>();

    private static final String TS_CONTENT_TYPE = "video/mp2t";
    private static final String M3U8_SUFFIX = ".m3u8";
    private static final String TS_SUFFIX = ".ts";
    private static final String ANY_ORIGIN = "*";
    private static final String SLASH = "/";
    /**
     * Sent as Access-Control-Max-Age, which is the number of seconds a browser may cache a
     * preflight result.
     */
    private static final String MAX_AGE = String.valueOf(3000);
    /**
     * LL-HLS query parameter that asks for a delta playlist skipping older segments.
     */
    private static final String SKIP_PARAM = "_HLS_skip";


    @Override
    public void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
        // The channel is registered on every request, before any routing or error reply.
        ConnectionRegistry.getInstance().addChannel(ctx.channel());

        String uri = request.uri();
        String[] arr = uri.split(SLASH);
        // Takes the next-to-last path segment. For "/s/index.m3u8" that is "s"; a URI with fewer
        // than two segments names no stream.
        String streamName = arr.length < 2 ? "" : arr[arr.length - 2];
        // The request is wrapped before routing, but only the playlist branch uses the wrapper.
        PendingRequest pending = new PendingRequest(ctx, 0, null, request);
        try {
            // A top-level path names no stream: it is routed without a provider.
            HlsStreamProvider2 provider = streamName.isEmpty() ? null : findStreamProvider(streamName);
            if (provider != null) {
                // touch is called for any request whose stream resolves to a provider, whether it
                // asks for a playlist, a segment or a static file.
                provider.touch();
            }
            // This uses contains rather than endsWith, so a playlist URI with a query string still
            // matches. A segment URI must end in .ts, so a segment URI with a query string falls
            // through to the later branches.
            if (uri.contains(M3U8_SUFFIX)) {
                handleM3u8(pending, request, channelKey(ctx.channel()));
            } else if (uri.endsWith(TS_SUFFIX)) {
                handleSegment(ctx, request);
            } else if (Settings.HLS_STATIC_ENABLED.getValue()) {
                handleStatic(ctx, request);
            } else {
                log.warn("Unrecognized request " + uri);
                resourceNotFound(ctx);
            }
        } catch (FormatNotSupportedException e){
            log.warn("Failed to get HLS stream provider: " + e.getMessage());
            resourceNotFound(ctx);
        }
    }

    /**
     * Answers a playlist request in a fixed order: stream name, CDN permission, provider lookup,
     * HLS token check, then delegation. Each failed step sends its own error and returns, so this
     * method writes at most one response.
     */
    private void handleM3u8(PendingRequest pending, FullHttpRequest request, String channelKey) throws FormatNotSupportedException {
        ChannelHandlerContext ctx = pending.getContext();
        // This takes the first path segment, unlike channelRead0. For /live/abr/index.m3u8 it
        // gives live, while channelRead0 looked up abr.
        String streamName = parseStreamName(request.uri());
        if (streamName == null || streamName.isEmpty()) {
            log.warn("Failed to parse stream name from " + request.uri());
            resourceNotFound(ctx);
            return;
        }

        // The token is read before either check because both the CDN rule and the HLS auth check
        // use it; it may be null.
        String authToken = RequestAuthUtils.extractToken(request);

        // With CDN mode on, the server instance decides per stream and token, and a refusal ends
        // in 401 before any provider lookup.
        if (Settings.CDN_ENABLED.getValue() && !ServerInstance.getInstance().isAllowed(streamName, authToken)){
            unauthorizedResponse(ctx);
            return;
        }

        HlsStreamProvider2 provider;
        try {
            // The provider is looked up again by the parsed name, which findStreamProvider
            // normalizes.
            provider = this.findStreamProvider(streamName);
        } catch (FormatNotSupportedException ex){
            log.warn("Failed to get HLS stream provider: " + ex.getMessage());
            resourceNotFound(ctx);
            return;
        }

        // Without a provider there is nothing to authorize: the 404 branch below answers.
        if (Settings.HLS_AUTH_ENABLED.getValue() && provider != null) {
            String hash = RequestAuthUtils.extractHash(request);
            // A missing token fails at once. Otherwise the provider checks the hash and token
            // together with the key built from this connection's socket addresses.
            if (authToken == null || !provider.checkAccess(hash, authToken, channelKey)) {
                unauthorizedResponse(ctx);
                return;
            }
        }

        if (provider != null) {
            // A request carrying the skip parameter anywhere in the URI goes to the delta handler;
            // from here on the provider owns the reply.
            if (request.uri().contains(SKIP_PARAM)) {
                provider.handleDeltaRequest(pending);
            } else {
                provider.handleRequest(pending);
            }
        } else {
            resourceNotFound(pending.getContext());
        }
    }

    /**
     * Serves a .ts segment from a provider's memory or from disk, chosen by
     * HLS_STORE_SEGMENT_IN_MEMORY. Both paths answer 404 when the segment is absent and follow the
     * request's keep-alive choice.
     */
    private void handleSegment(ChannelHandlerContext ctx, FullHttpRequest request) throws FormatNotSupportedException {
        if (Settings.HLS_STORE_SEGMENT_IN_MEMORY.getValue()) {
            String uri = request.uri();
            // Takes the first path segment without the normalization used for playlists. For
            // example, /live/index3.ts splits into "", live and index3.ts, so the stream is live
            // and the file name below is index3.ts.
            String streamName = request.uri().split(SLASH)[1];
            // With ABR on and the marker in the URI, the third element (the segment after the
            // stream name) names the rendition; otherwise the stream name does.
            String lable = Settings.HLS_ABR_ENABLED.getValue() && request.uri().contains(HlsStreamProvider2.ABR_PATH_MARKER) ?
                    request.uri().split(SLASH)[2] :
                    streamName;

            // The file name is everything after the last slash, including any query string.
            String segmentFileName = request.uri().substring(request.uri().lastIndexOf(SLASH) + 1);

            HlsStreamProvider2 hlsProvider = ConnectionRegistry.getInstance().getProvider(streamName);

            // A provider without writers is treated the same as a missing provider.
            if (hlsProvider != null && hlsProvider.getWriters() != null) {

                // A provider with no rendition for the label has no segment either.
                IFFHLSOutputWriter rendition = hlsProvider.getRendition(lable);
                byte[] segment = rendition != null ? rendition.getRawSegment(segmentFileName) : null;

                if (segment != null) {
                    // An HTTP/1.1 request without Connection: close keeps the channel open after
                    // the segment is sent.
                    boolean closeOnComplete = !isPersistent(request);
                    sendResource(ctx, request, TS_CONTENT_TYPE, segment, closeOnComplete);
                } else {
                    log.warn("Media segment " + request.uri() + " not found");
                    resourceNotFound(ctx);
                }
            } else {
                resourceNotFound(ctx);
            }
        } else {
            // Every non-empty URI segment goes through toIdentifier before being joined under
            // HLS_DIR, so the file looked up on disk is the mapped form of the request path.
            String filePath = Config.getFullPath(Settings.HLS_DIR.getValue() + SLASH + uriAsIdentifierUri(request.uri()));
            File file = new File(filePath);
            if (file.exists()) {
                if (log.isDebugEnabled()) log.debug("Found media segment " + file.getAbsolutePath());
                // The file is closed on every exit from this block, including runtime exceptions
                // thrown while sending.
                try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
                    boolean closeOnComplete = !isPersistent(request);
                    sendMediaResource(ctx, request, TS_CONTENT_TYPE, randomAccessFile, closeOnComplete);
                } catch (IOException e) {
                    log.warn("Failed to read media segment " + file.getAbsolutePath());
                    generalError(ctx);
                }
            } else {
                resourceNotFound(ctx);
            }

        }
    }

    /**
     * The error helpers write a status with no body from HttpResponseFactory and close the channel
     * once the write completes, whatever the request asked for keep-alive.
     */
    protected static void unauthorizedResponse(ChannelHandlerContext ctx) {
        FullHttpResponse response = HttpResponseFactory.create(HttpResponseStatus.UNAUTHORIZED);
        ctx.channel().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    protected static void badRequest(ChannelHandlerContext ctx) {
        FullHttpResponse response = HttpResponseFactory.create(HttpResponseStatus.BAD_REQUEST);
        ctx.channel().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    public static void resourceNotFound(ChannelHandlerContext ctx) {
        FullHttpResponse response = HttpResponseFactory.create(HttpResponseStatus.NOT_FOUND);
        ctx.channel().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    public static void generalError(ChannelHandlerContext ctx) {
        FullHttpResponse response = HttpResponseFactory.create(HttpResponseStatus.INTERNAL_SERVER_ERROR);
        ctx.channel().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Rebuilds a path segment by segment through toIdentifier, using single slashes. Empty
     * segments from leading, trailing or doubled slashes are dropped, so //a//b becomes /A/B with
     * A and B the mapped segments. An empty or slash-only input gives an empty string.
     */
    public static String uriAsIdentifierUri(String filePath) {
        String[] segments = filePath.split(SLASH);
        StringBuilder strBuilder = new StringBuilder();
        for (String segment : segments) {
            if (!Strings.isNullOrEmpty(segment)) {
                strBuilder.append(SLASH);
                strBuilder.append(HlsStreamProvider2.toIdentifier(segment));
            }
        }
        return strBuilder.toString();
    }

    /**
     * Both branches buffer the whole file in memory. The SSL branch reuses sendResource, so the
     * length comes from the array.
     */
    protected static void sendMediaResource(ChannelHandlerContext ctx, FullHttpRequest request, String contentType, RandomAccessFile rdFile, boolean closeOnComplete) {
        try {
            // An SslHandler in the pipeline marks the channel as TLS.
            boolean ssl = ctx.channel().pipeline().get(SslHandler.class) != null;
            if (log.isDebugEnabled()) {
                log.debug("send resource " + contentType + " length " + rdFile.length() +
                        " ssl " + ssl);
            }
            if (!ssl) {
                byte[] bytes = new byte[(int) rdFile.length()];
                rdFile.readFully(bytes);
                // Content-Length is the file length, which equals the size of the array just read.
                FullHttpResponse response = buildResponse(request, contentType, bytes, rdFile.length(), closeOnComplete);
                ChannelFuture channelFuture = ctx.channel().writeAndFlush(response);
                if (closeOnComplete) {
                    channelFuture.addListener(ChannelFutureListener.CLOSE);
                }
                rdFile.close();
            } else {
                byte[] content = new byte[(int) rdFile.length()];
                rdFile.readFully(content);
                sendResource(ctx, request, contentType, content, closeOnComplete);
                rdFile.close();
            }
        } catch (IOException e) {
            log.error("Can't send resource ", e);
            generalError(ctx);
        }
    }

    /**
     * Writes a full 200 response. The channel is closed after the write only when closeOnComplete
     * is set; otherwise it stays open for the next request.
     */
    public static void sendResource(ChannelHandlerContext ctx, FullHttpRequest request, String contentType, byte[] bytes, boolean closeOnComplete) {
        FullHttpResponse response = buildResponse(request, contentType, bytes, bytes.length, closeOnComplete);
        ChannelFuture channelFuture = ctx.channel().writeAndFlush(response);
        if (closeOnComplete) {
            channelFuture.addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * Builds a 200 response with the body plus connection, content and CORS headers. Keep-alive is
     * set explicitly, and when closing, any Connection header from the factory is removed.
     */
    private static FullHttpResponse buildResponse(FullHttpRequest request, String contentType, byte[] bytes, long length, boolean closeOnComplete) {
        FullHttpResponse response = HttpResponseFactory.createWithContent(HttpResponseStatus.OK, bytes);
        if (!closeOnComplete) {
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        } else {
            response.headers().remove(HttpHeaderNames.CONNECTION);
        }
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, length);
        // Only MPEG-TS bodies are declared with identity content encoding.
        if (TS_CONTENT_TYPE.equals(contentType)) {
            response.headers().set(HttpHeaderNames.CONTENT_ENCODING, HttpHeaderValues.IDENTITY);
        }
        String origin = request.headers().get(HttpHeaderNames.ORIGIN);
        // The defaults apply only while no custom headers are set. Once any are set, they alone
        // decide the CORS headers, and methods and max-age appear only if listed there.
        if (customHeaders.isEmpty()) {
            // With domain masking on and an Origin header present, the request's origin is echoed
            // back instead of the wildcard.
            if (Settings.HLS_ACAO_HEADER_DOMAIN_MASK.getValue() && origin != null) {
                response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, origin);
            } else {
                response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, ANY_ORIGIN);
            }
            response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS, HttpMethod.GET.name());
            response.headers().set(HttpHeaderNames.ACCESS_CONTROL_MAX_AGE, MAX_AGE);
        } else {
            for (Map.Entry<String, String> header : customHeaders.entrySet()) {
                // Within the custom headers, only an Access-Control-Allow-Origin whose value is
                // exactly * is replaced by the request origin; other values are kept as they are.
                if (Settings.HLS_ACAO_HEADER_DOMAIN_MASK.getValue() &&
                        "Access-Control-Allow-Origin".equals(header.getKey()) &&
                        ANY_ORIGIN.equals(header.getValue()) && origin != null) {
                    response.headers().set(header.getKey(), origin);
                } else {
                    response.headers().set(header.getKey(), header.getValue());
                }
            }
        }
        return response;
    }

    /**
     * An explicit Connection header wins, compared ignoring case: keep-alive gives true and close
     * gives false. Any other value, or no header, falls back to the protocol default, so HTTP/1.1
     * is persistent and HTTP/1.0 is not.
     */
    public static boolean isPersistent(FullHttpRequest request) {
        if (request.headers().contains(HttpHeaderNames.CONNECTION)) {
            String contentLength = request.headers().
                    get(HttpHeaderNames.CONNECTION);
            if (HttpHeaderValues.KEEP_ALIVE.contentEqualsIgnoreCase(contentLength)) {
                return true;
            } else if (HttpHeaderValues.CLOSE.contentEqualsIgnoreCase(contentLength)) {
                return false;
            }
        }
        return request.protocolVersion().equals(HttpVersion.HTTP_1_1);
    }

    /**
     * Returns the first path segment before .m3u8. For example, /live/index.m3u8 gives live and
     * /index.m3u8 gives index. A bare index.m3u8 with no slash splits into one element, so the
     * index lookup fails and null is logged and returned.
     */
    public static String parseStreamName(String uri) {
        String streamName = null;
        String[] arr = uri.split(M3U8_SUFFIX)[0].split(SLASH);
        try {
            streamName = arr[1];
        } catch (Exception e) {
            log.error("Parse error " + e.getMessage());
        }
        return streamName;
    }

    /**
     * Serves a file from the static directory. An unparsable URI or one with parent segments gets
     * 400, a missing path or a directory gets 404, and a read failure gets 500.
     */
    private void handleStatic(ChannelHandlerContext ctx, FullHttpRequest request) {
        String filePath;
        try {
            filePath = resolveStaticPath(request.uri());
        } catch (URISyntaxException e) {
            log.error("Can't parse URI " + request.uri(), e);
            badRequest(ctx);
            return;
        }
        File file = new File(filePath);
        if (!file.exists() || file.isDirectory()) {
            log.warn("Unrecognized request " + request.uri());
            resourceNotFound(ctx);
            return;
        }
        if (log.isDebugEnabled()) log.debug("Found static content " + file.getAbsolutePath());
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // probeContentType returns null for a type it can't tell, served as plain bytes.
            String contentType = Files.probeContentType(file.toPath());
            // Static files follow the request's keep-alive choice, the same way segments do.
            sendResource(ctx, request, contentType != null ? contentType : "application/octet-stream", bytes, !isPersistent(request));
        } catch (IOException e) {
            log.warn("Failed to read static content " + file.getAbsolutePath());
            generalError(ctx);
        }
    }

    /**
     * Only the decoded URI path is used, so any query string is ignored and percent escapes are
     * decoded before the check; %2e%2e becomes .. and is rejected.
     */
    private static String resolveStaticPath(String uri) throws URISyntaxException {
        URI proxyUri = new URI(uri);
        String uriPath = proxyUri.getPath();
        // parent directory segments would leave the static content directory
        if (uriPath != null && Arrays.asList(uriPath.split("[/\\\\]")).contains("..")) {
            throw new URISyntaxException(uri, "Parent directory segments are not allowed");
        }
        // The path keeps its leading slash and is appended directly to HLS_STATIC_DIR.
        return Config.getFullPath(Settings.HLS_STATIC_DIR.getValue() + uriPath);
    }

    /**
     * Normalizes the name before the registry lookup, whereas handleSegment queries the registry
     * with the raw name.
     */
    private HlsStreamProvider2 findStreamProvider(String streamName) throws FormatNotSupportedException {
        if (log.isDebugEnabled()) log.debug("Trying hls provider for stream name " + streamName);
        return ConnectionRegistry.getInstance().getProvider(StreamNameUtils.normalize(streamName));
    }

    /**
     * The remote and local socket addresses, joined as text, identify this connection for the
     * access check.
     */
    private String channelKey(Channel channel) {
        return "" +
                channel.remoteAddress() +
                channel.localAddress();
    }

    /**
     * Flushes any writes queued during the current read batch.
     */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.flush();
    }

    /**
     * Any pipeline exception closes the channel, which drops any request still open on it.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        ctx.close();
    }
}
