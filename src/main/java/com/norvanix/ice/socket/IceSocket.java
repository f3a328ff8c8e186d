/*
 * Gives the STUN sockets their shared handling of what the mux decoder yields: dispatch sends each
 * STUN message, RTP packet or RTCP packet to its handler and queues other buffers for receive. A
 * Binding Request sets the remote address and is answered there, and with USE-CANDIDATE it also
 * selects the candidate pair and marks the component ready. Media reaches the RTP session only
 * after attachRtpSession, which keys the codec through configureMux and then lets the decoder
 * decrypt through notifyDecoderReady; subclasses supply those two, along with sending and the
 * transport.
 */
package com.norvanix.ice.socket;

import com.norvanix.ice.Component;
import com.norvanix.ice.IStunSocket;
import com.norvanix.ice.StunUtil;
import com.norvanix.media.rtp.ChannelMessage;
import com.norvanix.media.rtp.DataMessage;
import com.norvanix.rtc.rtp.config.RtpSessionConfig;
import com.norvanix.rtc.rtp.session.RtpSessionContext;
import com.norvanix.rtp.header.extension.NegotiatedExtension;
import com.norvanix.srtp.AddressPair;

import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ice4j.TransportAddress;
import org.ice4j.attribute.Attribute;
import org.ice4j.ice.CandidatePair;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.message.Message;
import org.ice4j.message.Request;
import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the STUN sockets of this version share: a Binding Request is answered and its sender becomes
 * the remote address, USE-CANDIDATE selects the pair and makes the component ready, decoded RTP and
 * RTCP go to the attached RTP session, and other packets (DTLS) wait for {@link #receive}.
 */
public abstract class IceSocket implements IStunSocket {
    private static final Logger log = LoggerFactory.getLogger("IceSocket");

    protected Component component;
    /**
     * Volatile so a write from the reading thread is seen by the threads that send or list
     * origins.
     */
    protected volatile InetSocketAddress remoteAddress;
    private volatile boolean closed;
    /**
     * Null until attachRtpSession; until then decoded RTP and RTCP are dropped.
     */
    private volatile RtpSessionContext rtpSession;
    /**
     * One extension map per client SSRC; a later call for the same SSRC replaces the earlier map.
     */
    private final Map<Long, Map<Integer, NegotiatedExtension>> negotiatedExtensions = new ConcurrentHashMap<>();
    /**
     * Holds decoded packets that are neither STUN nor RTP nor RTCP until receive takes them,
     * oldest first.
     */
    private final LinkedBlockingQueue<DatagramPacket> received = new LinkedBlockingQueue<>();
    /**
     * Zero means receive blocks until a packet comes, as with a DatagramSocket.
     */
    private volatile int soTimeout;

    protected IceSocket(Component component) {
        this.component = component;
    }

    /** Sets the SRTP and SRTCP contexts on the socket's codec. */
    protected abstract void configureMux(AddressPair addressPair);

    /** Lets the socket's decoder decrypt, releasing what it held. */
    protected abstract void notifyDecoderReady();

    @Override
    public void startConnectivityEstablishment() {
    }

    protected void handleStunMessage(Message message, SocketAddress from) {
        // Only Binding Requests are answered; responses, indications and other request types are
        // logged and dropped.
        if (!(message instanceof Request) || message.getMessageType() != Message.BINDING_REQUEST) {
            log.debug("Ignore STUN message {} from {}", message, from);
            return;
        }
        // Each request moves the remote address to its sender, which is where the response goes
        // and what getAvailableOrigins reports.
        remoteAddress = (InetSocketAddress) from;
        TransportAddress remote = new TransportAddress(remoteAddress, getTransport());
        // USE-CANDIDATE nominates the pair, so the pair is selected and the component made ready
        // before the response is sent.
        if (message.containsAttribute(Attribute.USE_CANDIDATE)) {
            RemoteCandidate candidate = findRemoteCandidate(remote);
            component.setSelectedPair(new CandidatePair(findLocalCandidate(candidate), candidate));
            component.setReady();
            log.info("Selected pair {}", component.getSelectedPair());
        }
        send(StunUtil.createBindingResponseMessage((Request) message, remote, component), remoteAddress);
    }

    /** The remote candidate on this address, or a peer-reflexive one learnt from the check. */
    private RemoteCandidate findRemoteCandidate(TransportAddress address) {
        for (RemoteCandidate candidate : component.getRemoteCandidates()) {
            if (candidate.getTransportAddress().equals(address)) {
                return candidate;
            }
        }
        return new RemoteCandidate(address, component);
    }

    /** The local candidate of the remote's address family, or the default one. */
    protected LocalCandidate findLocalCandidate(RemoteCandidate remoteCandidate) {
        // Only the address family is matched: an IPv6 remote takes the first IPv6 local candidate,
        // and with none of its family the default candidate is used whatever its family.
        boolean ipv6 = remoteCandidate.getTransportAddress().getAddress() instanceof Inet6Address;
        for (LocalCandidate candidate : component.getLocalCandidates()) {
            if ((candidate.getTransportAddress().getAddress() instanceof Inet6Address) == ipv6) {
                return candidate;
            }
        }
        return component.getDefaultCandidate();
    }

    protected void handleDataMessage(SocketAddress from, DataMessage message) {
        // Read into a local once so a concurrent attach can't change it between the null check and
        // the call.
        RtpSessionContext session = rtpSession;
        // Packets with status -1 are dropped, as are all packets that arrive before a session is
        // attached.
        if (session != null && message.getStatus() != -1L) {
            session.onRtp(message);
        }
    }

    protected void handleChannelMessage(SocketAddress from, ChannelMessage message) {
        RtpSessionContext session = rtpSession;
        if (session != null) {
            session.onRtcp(message);
        }
    }

    /** Hands each decoded packet to its handler; raw packets wait for {@link #receive}. */
    protected void dispatch(List<Object> decoded, InetSocketAddress from) {
        // Packets are handled in decode order on the caller's thread, so a slow handler delays the
        // rest.
        for (Object packet : decoded) {
            if (packet instanceof Message) {
                handleStunMessage((Message) packet, from);
            } else if (packet instanceof DataMessage) {
                handleDataMessage(from, (DataMessage) packet);
            } else if (packet instanceof ChannelMessage) {
                handleChannelMessage(from, (ChannelMessage) packet);
            } else if (packet instanceof ChannelBuffer) {
                ChannelBuffer buffer = (ChannelBuffer) packet;
                byte[] data = new byte[buffer.readableBytes()];
                buffer.readBytes(data);
                received.add(new DatagramPacket(data, data.length, from));
            }
        }
    }

    @Override
    public void receive(DatagramPacket p) throws SocketTimeoutException {
        DatagramPacket packet;
        try {
            // A timeout of 0 blocks without limit; otherwise poll returns null when time runs out,
            // e.g. with 500 ms and no packet the call throws after half a second.
            packet = soTimeout == 0 ? received.take() : received.poll(soTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Interruption restores the flag and is reported as a timeout, the only checked
            // exception this method declares.
            Thread.currentThread().interrupt();
            throw new SocketTimeoutException("Interrupted");
        }
        if (packet == null) {
            throw new SocketTimeoutException("Receive socket Timeout");
        }
        // The caller's buffer must hold the whole packet from its offset, or arraycopy throws.
        System.arraycopy(packet.getData(), 0, p.getData(), p.getOffset(), packet.getLength());
        p.setLength(packet.getLength());
        p.setSocketAddress(packet.getSocketAddress());
    }

    @Override
    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    @Override
    public void attachRtpSession(RtpSessionContext context, RtpSessionConfig internal, AddressPair pair,
                                 Long clientSSRC, Map<Integer, NegotiatedExtension> internal2, String mediaId,
                                 Long serverSSRC, List<String> offer, int clientConfig) {
        // The session is set and the codec keyed before the decoder starts decrypting, so the
        // packets it releases find both in place.
        rtpSession = context;
        addNegotiatedExtensions(clientSSRC, internal2);
        configureMux(pair);
        notifyDecoderReady();
    }

    @Override
    public void addNegotiatedExtensions(Long clientSSRC, Map<Integer, NegotiatedExtension> ext) {
        // A null SSRC or map is ignored rather than stored, since ConcurrentHashMap takes no null
        // keys or values.
        if (clientSSRC != null && ext != null) {
            negotiatedExtensions.put(clientSSRC, ext);
        }
    }

    @Override
    public List<SocketAddress> getAvailableOrigins() {
        List<SocketAddress> origins = new ArrayList<>();
        // Empty until a Binding Request or an accepted connection sets the remote address.
        if (remoteAddress != null) {
            origins.add(remoteAddress);
        }
        return origins;
    }

    @Override
    public void close() {
        // Only marks the socket closed; the subclasses close their transport after calling this.
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
