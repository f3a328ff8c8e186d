/*
 * Keeps one counter record per live ICE agent, keyed by the agent's local ufrag, in a process-wide
 * singleton: creating a stream or component bumps its count, state changes update it, and freeing
 * the agent drops the record, while toString prints all records.
 */
package com.norvanix.ice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ice4j.ice.IceProcessingState;

/**
 * Statistics of the live ICE agents: the state, streams and components of each, by local ufrag.
 */
public final class IceAgentStat {
    private static final IceAgentStat INSTANCE = new IceAgentStat();

    private final Map<String, AgentStat> agents = new ConcurrentHashMap<>();

    public static IceAgentStat getInstance() {
        return INSTANCE;
    }

    private AgentStat of(IceAgent agent) {
        // computeIfAbsent creates the record on first use, so counting a stream before createAgent
        // still works.
        return agents.computeIfAbsent(agent.getLocalUfrag(), u -> new AgentStat());
    }

    public void createAgent(IceAgent agent) {
        of(agent);
    }

    public void createStream(IceAgent agent, String name) {
        of(agent).streams++;
    }

    public void createComponent(IceAgent agent, org.ice4j.ice.IceMediaStream stream, org.ice4j.ice.Component component) {
        of(agent).components++;
    }

    public void setState(IceAgent agent, IceProcessingState state) {
        // computeIfPresent keeps a state change that comes after setFree from bringing a freed
        // agent's record back.
        agents.computeIfPresent(agent.getLocalUfrag(), (u, stat) -> {
            stat.state = state;
            return stat;
        });
    }

    public void setFree(IceAgent agent) {
        agents.remove(agent.getLocalUfrag());
    }

    @Override
    public String toString() {
        return agents.toString();
    }

    private static final class AgentStat {
        private volatile IceProcessingState state = IceProcessingState.WAITING;
        private volatile int streams;
        private volatile int components;

        @Override
        public String toString() {
            return state + " streams " + streams + " components " + components;
        }
    }
}
