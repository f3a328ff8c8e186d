/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.ice;

import org.ice4j.TransportAddress;

/** An address a component may be reached on. */
public abstract class Candidate {
    private final TransportAddress transportAddress;
    private CandidateTcpType tcpType;

    /**
     * The parent component is not stored in this stub, unlike ice4j.
     */
    protected Candidate(TransportAddress transportAddress, Component parentComponent) {
        this.transportAddress = transportAddress;
    }

    public TransportAddress getTransportAddress() {
        return transportAddress;
    }

    /** The host address of the candidate; host and remote candidates have no other. */
    public TransportAddress getHostAddress() {
        return transportAddress;
    }

    public CandidateTcpType getTcpType() {
        return tcpType;
    }

    public void setTcpType(CandidateTcpType tcpType) {
        this.tcpType = tcpType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + transportAddress + (tcpType == null ? "" : " " + tcpType);
    }
}
