/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.stack;

import org.ice4j.security.CredentialsManager;

/** The credentials that STUN messages are signed with, for one agent. */
public class StunStack {
    private final CredentialsManager credentialsManager = new CredentialsManager();
    private final String agentId;

    public StunStack() {
        this(null);
    }

    public StunStack(String agentId) {
        this.agentId = agentId;
    }

    public CredentialsManager getCredentialsManager() {
        return credentialsManager;
    }

    /** The local ufrag of the agent this stack serves, or null. */
    public String getAgentId() {
        return agentId;
    }
}
