/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/** A socket address with the transport it is reached over. */
public class TransportAddress extends InetSocketAddress {
    private final Transport transport;

    public TransportAddress(InetAddress address, int port, Transport transport) {
        super(address, port);
        this.transport = transport;
    }

    public TransportAddress(String host, int port, Transport transport) {
        super(host, port);
        this.transport = transport;
    }

    public TransportAddress(InetSocketAddress address, Transport transport) {
        this(address.getAddress(), address.getPort(), transport);
    }

    public String getHostAddress() {
        return getAddress().getHostAddress();
    }

    @Override
    public String toString() {
        return getHostAddress() + ":" + getPort() + "/" + transport.name().toLowerCase();
    }
}
