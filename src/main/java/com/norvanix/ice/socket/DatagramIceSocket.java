package com.norvanix.ice.socket;

import com.norvanix.ice.Component;
import com.norvanix.ice.mux.PacketDecoder;
import com.norvanix.ice.mux.PacketEncoder;
import com.norvanix.srtp.AddressPair;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * An ICE socket whose transport keeps message boundaries (UDP, SRT): each message goes through the
 * datagram mux codec.
 */
public abstract class DatagramIceSocket extends IceSocket {
    private final PacketDecoder decoder = new PacketDecoder();
    private final PacketEncoder encoder;

    protected DatagramIceSocket(Component component) {
        super(component);
        // The encoder needs the agent's STUN stack, so the component must already belong to a
        // stream of an agent.
        encoder = new PacketEncoder(component.getParentStream().getParentAgent().getStunStack());
    }

    /** Decodes one received message and hands on what it holds. */
    protected void received(byte[] data, int length, InetSocketAddress from) throws Exception {
        // The bytes are copied, so the caller can reuse its receive buffer for the next message.
        dispatch(decoder.decode(ChannelBuffers.copiedBuffer(data, 0, length)), from);
    }

    /** The bytes of an outgoing message (STUN, RTP, RTCP or raw), or null for one of no known kind. */
    protected byte[] encode(Object message) throws Exception {
        ChannelBuffer buffer = encoder.encode(message);
        if (buffer == null) {
            return null;
        }
        byte[] bytes = new byte[buffer.readableBytes()];
        // Drains the buffer into an array sized to its readable bytes.
        buffer.readBytes(bytes);
        return bytes;
    }

    @Override
    protected void configureMux(AddressPair addressPair) {
        // Both directions use the pair's contexts. Decryption starts only with notifyDecoderReady.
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
    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }
}
