package com.norvanix.sdk.softphone;

import com.norvanix.sdk.setting.Settings;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class SoftphoneFactory {
    private SoftphoneFactory() {
    }

    /** The local address SIP listens on: the server's local interface from its settings. */
    public static InetAddress getLocalIp() {
        try {
            // Resolved on every call, so a host name costs a lookup each time and an IP literal
            // does not.
            return InetAddress.getByName(Settings.IP_LOCAL.getValue());
        } catch (UnknownHostException e) {
            // A value that cannot be resolved is turned into an unchecked exception for callers.
            throw new IllegalStateException("Bad local address in settings: " + Settings.IP_LOCAL.getValue(), e);
        }
    }
}
