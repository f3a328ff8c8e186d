/*
 * Checks that ServerInstance derives the CDN node state from load against the
 * CDN_NODE_LOAD_AVERAGE_THRESHOLD setting. A threshold of 1000 gives NEW_STREAMS_ALLOWED and -1
 * gives GROUP_CONNECTIONS_ALLOWED.
 */
package com.norvanix.server;

import static org.junit.Assert.assertEquals;

import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.sdk.setting.Settings;

import org.junit.After;
import org.junit.Test;

public class ServerInstanceTest {
    /**
     * The setting is global, so its default is restored after the test.
     */
    @After
    public void restoreThreshold() {
        Settings.CDN_NODE_LOAD_AVERAGE_THRESHOLD.setValue(Settings.CDN_NODE_LOAD_AVERAGE_THRESHOLD.getDefaultValue());
    }

    @Test
    public void nodeStateFollowsLoadAgainstThreshold() {
        Settings.CDN_NODE_LOAD_AVERAGE_THRESHOLD.setValue(1000D);
        assertEquals(CDNNodeState.NEW_STREAMS_ALLOWED, ServerInstance.getInstance().getNodeState());
        Settings.CDN_NODE_LOAD_AVERAGE_THRESHOLD.setValue(-1D);
        assertEquals(CDNNodeState.GROUP_CONNECTIONS_ALLOWED, ServerInstance.getInstance().getNodeState());
    }
}
