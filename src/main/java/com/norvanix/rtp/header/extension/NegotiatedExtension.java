package com.norvanix.rtp.header.extension;

/**
 * The RTP header extensions the server understands (RFC 8285), by the URI an SDP names them with.
 */
public enum NegotiatedExtension {
    SDES_MID("urn:ietf:params:rtp-hdrext:sdes:mid"),
    ABS_SEND_TIME("http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time"),
    AUDIO_LEVEL("urn:ietf:params:rtp-hdrext:ssrc-audio-level");

    private final String uri;

    NegotiatedExtension(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
