package com.norvanix.sip.sdp.exception;

/**
 * An SDP that can't be read or answered.
 */
public class SdpException extends Exception {
    public SdpException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that made the SDP unreadable as the cause.
     */
    public SdpException(String message, Throwable cause) {
        super(message, cause);
    }
}
