package com.norvanix.server;

import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.sdk.setting.Settings;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * This server as a node of the CDN.
 */
public final class ServerInstance {
    private static volatile ServerInstance instance;

    private final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();

    private ServerInstance() {
    }

    public static ServerInstance getInstance() {
        if (instance == null) {
            synchronized (ServerInstance.class) {
                if (instance == null) {
                    instance = new ServerInstance();
                }
            }
        }
        return instance;
    }

    /**
     * The node's state from the system load average per core against
     * {@link Settings#CDN_NODE_LOAD_AVERAGE_THRESHOLD}.
     */
    public CDNNodeState getNodeState() {
        double loadPerCore = osBean.getSystemLoadAverage() / osBean.getAvailableProcessors();
        return loadPerCore > Settings.CDN_NODE_LOAD_AVERAGE_THRESHOLD.getValue()
                ? CDNNodeState.GROUP_CONNECTIONS_ALLOWED
                : CDNNodeState.NEW_STREAMS_ALLOWED;
    }
}
