/*
 * Encodes outgoing STUN, RTP and RTCP messages to byte buffers the same way as the channel
 * encoder, but returns the buffer to the caller instead of writing it. RTP and RTCP are encrypted
 * only once the matching transformer has been set.
 */
package com.norvanix.ice.mux;

import com.norvanix.media.rtp.ChannelMessage;
import com.norvanix.media.rtp.DataMessage;
import com.norvanix.media.rtp.RtcpPacket;
import com.norvanix.srtp.SrtpPacket;
import com.norvanix.srtp.SrtpTransformer;

import java.util.List;

import org.ice4j.message.Message;
import org.ice4j.stack.StunStack;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Encoder for mux channels. Handle different kinds of packets **/
public class PacketEncoder {
    private static final Logger LOG = LoggerFactory.getLogger("MuxEncoder");
    
    private SrtpTransformer srtpEncryptor;
    private SrtpTransformer srtcpEncryptor;
    private StunStack stunStack;
    
    public PacketEncoder(StunStack stack) {
        this.stunStack = stack;
    }
    
    /**
     * Returns null for an unmatched type or a failed RTP or RTCP encode, so callers must check the
     * result. A raw ChannelBuffer is returned unchanged, and a STUN failure throws.
     */
    public ChannelBuffer encode(Object msg) throws Exception {
        ChannelBuffer ret = null;
        if (msg instanceof Message) ret = encodeStun((Message)msg);
        else if (msg instanceof DataMessage) ret = encodeRtp((DataMessage)msg);
        else if (msg instanceof ChannelMessage || msg instanceof RtcpPacket) ret = encodeRtcp(msg);
        else if (msg instanceof ChannelBuffer) ret = (ChannelBuffer)msg;
        return ret;
    }

    private ChannelBuffer encodeRtcp(Object msg) {
        ChannelBuffer ret = null;
        try {
            if (msg instanceof RtcpPacket) ret = ((RtcpPacket)msg).toBuffer();
            else if (msg instanceof ChannelMessage) {
                List<RtcpPacket> packets = ((ChannelMessage)msg).getPackets();
                ChannelBuffer [] buffers = new ChannelBuffer[packets.size()];
                for (int i = 0; i < buffers.length; i++) 
                    buffers[i] = packets.get(i).toBuffer();
                // Sub-packets are wrapped in list order into one compound buffer. If an SRTCP
                // encryptor is set, the buffer is then copied, which consumes it, and the copy is
                // encrypted.
                ret = ChannelBuffers.wrappedBuffer(buffers);
            }

            if (ret != null) {
                if (srtcpEncryptor != null) {
                    byte [] data = new byte[ret.readableBytes()];
                    ret.readBytes(data);
                    ret = srtcpEncryptor.encrypt(new SrtpPacket(data)).getBuffer();
                }
            }            
        } catch (Exception e) {
            LOG.error("Failed to encode compound RTCP packet to send.", e);
            if (msg instanceof ChannelMessage) LOG.error("Packets " + ((ChannelMessage)msg).getPackets());
        }
        
        return ret;
    }

    private ChannelBuffer encodeRtp(DataMessage message) {
        ChannelBuffer buffer = null;

        try {
            if (srtpEncryptor != null) {
                // With an encryptor, the message is serialized with argument 14, and encryption
                // covers bytes 0 up to the writer index of the serialized buffer.
                buffer = message.serialize(14); 
                SrtpPacket packet = new SrtpPacket(buffer.array(), 0, buffer.writerIndex());
                buffer = srtpEncryptor.encrypt(packet).getBuffer();
            } else buffer = message.serialize();
        } catch (Exception e) {
            // The failure is logged and buffer stays null, which encode returns to the caller.
            LOG.error("Failed to encode compound RTP packet to send.", e);
        }

        return buffer;
    }

    private ChannelBuffer encodeStun(Message stun) {
        try {
            return ChannelBuffers.wrappedBuffer(stun.encode(stunStack));
        } catch (Exception e) {
            // Logged with the agent id and rethrown to the caller of encode.
            LOG.warn("Failed to encode STUN message, agent " + stunStack.getAgentId());
            throw e;
        }
    }

    /**
     * Read on every encode; until it is set, RTP goes out unencrypted, and the same holds for
     * srtcpEncryptor and RTCP.
     */
    public void setSrtpEncryptor(SrtpTransformer encryptor) {
        srtpEncryptor = encryptor;
    }
    
    public void setSrtcpEncryptor(SrtpTransformer encryptor) {
        srtcpEncryptor = encryptor;
    }    
}
