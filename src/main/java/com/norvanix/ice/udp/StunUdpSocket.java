package com.norvanix.ice.udp;

import com.norvanix.ice.Component;
import com.norvanix.ice.mux.PacketDecoder;
import com.norvanix.ice.mux.PacketEncoder;
import com.norvanix.ice.socket.IceSocket;
import com.norvanix.srtp.AddressPair;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

import org.ice4j.Transport;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STUN, DTLS, SRTP and SRTCP over one UDP port, through the datagram mux codec.
 */
public class StunUdpSocket extends IceSocket {
    private static final Logger log = LoggerFactory.getLogger("StunUdpSocket");
    private static final int MAX_DATAGRAM = 65535;

    private final DatagramSocket socket;
    private final PacketDecoder decoder = new PacketDecoder();
    private final PacketEncoder encoder;

    public StunUdpSocket(int port, Component component) throws SocketException {
        super(component);
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        encoder = new PacketEncoder(component.getParentStream().getParentAgent().getStunStack());
    }

    @Override
    public void startConnectivityEstablishment() {
        Thread reader = new Thread(this::read, "StunUdpSocket-" + socket.getLocalPort());
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        byte[] buffer = new byte[MAX_DATAGRAM];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(buffer, 0, data, 0, data.length);
                dispatch(decoder.decode(ChannelBuffers.wrappedBuffer(data)), (InetSocketAddress) packet.getSocketAddress());
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    log.warn("Receive failed on port {}", socket.getLocalPort(), e);
                }
            } catch (Exception e) {
                log.warn("Can not handle packet from {}", packet.getSocketAddress(), e);
            }
        }
    }

    @Override
    public void send(Object data, InetSocketAddress targetAddress) {
        InetSocketAddress target = targetAddress != null ? targetAddress : remoteAddress;
        try {
            if (data instanceof DatagramPacket) {
                DatagramPacket packet = (DatagramPacket) data;
                socket.send(new DatagramPacket(packet.getData(), packet.getOffset(), packet.getLength(), target));
                return;
            }
            ChannelBuffer buffer = encoder.encode(data);
            if (buffer == null) {
                log.warn("Nothing to send for {}", data);
                return;
            }
            byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            socket.send(new DatagramPacket(bytes, bytes.length, target));
        } catch (Exception e) {
            log.error("Failed to send to {}", target, e);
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
        socket.close();
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public SocketAddress getLocalAddress() {
        return socket.getLocalSocketAddress();
    }

    @Override
    public Transport getTransport() {
        return Transport.UDP;
    }
}
