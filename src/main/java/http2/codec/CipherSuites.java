package http2.codec;

import io.netty.handler.codec.http2.Http2SecurityUtil;

import java.util.List;

/**
 * The cipher suites the TLS listeners offer: those HTTP/2 allows (RFC 7540, appendix A).
 */
public final class CipherSuites {
    public static final List<String> CIPHERS = Http2SecurityUtil.CIPHERS;

    private CipherSuites() {
    }
}
