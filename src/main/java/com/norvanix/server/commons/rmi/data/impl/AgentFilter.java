package com.norvanix.server.commons.rmi.data.impl;

import java.util.Objects;

/**
 * What a remote agent pulls: the remote URI, the stream's name there, and its name on this server.
 */
public class AgentFilter {
    private final String uri;
    private final String remoteStreamName;
    private final String localStreamName;

    /** A filter that names no remote stream, as a mixer's does. */
    protected AgentFilter() {
        this(null, null, null);
    }

    /**
     * Any of the three may be null; nothing is checked here.
     */
    public AgentFilter(String uri, String remoteStreamName, String localStreamName) {
        this.uri = uri;
        this.remoteStreamName = remoteStreamName;
        this.localStreamName = localStreamName;
    }

    public String getUri() {
        return uri;
    }

    public String getLocalStreamName() {
        return localStreamName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AgentFilter)) {
            return false;
        }
        AgentFilter other = (AgentFilter) o;
        // All three fields count, and nulls match each other. The same URI pulled under two local
        // names gives two different filters.
        return Objects.equals(uri, other.uri) && Objects.equals(remoteStreamName, other.remoteStreamName)
                && Objects.equals(localStreamName, other.localStreamName);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so filters work as map keys and set members.
        return Objects.hash(uri, remoteStreamName, localStreamName);
    }

    @Override
    public String toString() {
        // Leaves out the remote stream name, so two unequal filters can print alike.
        return uri + " as " + localStreamName;
    }
}
