package com.norvanix.ice;

import com.norvanix.srtp.AddressPair;
import com.norvanix.rtc.rtp.config.RtpSessionConfig;
import com.norvanix.rtc.rtp.session.RtpSessionContext;
import com.norvanix.rtp.header.extension.NegotiatedExtension;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.Map;

import org.ice4j.Transport;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.RemoteCandidate;

/**
 * One implementation per Component, chosen by transport and by whether the new or legacy STUN
 * stack is enabled.
 */
public interface IStunSocket {

    /**
     * Start connectivity establishment
     */
	void startConnectivityEstablishment();
	
	/**
	 * Send STUN
	 * 
	 * @param response
	 * @param targetAddress
	 */
	void send(Object response, InetSocketAddress targetAddress);

	/**
	 * Close all STUN connection on current Component
	 */
	void close();

	/**
	 * Check the status of the STUN connection
     * @return boolean where true if the all STUN connection closed
	 */
	boolean isClosed();

	/**
	 * Get remote address, to set for srt connection
	 * 
	 * @return SocketAddress(ip, port)
	 */
	SocketAddress getRemoteAddress();

	/**
	 * Get all available STUN remote origins, to set for mediastream connection
	 * establishment
	 * 
	 * @return list of available origins
	 */
	List<SocketAddress> getAvailableOrigins();

	/**
	 * Get local address, to set for srt connection
	 * 
	 * @return SocketAddress(ip, port)
	 */
	public SocketAddress getLocalAddress();

	/**
	 * Return process STUN request
	 * 
	 * @param receivePacket
	 * @throws IOException
	 */
	public void receive(DatagramPacket receivePacket) throws IOException;

	/**
	 * Used for STUN component to set timeout to receive a STUN packet response
	 * 
	 * @param soTimeout
	 */
	public void setSoTimeout(int soTimeout);

	/**
	 * Send remote candidate info from STUN component to current socket
	 * 
	 * @param activeStatus
	 * @param remoteCandidate
	 */
	default void setType(CandidateTcpType activeStatus, RemoteCandidate remoteCandidate) {
	}

	/**
	 * Establish new media connection with parameters from OFFER
	 * 
	 * @param context
	 * @param internal
	 * @param pair
	 * @param clientSSRC
	 * @param internal2
	 * @param mediaId
	 * @param serverSSRC
	 * @param offer
	 * @param clientConfig 
	 */
	public void attachRtpSession(RtpSessionContext context, RtpSessionConfig internal, AddressPair pair, Long clientSSRC,
			Map<Integer, NegotiatedExtension> internal2, String mediaId, Long serverSSRC, List<String> offer, int clientConfig);

	/**
	 * Get current socket transport type
	 * @return transport type
	 */
	public Transport getTransport();

	/**
	 * Set if datagram socket is bundled
	 * 
	 * @param bundled
	 */
	default void setBundled(boolean bundled) {
	}

	/**
	 * Set if datagram socket is running only SCTP over DTLS protocol
	 * 
	 * @param isDTLSRunningOnly
	 */
	default void setRunningSCTPOverDTLS(boolean isDTLSRunningOnly) {
	}

	/**
	 * Update negotiated extension for datagram socket after media connection
	 * is established
	 * 
	 * @param clientSSRC
	 * @param ext
	 */
	void addNegotiatedExtensions(Long clientSSRC, Map<Integer, NegotiatedExtension> ext);

}
