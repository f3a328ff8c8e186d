package com.norvanix.ice;

/**
 * Tells a channel's mux decoder that its SRTP and SRTCP contexts are set, so it decrypts from now
 * on and releases the packets it held.
 */
public class DecoderReadyEvent {
}
