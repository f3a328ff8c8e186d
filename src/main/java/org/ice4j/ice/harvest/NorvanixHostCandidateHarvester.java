package org.ice4j.ice.harvest;

import com.norvanix.sdk.setting.Settings;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The host addresses of the server's candidates, from its settings: the external address the
 * candidates announce ({@code ip}) and the local interface the sockets bind ({@code ip_local}).
 */
public final class NorvanixHostCandidateHarvester {
    private NorvanixHostCandidateHarvester() {
    }

    public static InetAddress getStunExternalAddress() {
        // Resolved on every call; a host name goes through DNS each time.
        return resolve(Settings.IP.getValue());
    }

    public static InetAddress getStunLocalAddress() {
        return resolve(Settings.IP_LOCAL.getValue());
    }

    private static InetAddress resolve(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            // An address that doesn't resolve is a settings error, raised unchecked.
            throw new IllegalStateException("Bad address in settings: " + address, e);
        }
    }
}
