/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.ice;

import org.ice4j.TransportAddress;

/** A local candidate on an address of this host. */
public class HostCandidate extends LocalCandidate {
    public HostCandidate(TransportAddress transportAddress, Component parentComponent) {
        super(transportAddress, parentComponent);
    }
}
