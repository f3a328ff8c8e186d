/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.ice;

import org.ice4j.TransportAddress;

/** A candidate of the remote peer, as its offer or its first check tells. */
public class RemoteCandidate extends Candidate {
    public RemoteCandidate(TransportAddress transportAddress, Component parentComponent) {
        super(transportAddress, parentComponent);
    }
}
