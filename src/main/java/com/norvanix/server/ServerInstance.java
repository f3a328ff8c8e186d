package com.norvanix.server;

import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.sdk.setting.Settings;

import com.norvanix.cdn.profile.Profile;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This server as a node of the CDN.
 */
public final class ServerInstance {
    /**
     * Must be volatile for the double-checked locking below: without it, another thread could see
     * a reference to a half-built instance.
     */
    private static volatile ServerInstance instance;

    private final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
    /** The streams this node takes from the CDN, with their profiles. */
    private final Map<String, Profile> cdnProfiles = new ConcurrentHashMap<>();
    /** The access tokens this node takes; empty for any. */
    private final Set<String> acl = ConcurrentHashMap.newKeySet();

    private ServerInstance() {
    }

    /**
     * Lazy singleton. The second null check inside the lock stops two threads that both saw null
     * from each building an instance.
     */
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
        // Example: a load average of 6.0 on 4 cores gives 1.5 per core. The JDK returns a negative
        // load average where none is available, which makes this value negative, so the node then
        // always reports NEW_STREAMS_ALLOWED.
        double loadPerCore = osBean.getSystemLoadAverage() / osBean.getAvailableProcessors();
        // Only a load strictly above the threshold limits the node to group connections. A load
        // equal to the threshold still allows new streams.
        return loadPerCore > Settings.CDN_NODE_LOAD_AVERAGE_THRESHOLD.getValue()
                ? CDNNodeState.GROUP_CONNECTIONS_ALLOWED
                : CDNNodeState.NEW_STREAMS_ALLOWED;
    }

    public boolean isCdnStream(String streamName) {
        return cdnProfiles.containsKey(streamName);
    }

    /**
     * Typed as Object although the map holds Profile values. Returns null for a stream that is not
     * in the map.
     */
    public Object getCdnProfile(String streamName) {
        return cdnProfiles.get(streamName);
    }

    /** Whether a client with this token may play the stream: the node's access list is open or holds it. */
    public boolean isAllowed(String streamName, String token) {
        // An empty list lets every token through, including null. Once the list has entries, a
        // null token is always refused.
        return acl.isEmpty() || (token != null && acl.contains(token));
    }

    /**
     * Returns the live set, not a copy, so whatever callers add or remove takes effect in
     * isAllowed at once.
     */
    public Set<String> getAcl() {
        return acl;
    }
}
