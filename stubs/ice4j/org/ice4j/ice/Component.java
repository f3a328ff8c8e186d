/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.ice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ice4j.TransportAddress;

/** One component of a media stream: its local and remote candidates and the selected pair. */
public class Component {
    private final int componentID;
    private final IceMediaStream parentStream;
    private final List<LocalCandidate> localCandidates = new CopyOnWriteArrayList<>();
    private final List<RemoteCandidate> remoteCandidates = new CopyOnWriteArrayList<>();
    private LocalCandidate defaultCandidate;
    protected CandidatePair selectedPair;

    /**
     * The keep-alive strategy is ignored in this stub; ice4j keeps it for the component.
     */
    public Component(int componentID, IceMediaStream parentStream, KeepAliveStrategy keepAliveStrategy) {
        this.componentID = componentID;
        this.parentStream = parentStream;
    }

    public IceMediaStream getParentStream() {
        return parentStream;
    }

    public boolean addLocalCandidate(LocalCandidate candidate) {
        return localCandidates.add(candidate);
    }

    public List<LocalCandidate> getLocalCandidates() {
        return localCandidates;
    }

    public void addRemoteCandidate(RemoteCandidate candidate) {
        remoteCandidates.add(candidate);
    }

    public List<RemoteCandidate> getRemoteCandidates() {
        return remoteCandidates;
    }

    /** The local candidate on this address, or null. */
    public LocalCandidate findLocalCandidate(TransportAddress address) {
        for (LocalCandidate candidate : localCandidates) {
            if (candidate.getTransportAddress().equals(address)) {
                return candidate;
            }
        }
        return null;
    }

    /** The first local candidate becomes the default one. */
    public void selectDefaultCandidate() {
        defaultCandidate = localCandidates.isEmpty() ? null : localCandidates.get(0);
    }

    public LocalCandidate getDefaultCandidate() {
        return defaultCandidate;
    }

    public CandidatePair getSelectedPair() {
        return selectedPair;
    }

    public void setSelectedPair(CandidatePair pair) {
        selectedPair = pair;
    }

    protected void free() {
        localCandidates.clear();
        remoteCandidates.clear();
        selectedPair = null;
    }

    @Override
    public String toString() {
        return "Component " + componentID + " of " + parentStream.getName() + " " + localCandidates;
    }
}
