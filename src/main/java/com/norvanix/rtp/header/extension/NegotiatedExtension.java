package com.norvanix.rtp.header.extension;

/**
 * The RTP header extensions the server understands (RFC 8285), by the URI an SDP names them with.
 */
public enum NegotiatedExtension {
    /**
     * This extension ties each RTP packet to its SDP media section by mid.
     */
    SDES_MID("urn:ietf:params:rtp-hdrext:sdes:mid");

    private final String uri;

    NegotiatedExtension(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
