package com.norvanix.ice.srt;

import com.norvanix.ice.Component;
import com.norvanix.ice.mux.PacketDecoder;
import com.norvanix.ice.mux.PacketEncoder;
import com.norvanix.ice.socket.IceSocket;
import com.norvanix.srt.SrtSocket;
import com.norvanix.srt.TargetSrtSocket;
import com.norvanix.srtp.AddressPair;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.ice4j.Transport;
import org.ice4j.ice.harvest.NorvanixHostCandidateHarvester;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STUN and media over an SRT connection: the socket listens on the component's port, takes the first
 * caller, and reads its messages through the datagram mux codec.
 */
public class StunSrtSocket extends IceSocket {
    private static final Logger log = LoggerFactory.getLogger("StunSrtSocket");
    private static final long IDLE_POLL_MILLIS = 2;

    private final TargetSrtSocket socket;
    private final PacketDecoder decoder = new PacketDecoder();
    private final PacketEncoder encoder;

    public StunSrtSocket(int port, Component component) {
        super(component);
        socket = new TargetSrtSocket(new InetSocketAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), port));
        encoder = new PacketEncoder(component.getParentStream().getParentAgent().getStunStack());
    }

    @Override
    public void startConnectivityEstablishment() {
        Thread reader = new Thread(this::read, "StunSrtSocket-" + socket.getAddress().getPort());
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        if (!socket.acceptConnection()) {
            log.warn("No SRT connection accepted on {}", socket.getAddress());
            return;
        }
        remoteAddress = socket.getPeerAddress();
        byte[] buffer = new byte[SrtSocket.MAX_PAYLOAD_SIZE];
        while (!isClosed()) {
            int length = socket.receive(buffer, buffer.length);
            try {
                if (length > 0) {
                    dispatch(decoder.decode(ChannelBuffers.copiedBuffer(buffer, 0, length)), remoteAddress);
                } else if (length < 0 || socket.isSocketClosed()) {
                    break;
                } else {
                    Thread.sleep(IDLE_POLL_MILLIS);
                }
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                log.warn("Can not handle SRT message from {}", remoteAddress, e);
            }
        }
    }

    @Override
    public void send(Object data, InetSocketAddress targetAddress) {
        try {
            ChannelBuffer buffer = encoder.encode(data);
            if (buffer == null) {
                log.warn("Nothing to send for {}", data);
                return;
            }
            byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            socket.send(bytes, bytes.length);
        } catch (Exception e) {
            log.error("Failed to send over SRT", e);
        }
    }

    @Override
    protected void configureMux(AddressPair addressPair) {
        decoder.setSrtpDecryptor(addressPair.getSrtp());
        decoder.setSrtcpDecryptor(addressPair.getSrtcp());
        encoder.setSrtpEncryptor(addressPair.getSrtp());
        encoder.setSrtcpEncryptor(addressPair.getSrtcp());
    }

    @Override
    protected void notifyDecoderReady() {
        decoder.enableSrtp();
    }

    @Override
    public void close() {
        super.close();
        socket.close2();
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public SocketAddress getLocalAddress() {
        return socket.getAddress();
    }

    @Override
    public Transport getTransport() {
        return Transport.SRT;
    }
}
