package com.norvanix.ice;

import com.norvanix.ice.srt.StunSrtSocket;
import com.norvanix.ice.tcp.StunTcpSocket;
import com.norvanix.ice.udp.StunUdpSocket;
import com.norvanix.ice.udp.LegacyUdpStunSocket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.util.HashMap;
import java.util.Map;

import org.ice4j.Transport;
import org.ice4j.ice.CandidatePair;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.KeepAliveStrategy;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.RemoteCandidate;
import org.slf4j.Logger;

/**
 *
 * Custom extension for ICE Component to add methods for 
 * the custom ICE Agent
 *
 */
public class Component extends org.ice4j.ice.Component {
    /**
     * Set only through setReady and never cleared; IceAgent.checkReady reads it to decide whether
     * every component is done.
     */
    private boolean ready = false;//indicates that the component is ready
    private static final String LOGGER_NAME = "_com.norvanix.ice.Component";
    private Logger log;

	private IStunSocket stunSocket;

    /**
     * Keyed by remote candidate, so adding the same remote candidate again replaces its earlier
     * pair instead of adding a second one.
     */
    private Map<RemoteCandidate, CandidatePair> candidatePairs = new HashMap<>();

    /**
     * Get stunSocket instance
     * 
     * @return stunSocket instance
     */
    public IStunSocket getStunSocket() {
		return stunSocket;
	}

    /**
     * Class constructor
     * 
     * @param componentID
     * @param stream
     * @param keepAliveStrategy
     * @param streamPort
     * @param mediaClient
     * @param transport
     * @throws Exception
     */
	public Component(final int componentID, final org.ice4j.ice.IceMediaStream stream,
            final KeepAliveStrategy keepAliveStrategy, final int streamPort, final MediaClient mediaClient, Transport transport)
			throws Exception {
		// The logger comes from the media client, so a null mediaClient fails here, after the base
		// component is already built.
		super(componentID, stream, keepAliveStrategy);
		this.log = mediaClient.getWCSClient().getLogger(LOGGER_NAME);
		//choose new or old STUN implementation and transport type to create socket
		if (Settings.ICE_TRANSPORT_NEW.getValue()){
			// SRT is accepted only with the new implementation; the legacy branch throws for it,
			// so the setting decides which transports a stream can use.
			switch (transport) {
				case UDP:
					stunSocket = new StunUdpSocket(streamPort, this);
					break;
				case TCP:
					stunSocket = new StunTcpSocket(streamPort, this);
					break;
				case SRT:
					stunSocket = new StunSrtSocket(streamPort, this);
					break;
				default:
					throw new IllegalArgumentException("Transport type not supported: " + transport);
			}
		} else {
			switch (transport) {
				case UDP:
					// Only the legacy UDP socket takes the media client; the other sockets get
					// just the port and this component.
					stunSocket = new LegacyUdpStunSocket(streamPort, mediaClient, this);
					break;
				case TCP:
					stunSocket = new com.norvanix.ice.tcp.LegacyTcpStunSocket(streamPort, this);
					break;
				default:
					throw new IllegalArgumentException("Transport type not supported: " + transport);
			}
		}
		log.info("Component created on socket port: " + streamPort);
        
    }

	/**
	 * Set remote candidate (host remote port and address) answered from remote
	 * server
	 */
	@Override
	public void addRemoteCandidate(RemoteCandidate remoteCandidate) {
        // Registering with the base class first means the candidate is known to it even if socket
        // setup below throws.
        super.addRemoteCandidate(remoteCandidate);
        if (stunSocket != null) {
        		// Defaults to ACTIVE, used only when the remote side declares itself PASSIVE; a
        		// missing type, ACTIVE or SO all make the local side PASSIVE.
        		CandidateTcpType activeStatus = CandidateTcpType.ACTIVE;
        		//if remote candidate is passive, local candidate for socket should be active
        		if (remoteCandidate.getTcpType() == null ||
        				remoteCandidate.getTcpType().equals(CandidateTcpType.ACTIVE) ||
        				remoteCandidate.getTcpType().equals(CandidateTcpType.SO)) {
        			activeStatus = CandidateTcpType.PASSIVE;
        		}
        		// Every local candidate gets the same role, so the last remote candidate added
        		// decides the role for all of them.
        		for (LocalCandidate local : this.getLocalCandidates()) {
        			local.setTcpType(activeStatus);
			}
        		stunSocket.setType(activeStatus, remoteCandidate);
        }
        // The default candidate is selected again before pairing, so the new pair always uses the
        // current default as its local side.
        selectDefaultCandidate();
        CandidatePair candidatePair = new CandidatePair(getDefaultCandidate(), remoteCandidate);
        candidatePairs.put(remoteCandidate, candidatePair);
    }

	/**
	 * Custom start stun connectivity establishment for stream port
	 */
	void start() {
		if (stunSocket != null) {
			stunSocket.startConnectivityEstablishment();
		}
	}

	/**
	 * Close all stream connection
	 */
    @Override
    protected void free() {
        // Base resources are released before the socket is closed; with no socket only the base
        // cleanup runs.
        super.free();
        if (stunSocket != null) {
            stunSocket.close();
        }
    }

    /**
     * Check status of the component
     * 
     * @return true if the component is ready
     */
    public boolean isReady() {
        return this.ready;
    }
    
    /**
     * Set component status to ready
     */
    public void setReady() {
    	this.ready = true;
    }

    /**
     * Set connection pair
     * 
     * @param pair
     */
	@Override
	public void setSelectedPair(CandidatePair pair) {
		// Stores the pair directly into the inherited field, skipping any handling the base setter
		// has.
		this.selectedPair = pair;
	}

    public Map<RemoteCandidate, CandidatePair> getCandidatePairs() {
        return candidatePairs;
    }
}
