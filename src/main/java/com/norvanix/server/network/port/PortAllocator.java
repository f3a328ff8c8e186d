package com.norvanix.server.network.port;

import com.norvanix.sdk.setting.Settings;

import java.util.HashSet;
import java.util.Set;

/**
 * Hands out the SIP ports of the range in the settings, each to one holder until it is released.
 */
public final class PortAllocator {
    private static final PortAllocator INSTANCE = new PortAllocator();

    /**
     * Both fields are guarded by the synchronized methods.
     */
    private final Set<Integer> taken = new HashSet<>();
    private int next;

    private PortAllocator() {
    }

    public static PortAllocator getInstance() {
        return INSTANCE;
    }

    public synchronized int acquirePort() throws PortAllocationException {
        int from = Settings.SIP_PORT_RANGE_FROM.getValue();
        int to = Settings.SIP_PORT_RANGE_TO.getValue();
        // Round robin from just after the last port given. Example: with range 5000-5002 and next
        // 2, it tries 5002, then 5000, then 5001. The range is read on each call, and if to < from
        // nothing is tried.
        for (int i = 0; i <= to - from; i++) {
            int port = from + Math.floorMod(next + i, to - from + 1);
            if (taken.add(port)) {
                // May equal the range size; floorMod wraps it on the next call.
                next = port - from + 1;
                return port;
            }
        }
        throw new PortAllocationException("No free port in " + from + "-" + to);
    }

    /** Gives the port back; releasing a free port does nothing. */
    public synchronized void releasePort(int port) {
        taken.remove(port);
    }
}
