/*
 * Carries ICE and media over one SRT connection per component: startConnectivityEstablishment
 * starts a daemon reader that waits for one caller on the component's port, takes its address as
 * the remote address, and feeds each message to the datagram decoder until the socket closes or
 * fails. Sends go to that connected peer whatever target is given.
 */
package com.norvanix.ice.srt;

import com.norvanix.ice.Component;
import com.norvanix.ice.socket.DatagramIceSocket;
import com.norvanix.srt.SrtSocket;
import com.norvanix.srt.TargetSrtSocket;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.ice4j.Transport;
import org.ice4j.ice.harvest.NorvanixHostCandidateHarvester;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STUN and media over an SRT connection: the socket listens on the component's port, takes the first
 * caller, and reads its messages through the datagram mux codec.
 */
public class StunSrtSocket extends DatagramIceSocket {
    private static final Logger log = LoggerFactory.getLogger("StunSrtSocket");
    /**
     * Sleep between empty reads, so an idle connection doesn't keep the reader thread spinning.
     */
    private static final long IDLE_POLL_MILLIS = 2;

    private final TargetSrtSocket socket;

    public StunSrtSocket(int port, Component component) {
        super(component);
        socket = new TargetSrtSocket(new InetSocketAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), port));
    }

    @Override
    public void startConnectivityEstablishment() {
        Thread reader = new Thread(this::read, "StunSrtSocket-" + socket.getAddress().getPort());
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        // Only one caller is taken; if none is accepted the reader ends and the socket keeps no
        // remote address.
        if (!socket.acceptConnection()) {
            log.warn("No SRT connection accepted on {}", socket.getAddress());
            return;
        }
        remoteAddress = socket.getPeerAddress();
        byte[] buffer = new byte[SrtSocket.MAX_PAYLOAD_SIZE];
        while (!isClosed()) {
            // A positive length is a message; 0 with an open socket means none yet and waits
            // IDLE_POLL_MILLIS; a negative length or a closed socket ends the loop.
            int length = socket.receive(buffer, buffer.length);
            try {
                if (length > 0) {
                    received(buffer, length, remoteAddress);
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
            byte[] bytes = encode(data);
            if (bytes == null) {
                log.warn("Nothing to send for {}", data);
                return;
            }
            // targetAddress is not used: the bytes go out on the one accepted connection.
            socket.send(bytes, bytes.length);
        } catch (Exception e) {
            log.error("Failed to send over SRT", e);
        }
    }


    @Override
    public void close() {
        super.close();
        socket.close2();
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
