package com.norvanix.ice.tcp;

import com.norvanix.ice.Component;

/**
 * The TCP socket used when the new ICE transport is off; it works as {@link StunTcpSocket} does.
 */
public class LegacyTcpStunSocket extends StunTcpSocket {
    /**
     * Adds nothing to StunTcpSocket, and port and component pass on unchanged.
     */
    public LegacyTcpStunSocket(int port, Component component) throws Exception {
        super(port, component);
    }
}
