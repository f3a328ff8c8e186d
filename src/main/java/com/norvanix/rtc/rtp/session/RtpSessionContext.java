package com.norvanix.rtc.rtp.session;

import com.norvanix.media.rtp.ChannelMessage;
import com.norvanix.media.rtp.DataMessage;

import java.util.function.Consumer;

/**
 * The RTP session a socket delivers its decoded media to: every RTP and RTCP message goes to the
 * receiver the session code gives, and is counted.
 */
public class RtpSessionContext {
    private final Consumer<Object> receiver;
    private volatile long rtpPackets;
    private volatile long rtcpMessages;

    public RtpSessionContext(Consumer<Object> receiver) {
        this.receiver = receiver;
    }

    public void onRtp(DataMessage message) {
        rtpPackets++;
        receiver.accept(message);
    }

    public void onRtcp(ChannelMessage message) {
        rtcpMessages++;
        receiver.accept(message);
    }

    public long getRtpPackets() {
        return rtpPackets;
    }

    public long getRtcpMessages() {
        return rtcpMessages;
    }
}
