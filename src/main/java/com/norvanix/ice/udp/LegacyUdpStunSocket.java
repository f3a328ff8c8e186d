package com.norvanix.ice.udp;

import com.norvanix.ice.Component;
import com.norvanix.sdk.client.MediaClient;

import java.net.SocketException;

/**
 * The UDP socket used when the new ICE transport is off; it works as {@link StunUdpSocket} does.
 */
public class LegacyUdpStunSocket extends StunUdpSocket {
    /**
     * Builds the same socket as StunUdpSocket on the given port.
     */
    public LegacyUdpStunSocket(int port, MediaClient mediaClient, Component component) throws SocketException {
        super(port, component);
    }
}
