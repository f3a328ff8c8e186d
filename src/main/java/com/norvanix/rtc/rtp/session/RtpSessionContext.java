package com.norvanix.rtc.rtp.session;

import com.norvanix.media.rtp.ChannelMessage;
import com.norvanix.media.rtp.DataMessage;

import java.util.function.Consumer;

/**
 * The RTP session a socket delivers its decoded media to: every RTP and RTCP message goes to the
 * receiver the session code gives.
 */
public class RtpSessionContext {
    /**
     * Gets RTP and RTCP alike as Object, so a receiver that must tell them apart checks the
     * message's class.
     */
    private final Consumer<Object> receiver;

    public RtpSessionContext(Consumer<Object> receiver) {
        this.receiver = receiver;
    }

    public void onRtp(DataMessage message) {
        receiver.accept(message);
    }

    public void onRtcp(ChannelMessage message) {
        receiver.accept(message);
    }
}
