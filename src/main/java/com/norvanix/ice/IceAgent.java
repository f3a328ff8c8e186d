package com.norvanix.ice;

import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.net.BindException;
import java.net.Inet6Address;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.HostCandidate;
import org.ice4j.ice.IceProcessingState;
import org.ice4j.ice.KeepAliveStrategy;
import org.ice4j.ice.harvest.NorvanixHostCandidateHarvester;
import org.slf4j.Logger;

/**
 *
 * Custom ICE Agent
 *
 */
public class IceAgent extends Agent {

    protected MediaClient mediaClient;
    private static final String LOGGER_NAME = "_com.norvanix.ice.IceAgent";
    private Logger log;
    /**
     * Volatile so a flag set on one thread is seen by threads polling isComplete.
     */
    private volatile boolean complete = false;


    public IceAgent(final String ufrag, final MediaClient mediaClient) {
        // The ufrag given here becomes the local ufrag logged below and used in agent statistics.
        super(ufrag);
        this.mediaClient = mediaClient;
        this.log = this.mediaClient.getWCSClient().getLogger(LOGGER_NAME);
        log.info("Create custom STUN agent: " + this.getLocalUfrag());
        //statistics
        IceAgentStat.getInstance().createAgent(this);
    }

    /**
     * Create new Media Stream for ICE Agent
     *
     * @param name
     * @return
     */
    @Override
    public org.ice4j.ice.IceMediaStream createMediaStream(final String name) {
        log.info("Create custom STUN media stream: " + name);
        IceMediaStream iceMediaStream = new IceMediaStream(this, name);
        // Stored under its name, so a second stream with the same name replaces the first in the
        // agent's map.
        mediaStreams.put(name, iceMediaStream);
        //statistics
        IceAgentStat.getInstance().createStream(this, name);
        return iceMediaStream;
    }
    
    /**
     * Every state change is logged and recorded in statistics before the base class applies it.
     */
    @Override
    public boolean setState(IceProcessingState state) {
    		log.info("Change agent state to: " + state.name());
    		//statistics
        IceAgentStat.getInstance().setState(this, state);
        return super.setState(state);
    }
    
    /**
     * Does not harvest candidates, only selects the default candidate
     * for the specified component.
     *
     * @param component
     * @param port
     * @param minPort
     * @param maxPort
     */
    @Override
	protected void gatherCandidates(org.ice4j.ice.Component component, int port, int minPort,
                                    int maxPort) 
    {
        //selectDefaultCandidate
        if (log.isDebugEnabled()) {
            log.debug("Start network socket with port: " + port + " " + component.getParentStream().getName());
        }
    	// No harvesting happens here; candidates are added only in createComponent, so this just
    	// picks among those.
    	component.selectDefaultCandidate();
    }

    /**
     * Create new component for Media stream with result corresponding custom STUN Component
     *
     * @param stream
     * @param transport
     * @param portBase
     * @param minPort
     * @param maxPort
     * @return
     */
    @Override
    public org.ice4j.ice.Component createComponent(org.ice4j.ice.IceMediaStream stream, Transport transport, int portBase, int minPort, int maxPort)
            throws BindException, IOException, IllegalArgumentException {

        //create the component
        if (log.isDebugEnabled()) {
            log.debug("Create network socket: " + NorvanixHostCandidateHarvester.getStunExternalAddress().getHostAddress() + ":" + portBase);
        }
        // The agent's own stream type creates the component, which opens the STUN socket on
        // portBase; a stream of another class fails this cast.
        Component component = ((IceMediaStream) stream).createComponent(KeepAliveStrategy.ALL_SUCCEEDED, portBase, mediaClient, transport);
        //create host candidate using our custom descriptor for this client
        TransportAddress transportAddress = new TransportAddress(NorvanixHostCandidateHarvester.getStunExternalAddress(), portBase, transport);
        HostCandidate candidate = new HostCandidate(transportAddress, component);
        //server-side TCP (SRT) candidates are PASSIVE
        boolean isTCPPassive = transport.equals(Transport.TCP) || transport.equals(Transport.SRT);
        if (isTCPPassive) {
        		candidate.setTcpType(CandidateTcpType.PASSIVE);
        }
        component.addLocalCandidate(candidate);
        //add local interface candidate if it differs from the external address
        if (Settings.RTC_ICE_ADD_LOCAL_INTERFACE.getValue()) {
        		// A second candidate is added only when the local interface differs, so two equal
        		// addresses never yield duplicate candidates.
        		if (!NorvanixHostCandidateHarvester.getStunLocalAddress().equals(NorvanixHostCandidateHarvester.getStunExternalAddress())) {
            		HostCandidate candidate2 = new HostCandidate(new TransportAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), portBase, transport), component);
            		if (isTCPPassive) {
            			candidate2.setTcpType(CandidateTcpType.PASSIVE);
    				}
            		component.addLocalCandidate(candidate2);
            }
        }
        //create ipv6-candidate, if enabled
        if (StunUtil.canUseIPV6()) {
            if (log.isDebugEnabled()) {
                log.debug("Add IPv6 candidate " + Settings.IP_V6.getValue());
            }
            String address = Settings.IP_V6.getValue();
			// Resolving the configured IPv6 string can throw UnknownHostException, an IOException
			// this method declares.
			HostCandidate candidate2 = new HostCandidate(new TransportAddress(Inet6Address.getByName(address), portBase, transport), component);
			if (isTCPPassive) {
    				candidate2.setTcpType(CandidateTcpType.PASSIVE);
			}
            component.addLocalCandidate(candidate2);
        }
        //statistics
        IceAgentStat.getInstance().createComponent(this, stream, component);
        return component;
    }

    /**
     * Stop ice agent socket and network filters
     */
    @Override
    public void free() {
        log.info("Release agent " + this.getLocalUfrag() + ", free all resources");
        //statistics
        IceAgentStat.getInstance().setFree(this);
        // Statistics are updated before the base release, so the agent is marked free even if
        // release later throws.
        super.free();
    }


    public boolean isComplete() {
        return this.complete;
    }

    public void setComplete() {
        complete = true;
    }

    /**
     * Disable start ice agent keepalive
     */
    @Override
    public void startIceKeepAlive() {
        //disable ice keepalive
    }

	/**
	 * Custom start stun connectivity establishment for stream port
	 */
    @Override
    public void startConnectivityEstablishment() {
        // Switching to RUNNING goes through setState, so the change is logged and recorded before
        // any socket starts.
        setState(IceProcessingState.RUNNING);
        synchronized (mediaStreams) {
            for (org.ice4j.ice.IceMediaStream mediaStream : mediaStreams.values()) {
                for (org.ice4j.ice.Component component : mediaStream.getComponents()) {
                    log.info("Start component: " + component);
                    // Components of other classes are skipped, since only this package's Component
                    // owns a STUN socket.
                    if (component instanceof com.norvanix.ice.Component) {
                        ((com.norvanix.ice.Component) component).start();
                    }
                }
            }
        }
    }

	/**
	 * Check all stream for ready or not.
	 * @return boolean and true if all stream is ready
	 */
    public boolean checkReady() {
        // Ready needs every stream to have a remote ufrag and every custom component ready; with
        // no streams it returns true.
        synchronized (mediaStreams) {
            for (org.ice4j.ice.IceMediaStream mediaStream : mediaStreams.values()) {
                if (mediaStream.getRemoteUfrag() == null)
					return false;
                for (org.ice4j.ice.Component component : mediaStream.getComponents()) {
                    if (component instanceof com.norvanix.ice.Component) {
                    		//if some stream is not ready, return false
                        if (((com.norvanix.ice.Component) component).isReady() == false)
							return false;
                    }
                }
            }
        }
        return true;
    }
}
