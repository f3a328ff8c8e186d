package com.norvanix.ice.tcp;

import com.norvanix.srtp.AddressPair;

import java.net.SocketAddress;

/**
 * TCP transport.
 * Server or client
 */
public interface TcpTransport {

    /**
     * Send data
     *
     * @param data message to send
     */
    void send(Object data);

    /**
     * Close channel
     */
    void close();

    /**
     * Get remote address
     *
     * @return remote address
     */
    SocketAddress getRemoteAddress2();

    /**
     * Get local address
     *
     * @return local address
     */
    SocketAddress getLocalAddress2();

    /**
     * Set SRTP and SRTCP contexts to the mux decoder and encoder of the channel
     *
     * @param addressPair holder of SRTP and SRTCP contexts
     */
    void configureMux(final AddressPair addressPair);

    /**
     * Notify channel that decoders are ready
     */
    void notifyDecoderReady();
}
