package com.norvanix.rtc.rtp.config;

/**
 * What the session code negotiated for one RTP session; the sockets hand it on unread.
 */
public class RtpSessionConfig {
}
