/*
 * Turns outgoing STUN messages, RTP DataMessages, single RTCP packets and RTCP ChannelMessages
 * into byte buffers and writes them downstream to the event's remote address. Byte buffers are
 * written as they are. RTP and RTCP are encrypted once the setters have supplied the SRTP and
 * SRTCP transformers, and are sent unencrypted before that. A message that cannot be encoded, and
 * any message sent while the channel is not writable, fails the write future instead of being
 * sent.
 */
package com.norvanix.ice.mux;

import com.norvanix.media.rtp.ChannelMessage;
import com.norvanix.media.rtp.DataMessage;
import com.norvanix.media.rtp.RtcpPacket;
import com.norvanix.srtp.SrtpPacket;
import com.norvanix.srtp.SrtpTransformer;

import java.io.IOException;
import java.util.List;

import org.ice4j.message.Message;
import org.ice4j.stack.StunStack;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Encoder for mux channels. Handle different kinds of packets **/
public class MuxEncoder implements ChannelDownstreamHandler {
    private static final Logger LOG = LoggerFactory.getLogger("MuxEncoder");
    
    private SrtpTransformer srtpEncryptor;
    private SrtpTransformer srtcpEncryptor;
    private StunStack stunStack;
    
    /**
     * The STUN stack encodes STUN messages, and its agent id is logged when that encoding fails.
     */
    public MuxEncoder(StunStack stack) {
        this.stunStack = stack;
    }
    
    @Override
    public void handleDownstream(ChannelHandlerContext ctx, ChannelEvent evt) throws Exception {
        if (!(evt instanceof MessageEvent)) {
            ctx.sendDownstream(evt);
            return;
        }

        // While the channel is not writable, the message is dropped and its future fails.
        if (ctx.getChannel().isWritable() == false) {
            if (LOG.isDebugEnabled())
                LOG.debug("Channel is not writable " + ctx.getChannel().getRemoteAddress().toString());
            evt.getFuture().setFailure(new IOException("Channel is not writable"));
            return;
        }
        
        encodeAndWrite(ctx, evt);
    }

    private void encodeAndWrite(ChannelHandlerContext ctx, ChannelEvent evt) {
        MessageEvent msgEvent = (MessageEvent)evt;
        ChannelBuffer buffer = null;
        // Types are tested in this order: STUN, RTP, RTCP (single or compound), then raw buffers.
        if (msgEvent.getMessage() instanceof Message) buffer = encodeStun((Message)msgEvent.getMessage());
        else if (msgEvent.getMessage() instanceof DataMessage) buffer = encodeRtp((DataMessage)msgEvent.getMessage());
        else if (msgEvent.getMessage() instanceof ChannelMessage || msgEvent.getMessage() instanceof RtcpPacket) buffer = encodeRtcp(msgEvent.getMessage());
        else if (msgEvent.getMessage() instanceof ChannelBuffer) buffer = (ChannelBuffer)msgEvent.getMessage();
        // buffer is null for a type that is not matched or a failed encode: nothing is written and
        // the future fails.
        if (buffer == null) {
            evt.getFuture().setFailure(new IOException("Can not encode " + msgEvent.getMessage()));
            return;
        }
        // Passes the remote address through, so each message goes to the peer chosen by the
        // caller.
        Channels.write(ctx, evt.getFuture(), buffer, msgEvent.getRemoteAddress());
    }

    private ChannelBuffer encodeRtcp(Object msg) {
        ChannelBuffer ret = null;
        try {
            if (msg instanceof RtcpPacket) ret = ((RtcpPacket)msg).toBuffer();
            else if (msg instanceof ChannelMessage) {
                // The packets are serialized one by one, in list order, and wrapped into a single
                // compound buffer; an empty list gives an empty buffer.
                List<RtcpPacket> packets = ((ChannelMessage)msg).getPackets();
                ChannelBuffer [] buffers = new ChannelBuffer[packets.size()];
                for (int i = 0; i < buffers.length; i++) 
                    buffers[i] = packets.get(i).toBuffer();
                ret = ChannelBuffers.wrappedBuffer(buffers);
            }

            if (ret != null) {
                if (srtcpEncryptor != null) {
                    // The buffer is copied to an array for the encryptor, and the copy consumes
                    // the buffer.
                    byte [] data = new byte[ret.readableBytes()];
                    ret.readBytes(data);
                    ret = srtcpEncryptor.encrypt(new SrtpPacket(data)).getBuffer();
                }
            }            
        } catch (Exception e) {
            // Errors are logged, together with the packets for a ChannelMessage. If the error came
            // before any buffer was built, null is returned and the caller fails the future.
            LOG.error("Failed to encode compound RTCP packet to send.", e);
            if (msg instanceof ChannelMessage) LOG.error("Packets " + ((ChannelMessage)msg).getPackets());
        }
        
        return ret;
    }

    private ChannelBuffer encodeRtp(DataMessage message) {
        ChannelBuffer buffer = null;

        try {
            if (srtpEncryptor != null) {
                // With an encryptor, the message is serialized with argument 14 and the bytes from
                // 0 to the writer index are encrypted. Without one, plain serialize is used.
                buffer = message.serialize(14); 
                SrtpPacket packet = new SrtpPacket(buffer.array(), 0, buffer.writerIndex());
                buffer = srtpEncryptor.encrypt(packet).getBuffer();
            } else buffer = message.serialize();
        } catch (Exception e) {
            // A failure leaves buffer null, so the caller fails the write future.
            LOG.error("Failed to encode compound RTP packet to send.", e);
        }

        return buffer;
    }

    private ChannelBuffer encodeStun(Message stun) {
        try {
            return ChannelBuffers.wrappedBuffer(stun.encode(stunStack));
        } catch (Exception e) {
            LOG.warn("Failed to encode STUN message, agent " + stunStack.getAgentId());
            // Unlike the RTP and RTCP paths, a STUN failure is logged and rethrown. It leaves
            // handleDownstream as an exception instead of failing the future.
            throw e;
        }
    }

    /**
     * Read on each encode, so setting it turns on encryption for later RTP messages;
     * srtcpEncryptor works the same way for RTCP.
     */
    public void setSrtpEncryptor(SrtpTransformer encryptor) {
        srtpEncryptor = encryptor;
    }
    
    public void setSrtcpEncryptor(SrtpTransformer encryptor) {
        srtcpEncryptor = encryptor;
    }    
}
