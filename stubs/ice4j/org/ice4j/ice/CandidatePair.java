/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.ice;

public class CandidatePair {
    private final LocalCandidate localCandidate;
    private final RemoteCandidate remoteCandidate;

    public CandidatePair(LocalCandidate localCandidate, RemoteCandidate remoteCandidate) {
        this.localCandidate = localCandidate;
        this.remoteCandidate = remoteCandidate;
    }

    @Override
    public String toString() {
        return localCandidate + " <-> " + remoteCandidate;
    }
}
