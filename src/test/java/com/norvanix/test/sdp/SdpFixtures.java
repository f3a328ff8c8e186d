/*
 * Holds remote session descriptions as constant SDP texts, one per kind of client. forType picks
 * one by client type, and parse turns a text into a SessionDescription. The browser texts use
 * SAVPF profiles with rtcp-mux, the Flash one plain RTP/AVP with port 0, and the RTSP ones
 * a=control lines. Only three of the six constants are reachable through forType. Every constant
 * is built by sdp, so each line, the last included, ends in CRLF.
 */
package com.norvanix.test.sdp;

import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;

/**
 * Remote SDPs as the client types send them.
 */
public final class SdpFixtures {
    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private SdpFixtures() {
    }

    private static String sdp(String... lines) {
        // join puts CRLF only between lines, so one more is appended to end the last line as SDP
        // requires. For example, sdp("v=0", "s=-") gives "v=0\r\ns=-\r\n".
        return String.join("\r\n", lines) + "\r\n";
    }

    /** A browser publishing Opus and VP8, VP9 and H.264 with retransmission and FEC it does not need. */
    public static final String WEBRTC_SDP = sdp(
            "v=0",
            "o=- 4611731400430051336 2 IN IP4 127.0.0.1",
            "s=-",
            "c=IN IP4 127.0.0.1",
            "t=0 0",
            "a=group:BUNDLE 0 1",
            "m=audio 9 RTP/SAVPF 111 103 8 0",
            "c=IN IP4 127.0.0.1",
            "a=rtcp:9 IN IP4 0.0.0.0",
            "a=ice-ufrag:8hhY",
            "a=ice-pwd:asd88fgpdd777uzjYhagZg",
            "a=mid:0",
            "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level",
            "a=extmap:3 urn:ietf:params:rtp-hdrext:sdes:mid",
            "a=extmap:4 urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id",
            "a=sendonly",
            "a=rtcp-mux",
            "a=rtpmap:111 opus/48000/2",
            "a=rtcp-fb:111 transport-cc",
            "a=fmtp:111 minptime=10;useinbandfec=1",
            "a=rtpmap:103 ISAC/16000",
            "a=rtpmap:8 PCMA/8000",
            "a=rtpmap:0 PCMU/8000",
            "a=ssrc:3735928559 cname:publisher",
            "m=video 9 RTP/SAVPF 96 97 98 127 116",
            "c=IN IP4 127.0.0.1",
            "a=rtcp:9 IN IP4 0.0.0.0",
            "a=ice-ufrag:8hhY",
            "a=ice-pwd:asd88fgpdd777uzjYhagZg",
            "a=mid:1",
            "a=extmap:3 urn:ietf:params:rtp-hdrext:sdes:mid",
            "a=extmap:4 urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id",
            "a=sendonly",
            "a=rtcp-mux",
            "a=rtpmap:96 VP8/90000",
            "a=rtcp-fb:96 goog-remb",
            "a=rtcp-fb:96 nack",
            "a=rtcp-fb:96 nack pli",
            "a=rtcp-fb:96 ccm fir",
            "a=rtpmap:97 rtx/90000",
            "a=fmtp:97 apt=96",
            "a=rtpmap:98 VP9/90000",
            "a=rtcp-fb:98 goog-remb",
            "a=rtpmap:127 H264/90000",
            "a=rtcp-fb:127 goog-remb",
            "a=fmtp:127 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f",
            "a=rtpmap:116 red/90000",
            "a=ssrc:4008636142 cname:publisher");

    /** A browser offer with two H.264 profiles and two Opus entries, each of which the answer lists once. */
    public static final String WEBRTC_OFFER = sdp(
            "v=0",
            "o=- 1 2 IN IP4 127.0.0.1",
            "s=-",
            "c=IN IP4 127.0.0.1",
            "t=0 0",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111 109 0",
            "a=mid:audio",
            "a=sendonly",
            "a=rtcp-mux",
            "a=rtpmap:111 opus/48000/2",
            "a=rtpmap:109 opus/48000/2",
            "a=rtpmap:0 PCMU/8000",
            "a=ssrc:11 cname:offer",
            "m=video 9 UDP/TLS/RTP/SAVPF 102 127 96",
            "a=mid:video",
            "a=sendonly",
            "a=rtcp-mux",
            "a=rtpmap:102 H264/90000",
            "a=fmtp:102 packetization-mode=1;profile-level-id=42001f",
            "a=rtpmap:127 H264/90000",
            "a=fmtp:127 packetization-mode=1;profile-level-id=42e01f",
            "a=rtpmap:96 VP8/90000",
            "a=ssrc:12 cname:offer");

    /** Flash publishing PCMA and H.264 through its gateway: plain RTP on separate RTCP ports. */
    public static final String FLASH_SDP = sdp(
            "v=0",
            "o=- 1988962254 1988962254 IN IP4 127.0.0.1",
            "s=Flash",
            "c=IN IP4 127.0.0.1",
            "t=0 0",
            "m=audio 0 RTP/AVP 8",
            "c=IN IP4 127.0.0.1",
            "a=rtpmap:8 PCMA/8000",
            "a=sendonly",
            "m=video 0 RTP/AVP 119",
            "c=IN IP4 127.0.0.1",
            "a=rtpmap:119 H264/90000",
            "a=fmtp:119 packetization-mode=1;profile-level-id=42e01f",
            "a=sendonly");

    /** A browser publishing video only. */
    public static final String NO_AUDIO_SDP = sdp(
            "v=0",
            "o=- 2 2 IN IP4 127.0.0.1",
            "s=-",
            "c=IN IP4 127.0.0.1",
            "t=0 0",
            "m=video 9 RTP/SAVPF 96",
            "a=sendonly",
            "a=rtcp-mux",
            "a=rtpmap:96 VP8/90000");

    /** A camera's DESCRIBE answer: H.264 video under a track control. */
    public static final String RTSP_OFFER = sdp(
            "v=0",
            "o=- 1234 1 IN IP4 127.0.0.1",
            "s=Session streamed by camera",
            "c=IN IP4 0.0.0.0",
            "t=0 0",
            "a=control:*",
            "m=video 0 RTP/AVP 96",
            "a=rtpmap:96 H264/90000",
            "a=fmtp:96 packetization-mode=1;profile-level-id=64001f;sprop-parameter-sets=Z2QAH6zZQFAFuhAAAAMAEAAAAwPI8YMZYA==,aOvjyyLA",
            "a=control:stream=0");

    /** A DESCRIBE answer with AAC audio beside H.264 video. */
    public static final String RTSP_VARIANT = sdp(
            "v=0",
            "o=- 5678 1 IN IP4 127.0.0.1",
            "s=Media server",
            "c=IN IP4 0.0.0.0",
            "t=0 0",
            "m=video 0 RTP/AVP 96",
            "a=rtpmap:96 H264/90000",
            "a=fmtp:96 packetization-mode=1",
            "a=control:trackID=1",
            "m=audio 0 RTP/AVP 97",
            "a=rtpmap:97 mpeg4-generic/44100/2",
            "a=fmtp:97 streamtype=5;profile-level-id=1;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;config=1210",
            "a=control:trackID=2");

    /**
     * Maps a client type name to its fixture. Matching is exact and case-sensitive, so "webrtc"
     * falls to the default.
     */
    public static String forType(String type) {
        // A null type makes the switch throw NullPointerException before any case is tried.
        switch (type) {
            case "WebRTC":
                // Gives the publishing-browser text, not WEBRTC_OFFER.
                return WEBRTC_SDP;
            case "Flash":
                return FLASH_SDP;
            case "RTSP":
                // Gives the single-track camera answer; RTSP_VARIANT is reachable only by its
                // field name.
                return RTSP_OFFER;
            default:
                // Any other type fails loudly, with the name in the message, instead of returning
                // null.
                throw new IllegalArgumentException("No SDP for " + type);
        }
    }

    /**
     * Parses through the javax.sdp factory; text it cannot parse makes this throw, failing the
     * calling test.
     */
    public static SessionDescription parse(String sdp) throws Exception {
        return SdpFactory.getInstance().createSessionDescription(sdp);
    }
}
