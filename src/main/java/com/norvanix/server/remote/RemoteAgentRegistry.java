/*
 * Keeps one RemoteClient per filter in a static concurrent map. createAgent wraps the caller's
 * listener: a failed connection or a shutdown first removes the agent from the map and then passes
 * the event on, and the other events pass straight through.
 */
package com.norvanix.server.remote;

import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.remote.rtsp.RemoteClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agents that pull streams from other servers, one for each filter.
 */
public final class RemoteAgentRegistry {
    private static final Map<AgentFilter, RemoteClient> AGENTS = new ConcurrentHashMap<>();

    private RemoteAgentRegistry() {
    }

    public static boolean hasAgent(AgentFilter filter) {
        return AGENTS.containsKey(filter);
    }

    /** Starts pulling the filter's stream; the agent leaves the registry when its connection ends. */
    public static RemoteClient createAgent(AgentFilter filter, RemoteStreamListener listener) {
        RemoteClient client = new RemoteClient(filter, new RemoteStreamListener() {
            @Override
            public void onReadyToPlay(RemoteStream remoteStream, String sdp) {
                listener.onReadyToPlay(remoteStream, sdp);
            }

            @Override
            public void onNotFound(String streamName) {
                listener.onNotFound(streamName);
            }

            @Override
            public void onConnectionFailed() {
                AGENTS.remove(filter);
                listener.onConnectionFailed();
            }

            @Override
            public void onPlayFailed(String code) {
                listener.onPlayFailed(code);
            }

            @Override
            public void onShutdown() {
                AGENTS.remove(filter);
                listener.onShutdown();
            }
        });
        // Registered before connect, so hasAgent sees the agent at once and a removal set off
        // during connect can't run before the put; an agent already held for an equal filter is
        // replaced.
        AGENTS.put(filter, client);
        client.connect();
        return client;
    }
}
