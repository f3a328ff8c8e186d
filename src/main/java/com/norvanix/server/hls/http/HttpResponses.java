/*
 * Answers a PendingRequest through the responder it carries. Content replies pass a content type
 * and bytes, while error replies pass an HTTP/2 header set that holds only the status. The class
 * also builds a 200 header set with fixed wildcard CORS headers and reads the access token and
 * application key from query parameters.
 */
package com.norvanix.server.hls.http;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.RequestAuthUtils;
import com.norvanix.server.hls.HlsStreamProvider2;
import com.google.common.base.Strings;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.Http2Headers;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponses {

    private static final Logger log = LoggerFactory.getLogger(HttpResponses.class);

    public static final String PLAYLIST_CONTENT_TYPE = "application/vnd.apple.mpegurl";
    private static final String ANY_ORIGIN = "*";
    private static final String MAX_AGE = String.valueOf(3000);
    private static final String SLASH = "/";

    /**
     * The responder held by the request decides how the reply is framed.
     */
    public static void sendResponse(PendingRequest request, String contentType, byte[] content){
        request.getResponder().sendResponse(request.getContext(), request.getRequest(), contentType, content);
    }

    /**
     * Unlike buildResponse in HlsRequestHandler, the origin here is always *, with no masking and
     * no custom headers. The length is written as decimal text.
     */
    public static Http2Headers buildHeaders(String contentType, long lenght){
        Http2Headers headers = new DefaultHttp2Headers().
        status(HttpResponseStatus.OK.codeAsText());
        headers.add(HttpHeaderNames.CONTENT_TYPE, contentType);
        headers.add(HttpHeaderNames.CONTENT_LENGTH, String.valueOf(lenght));
        headers.add(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, ANY_ORIGIN);
        headers.add(HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS, HttpMethod.GET.name());
        headers.add(HttpHeaderNames.ACCESS_CONTROL_MAX_AGE, MAX_AGE);

        return headers;
    }

    public static void sendNotFound(PendingRequest request) {
        // A header set holding only the status, passed to sendEmptyResponse with no body.
        Http2Headers headers = new DefaultHttp2Headers().status(HttpResponseStatus.NOT_FOUND.codeAsText());
        request.getResponder().sendEmptyResponse(request.getContext(), request.getRequest(), headers);
    }

    public static void sendInternalError(PendingRequest request) {
        Http2Headers headers = new DefaultHttp2Headers().status(HttpResponseStatus.INTERNAL_SERVER_ERROR.codeAsText());
        request.getResponder().sendEmptyResponse(request.getContext(), request.getRequest(), headers);
    }

    public static void sendBadRequest(PendingRequest request) {
        Http2Headers headers = new DefaultHttp2Headers().status(HttpResponseStatus.BAD_REQUEST.codeAsText());
        request.getResponder().sendEmptyResponse(request.getContext(), request.getRequest(), headers);
    }

    public static void sendUnauthorized(PendingRequest request) {
        Http2Headers headers = new DefaultHttp2Headers().status(HttpResponseStatus.UNAUTHORIZED.codeAsText());
        request.getResponder().sendEmptyResponse(request.getContext(), request.getRequest(), headers);
    }

    /**
     * Reads the whole file into memory, sends it and then closes the file; an IOException during
     * this answers 500.
     */
    public static void sendFile(PendingRequest request, String contentType, RandomAccessFile file){
        try {
            if (log.isDebugEnabled()) log.debug("send resource " + contentType + " length " + file.length());
            byte[] content =new byte[(int) file.length()];
            file.readFully(content);
            sendResponse(request, contentType, content);
            file.close();
        } catch (IOException e){
            log.error("Can't send resource ", e);
            sendInternalError(request);
        }
    }

    /**
     * Uses the same segment mapping as HlsRequestHandler.uriAsIdentifierUri: empty segments are
     * dropped and every other segment goes through toIdentifier.
     */
    public static String encodePath(String filePath){
        String[] segments = filePath.split(SLASH);
        StringBuilder strBuilder = new StringBuilder();
        for (String segment : segments){
            if (!Strings.isNullOrEmpty(segment)){
                strBuilder.append(SLASH);
                strBuilder.append(HlsStreamProvider2.toIdentifier(segment));
            }
        }
        return strBuilder.toString();
    }


    /**
     * Returns the first value of the query parameter named by CLIENT_ACL_PROPERTY_NAME, matched by
     * exact case. For example, with the name token, /s/index.m3u8?token=a&token=b gives a. Returns
     * null when the setting is unset, the parameter is absent or decoding throws.
     */
    public static String parseToken(String path) {
        try {
            Map<String, List<String>> params = new QueryStringDecoder(path).getParameters();

            if (log.isDebugEnabled()) {
                log.debug("Request parameters:" + params);
            }

            String authToken = null;

            if (Settings.CLIENT_ACL_PROPERTY_NAME.getValue() != null) {
                List<String> aclPropertyValueList = params.get(Settings.CLIENT_ACL_PROPERTY_NAME.getValue());
                if (aclPropertyValueList != null) {
                    authToken = aclPropertyValueList.get(0);
                }
            }

            return authToken;
        } catch (Exception e) {
            log.warn("Failed to parse token from request " + path, e);
            return null;
        }
    }


    /**
     * Performs the same lookup for the application key, with two differences. It falls back to
     * defaultApp instead of null, and it matches the parameter name ignoring case unless
     * CASE_SENSITIVE_AUTH_MATCH is set.
     */
    public static String parseAppKey(String path) {
        try {
            Map<String, List<String>> params = new QueryStringDecoder(path).getParameters();

            if (log.isDebugEnabled()) {
                log.debug("Request parameters:" + params);
            }

            String appKey = "defaultApp";

            if (Settings.CLIENT_APPKEY_PROPERTY_NAME.getValue() != null) {
                List<String> appKeyList;
                //Если требуется учитывать регистр
                if (Settings.CASE_SENSITIVE_AUTH_MATCH.getValue()) {
                    appKeyList = params.get(Settings.CLIENT_APPKEY_PROPERTY_NAME.getValue());
                }
                //Если регистр не имеет значения
                else {
                    appKeyList = RequestAuthUtils.getIgnoreCase(params, Settings.CLIENT_APPKEY_PROPERTY_NAME.getValue());
                }
                if (appKeyList != null) {
                    appKey = appKeyList.get(0);
                }
            }

            return appKey;
        } catch (Exception e) {
            log.warn("Failed to parse appKey from path " + path, e);
            return "defaultApp";
        }
    }



}
