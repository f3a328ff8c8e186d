/*
 * Presents TCP as the datagram-style socket the ICE stack reads from and writes to, with one
 * transport per address family, both on the same port. Both transports start as passive servers
 * and share one ReceiveHandler. That handler queues raw buffers in pendingBuffers under lock and
 * wakes a receive call blocked on the same lock; it passes decoded STUN, data and channel messages
 * to the inherited handlers. Outgoing data and mux setup go to the transport matching the remote
 * address family. setType may replace one family's server with an active client that connects
 * once, and close shuts down whichever transports exist.
 */
package com.norvanix.ice.tcp;

import com.norvanix.media.rtp.ChannelMessage;
import com.norvanix.media.rtp.DataMessage;
import com.norvanix.srtp.AddressPair;
import com.norvanix.ice.Component;
import com.norvanix.ice.StunUtil;
import com.norvanix.ice.socket.IceSocket;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.util.ByteFormatter;
import com.google.common.collect.Lists;

import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.ice.harvest.NorvanixHostCandidateHarvester;
import org.ice4j.message.Message;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of ice4j socket for TCP
 */
public class StunTcpSocket extends IceSocket {
    private static final Logger log = LoggerFactory.getLogger("StunTcpSocket");
    private final int port;
    /**
     * Monitor that guards pendingBuffers; receive waits on it and ReceiveHandler notifies it.
     */
    private final Object lock = new Object();
    private final TransportAddress ipv4Address;
    private final TransportAddress ipv6Address;
    /**
     * Not final because setType can swap a server for a client.
     */
    private TcpTransport ipv4Transport;
    /**
     * Null when IPv6 is not usable; every use checks for that, except selectTransport callers,
     * which can receive null.
     */
    private TcpTransport ipv6Transport;
    /**
     * Starts PASSIVE; setType only lets it become ACTIVE.
     */
    private CandidateTcpType tcpType = CandidateTcpType.PASSIVE;
    /**
     * FIFO of raw incoming buffers, consumed oldest first by readBuffered.
     */
    private LinkedList<ChannelBuffer> pendingBuffers = new LinkedList<>();
    /**
     * One handler instance shared by every transport, so both families feed the same queue.
     */
    private ReceiveHandler receiveHandler = new ReceiveHandler();
    /**
     * Passed to Object.wait, where 0 means wait until notified with no time limit.
     */
    private int soTimeout = 0;

    /**
     * Creates ice4j TCP socket
     *
     * @param port      port of bind
     * @param component ICE component of this socket
     * @throws Exception if the socket can't be created
     */
    public StunTcpSocket(int port, Component component) throws Exception {
        super(component);
        this.port = port;
        this.component = component;

        //IPv4 socket
        InetSocketAddress address = new InetSocketAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), port);
        // TcpServer binds in its constructor, so a bind failure throws here before any address
        // field is set.
        ipv4Transport = new TcpServer(address, component, receiveHandler);
        ipv4Address = new TransportAddress(address, getTransport());

        //IPv6 socket; if it can't be made, the IPv4 server is closed again
        if (StunUtil.canUseIPV6()) {
            try {
                String host = Settings.IP_V6.getValue();
                address = new InetSocketAddress(Inet6Address.getByName(host), port);
                ipv6Transport = new TcpServer(address, component, receiveHandler);
                ipv6Address = new TransportAddress(address, getTransport());
            } catch (Exception e) {
                // Closing the IPv4 server keeps a failed IPv6 bind from leaving its port and
                // executors held by a socket that is never returned.
                ipv4Transport.close();
                throw e;
            }
        } else {
            ipv6Transport = null;
            ipv6Address = null;
        }
    }

    @Override
    public void close() {
        super.close();
        log.info("Close socket");
        ipv4Transport.close();
        if (ipv6Transport != null) {
            ipv6Transport.close();
        }
    }

    @Override
    public List<SocketAddress> getAvailableOrigins() {
        // A one-element list holding the current remote address, which is null before a remote is
        // known.
        return Lists.newArrayList(new SocketAddress[]{remoteAddress});
    }

    @Override
    protected LocalCandidate findLocalCandidate(RemoteCandidate remoteCandidate) {
        LocalCandidate localCandidate;
        // The local candidate is looked up by the address the matching family's server was bound
        // to.
        if (remoteCandidate.getHostAddress().getAddress() instanceof Inet6Address) {
            localCandidate = component.findLocalCandidate(ipv6Address);
        } else {
            localCandidate = component.findLocalCandidate(ipv4Address);
        }
        return localCandidate;
    }

    @Override
    protected void configureMux(AddressPair addressPair) {
        // The same SRTP/SRTCP contexts go to both transports; a transport with no connected
        // channel ignores them.
        if (ipv4Transport != null) {
            ipv4Transport.configureMux(addressPair);
        }
        if (ipv6Transport != null) {
            ipv6Transport.configureMux(addressPair);
        }
    }

    @Override
    protected void notifyDecoderReady() {
        if (ipv4Transport != null) {
            ipv4Transport.notifyDecoderReady();
        }
        if (ipv6Transport != null) {
            ipv6Transport.notifyDecoderReady();
        }
    }

    @Override
    public void send(final Object data, final InetSocketAddress remoteAddress) {
        InetSocketAddress remote;
        // A null argument falls back to the socket's current remote address.
        if (remoteAddress != null) {
            remote = remoteAddress;
        } else {
            remote = this.remoteAddress;
        }
        TcpTransport socket = selectTransport(remote);
        if (socket != null) {
            if (data instanceof DatagramPacket) {
                if (log.isDebugEnabled()) {
                    log.debug("SEND DTLS " + ByteFormatter.toHex(((DatagramPacket) data).getData()));
                }
                // Only the packet's own bytes, from its offset for its length, are sent.
                DatagramPacket packet = (DatagramPacket) data;
                // Other objects are passed to the transport unchanged and written to its channel
                // as they are.
                socket.send(ChannelBuffers.wrappedBuffer(packet.getData(), packet.getOffset(), packet.getLength()));
            } else {
                socket.send(data);
            }
        } else {
            // Reached when the remote is IPv6 but no IPv6 transport exists.
            log.error("Transport not found for remote " + remote);
        }
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public SocketAddress getLocalAddress() {
        // Before a remote is known this is the wildcard address with port 0. Otherwise it is that
        // family's transport's local address: the listening address for a server, and the
        // channel's local address (null before connecting) for a client.
        if (remoteAddress != null) {
            return selectTransport(remoteAddress).getLocalAddress2();
        } else {
            return new InetSocketAddress(0);
        }
    }

    @Override
    public void receive(DatagramPacket p) throws SocketTimeoutException {
        // Checks the queue, waits once for up to soTimeout, then checks again; a wake-up that
        // still finds the queue empty ends in SocketTimeoutException rather than another wait.
        // Example: with soTimeout 500 and nothing queued within 500 ms, readBuffered returns false
        // and the timeout is thrown.
        synchronized (lock) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Try to receive");
                }
                if (readBuffered(p)) {
                    return;
                } else {
                    lock.wait(soTimeout);
                    if (readBuffered(p)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Succeed to receive");
                        }
                        return;
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Failed to receive");
                        }
                        throw new SocketTimeoutException("Receive socket Timeout");
                    }
                }
            } catch (InterruptedException e) {
                // An interrupted wait received nothing: the flag is set again and no packet is
                // returned.
                log.error("Interrupted");
                Thread.currentThread().interrupt();
                throw new SocketTimeoutException("Receive interrupted");
            }
        }
    }

    /**
     * Caller must hold lock, and p's array must fit the buffer. Example: a buffer with 120
     * readable bytes fills p's array at indexes 0 to 119 and sets its length to 120. Only the
     * remote IP is set on p, not the port, and getRemoteAddress must already be non-null for the
     * cast.
     */
    private boolean readBuffered(DatagramPacket p) {
        if (!pendingBuffers.isEmpty()) {
            ChannelBuffer buf = pendingBuffers.pollFirst();
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            System.arraycopy(data, 0, p.getData(), 0, data.length);
            p.setAddress(((InetSocketAddress) getRemoteAddress()).getAddress());
            p.setLength(data.length);
            return true;
        }
        return false;
    }

    @Override
    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    /**
     * Setting the current type again does nothing; PASSIVE to ACTIVE is the only change allowed.
     * The remote candidate's family decides which server is closed and replaced by a client bound
     * to the same local address and port. connect then blocks until the attempt finishes, and
     * tcpType is already ACTIVE even if connecting fails.
     */
    @Override
    public void setType(CandidateTcpType type, RemoteCandidate tcpCandidate) {
        if (!tcpType.equals(type)) {
            if (type.equals(CandidateTcpType.ACTIVE)) {
                log.info("Change tcp type to active");
                this.tcpType = type;
                TcpClient transport;
                if (tcpCandidate.getTransportAddress().getAddress() instanceof Inet6Address) {
                    ipv6Transport.close();
                    String host = Settings.IP_V6.getValue();
                    InetSocketAddress address;
                    try {
                        address = new InetSocketAddress(Inet6Address.getByName(host), port);
                    } catch (UnknownHostException e) {
                        // Wrapped as unchecked because setType declares no checked exceptions.
                        throw new IllegalArgumentException(e);
                    }
                    transport = new TcpClient(address, component, receiveHandler);
                    ipv6Transport = transport;
                } else {
                    ipv4Transport.close();
                    InetSocketAddress address = new InetSocketAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), port);
                    transport = new TcpClient(address, component, receiveHandler);
                    ipv4Transport = transport;
                }
                transport.connect(tcpCandidate.getHostAddress().getHostAddress(), tcpCandidate.getHostAddress().getPort());
            } else {
                throw new IllegalArgumentException("Can't change tcp ice type from ACTIVE to PASSIVE");
            }
        }
    }

    /**
     * Only an Inet6Address selects IPv6; any other address, including an unresolved one whose
     * getAddress is null, selects IPv4. The result can be null for an IPv6 remote when no IPv6
     * transport exists.
     */
    private TcpTransport selectTransport(InetSocketAddress remote) {
        TcpTransport selected;
        if (remote.getAddress() instanceof Inet6Address) {
            selected = ipv6Transport;
        } else {
            selected = ipv4Transport;
        }
        return selected;
    }

    @Override
    public Transport getTransport() {
        return Transport.TCP;
    }

    private class ReceiveHandler extends SimpleChannelUpstreamHandler {
        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
            if (log.isDebugEnabled()) {
                log.debug("Message received " + e.getMessage().getClass() + " from " + ctx.getChannel().getRemoteAddress());
            }
            // Only raw ChannelBuffer messages are queued, and one waiting receive is woken for
            // each.
            synchronized (lock) {
                if (e.getMessage() instanceof ChannelBuffer) {
                    ChannelBuffer buf = (ChannelBuffer) e.getMessage();
                    pendingBuffers.add(buf);
                    lock.notify();
                }
            }
            // Decoded messages are dispatched outside the lock, so a slow handler does not hold up
            // receive.
            if (e.getMessage() instanceof Message) {
                handleStunMessage((Message) e.getMessage(), ctx.getChannel().getRemoteAddress());
            } else if (e.getMessage() instanceof DataMessage) {
                handleDataMessage(ctx.getChannel().getRemoteAddress(), (DataMessage) e.getMessage());
            } else if (e.getMessage() instanceof ChannelMessage) {
                handleChannelMessage(ctx.getChannel().getRemoteAddress(), (ChannelMessage) e.getMessage());
            }
        }

    }
}
