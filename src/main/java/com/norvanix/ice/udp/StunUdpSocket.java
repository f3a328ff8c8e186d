/*
 * Serves one component over a UDP port bound on all local addresses with address reuse: a daemon
 * reader started by startConnectivityEstablishment passes each datagram through the datagram mux
 * codec, and send writes either a ready DatagramPacket or an encoded message. Sending without a
 * target uses the remote address learnt from the latest Binding Request.
 */
package com.norvanix.ice.udp;

import com.norvanix.ice.Component;
import com.norvanix.ice.socket.DatagramIceSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

import org.ice4j.Transport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STUN, DTLS, SRTP and SRTCP over one UDP port, through the datagram mux codec.
 */
public class StunUdpSocket extends DatagramIceSocket {
    private static final Logger log = LoggerFactory.getLogger("StunUdpSocket");
    /**
     * Large enough for any UDP datagram, so none is cut short on receive.
     */
    private static final int MAX_DATAGRAM = 65535;

    private final DatagramSocket socket;

    public StunUdpSocket(int port, Component component) throws SocketException {
        super(component);
        // Created unbound because SO_REUSEADDR must be set before bind to take effect.
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
    }

    @Override
    public void startConnectivityEstablishment() {
        Thread reader = new Thread(this::read, "StunUdpSocket-" + socket.getLocalPort());
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        // One buffer serves every datagram; received copies the bytes before decoding, so the next
        // receive can't change a packet still being handled.
        byte[] buffer = new byte[MAX_DATAGRAM];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                received(buffer, packet.getLength(), (InetSocketAddress) packet.getSocketAddress());
            } catch (IOException e) {
                // Once the socket is closed, receive throws and the loop ends; that error is not
                // logged.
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
        // A null target falls back to the remote address; if that is null too, the packet can't be
        // built and the error is logged.
        InetSocketAddress target = targetAddress != null ? targetAddress : remoteAddress;
        try {
            // A DatagramPacket is sent with its own bytes, offset and length, skipping the
            // encoder, and only its destination is changed to the target.
            if (data instanceof DatagramPacket) {
                DatagramPacket packet = (DatagramPacket) data;
                socket.send(new DatagramPacket(packet.getData(), packet.getOffset(), packet.getLength(), target));
                return;
            }
            byte[] bytes = encode(data);
            if (bytes == null) {
                log.warn("Nothing to send for {}", data);
                return;
            }
            socket.send(new DatagramPacket(bytes, bytes.length, target));
        } catch (Exception e) {
            log.error("Failed to send to {}", target, e);
        }
    }


    @Override
    public void close() {
        super.close();
        socket.close();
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
