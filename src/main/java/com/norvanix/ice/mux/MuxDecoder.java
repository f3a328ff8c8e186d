/*
 * Classifies each inbound buffer as STUN, DTLS, RTCP or RTP and fires the matching upstream
 * message: a decoded STUN message, the raw DTLS buffer, an RTCP ChannelMessage or an RTP
 * DataMessage. Once a DTLS packet has been seen, RTP and RTCP events are held in bounded queues
 * until a DecoderReadyEvent arrives. From then on they are decrypted with the SRTP and SRTCP
 * transformers, which the setters must supply by that time. Held events are replayed through the
 * same decode methods when the next buffer arrives, ahead of that buffer.
 */
package com.norvanix.ice.mux;

import com.norvanix.media.rtp.ChannelMessage;
import com.norvanix.media.rtp.DataMessage;
import com.norvanix.media.rtp.RtcpPacket;
import com.norvanix.srtp.SrtpPacket;
import com.norvanix.srtp.SrtpTransformer;
import com.norvanix.ice.DecoderReadyEvent;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.ice4j.StunException;
import org.ice4j.message.Message;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Decoder for mux channel.
 *  All packets tunneled via single port and handled via its type
 */
public class MuxDecoder implements ChannelUpstreamHandler {
    private static final Logger LOG = LoggerFactory.getLogger("MuxDecoder");
    
    /**
     * Read once per decoder. When true, RTP is dropped before any queuing or decryption, while
     * STUN, DTLS and RTCP are still handled.
     */
    private final boolean ignoreIncomingRtp = Settings.IGNORE_INCOMING_RTP.getValue();
       
    private SrtpTransformer srtpDecryptor;
    private SrtpTransformer srtcpDecryptor;
    
    // No RTP until DTLS key exchange happen
    private boolean dtlsSeen = false;  
    // Put here all RTP packets until DTLS handshake will be finished and decoder will ready to decrypt them
    private Queue<QueuedEvent> waitingRtpEvents = new ArrayBlockingQueue<QueuedEvent>(Settings.STREAMING_PROCESSOR_QUEUE_SIZE.getValue());
    /**
     * Set when an RTP event is queued and cleared only after a full drain, so flushWaiting can
     * skip the queue when it is empty; hasWaitingRtcp does the same for RTCP.
     */
    private boolean hasWaitingRtp = false;    
    // No RTCP until DTLS key exchange happen
    private Queue<QueuedEvent> waitingRtcpEvents = new ArrayBlockingQueue<QueuedEvent>(Settings.STREAMING_PROCESSOR_QUEUE_SIZE.getValue());
    private boolean hasWaitingRtcp = false;    
    
    /**
     * Set by a DecoderReadyEvent and never cleared. It switches RTP and RTCP from queuing to
     * decryption.
     */
    private boolean decoderReady = false;
    
    public static enum PacketType {
        STUN,
        DTLS,
        RTP,
        RTCP
    }
    
    @Override
    public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        if (LOG.isTraceEnabled()) LOG.trace("handle upstream " + e);
        if (!(e instanceof MessageEvent)) {
            ctx.sendUpstream(e);
            return;
        }
        
        MessageEvent evt = (MessageEvent)e;
        
        // The ready event is consumed here and not forwarded. Queued packets are not flushed at
        // this point; they are flushed when the next buffer arrives.
        if (evt.getMessage() instanceof DecoderReadyEvent) {
            if (LOG.isDebugEnabled()) LOG.debug("MuxDecoder ready to decode SRTP/SRTCP");
            decoderReady = true;
            return;
        }

        // Any other non-buffer message is dropped without a log entry.
        if (!(evt.getMessage() instanceof ChannelBuffer)) return;

        ChannelBuffer buffer = (ChannelBuffer)evt.getMessage();
        PacketType type = classify(buffer);
        
        if (LOG.isDebugEnabled()) LOG.debug("Try decoding type " + type + " received from " + ctx.getChannel().getRemoteAddress());
        
        Object evtToFire = null;
        // Flushing before the current packet is decoded fires the held packets ahead of it: queued
        // RTP first, then queued RTCP, then this packet.
        flushWaiting();
        switch (type) {
            case STUN: evtToFire = decodeStun(buffer); break;
            // DTLS buffers go upstream undecoded. Seeing one starts the queuing of RTP and RTCP
            // until the decoder is ready.
            case DTLS: evtToFire = buffer; dtlsSeen = true; break;
            case RTCP: evtToFire = decodeRtcp(ctx, evt); break;
            case RTP: evtToFire = decodeRtp(ctx, evt); break;
        }

        // A null result, meaning an ignored, queued or undecodable packet, fires nothing. The
        // remote address is taken from the original event.
        if (evtToFire != null) Channels.fireMessageReceived(ctx, evtToFire, evt.getRemoteAddress());
    }
    
    /**
     * Does nothing before the ready event, so queued packets stay queued. After it, the decode
     * calls below take the decryption branch and cannot queue again.
     */
    private void flushWaiting() {
        if (decoderReady) {
            if (hasWaitingRtp) flushWaitingRtp();
            if (hasWaitingRtcp) flushWaitingRtcp();
        }
    }

    private Message decodeStun(ChannelBuffer buffer) throws StunException {
        byte[] data = new byte[buffer.readableBytes()];
        buffer.readBytes(data);
        // Decodes the whole copied array, passing offset 0 and the array length as the char
        // arguments that Message.decode takes.
        return Message.decode(data, (char)0, (char)data.length);
    }    
    
    private DataMessage decodeRtp(ChannelHandlerContext ctx, MessageEvent evt) {
        // Returning before the queuing branch means ignored RTP is never held for later.
        if (ignoreIncomingRtp) return null;
        
        ChannelBuffer buffer = (ChannelBuffer)evt.getMessage();
        try {
            ChannelBuffer data = buffer;
            if (decoderReady) {
                // Decrypts from the buffer's backing array starting at its reader index. A buffer
                // without an accessible array, or a missing decryptor, throws, and the catch below
                // handles it.
                SrtpPacket result = srtpDecryptor.decrypt(new SrtpPacket(data.array(), data.readerIndex(), data.readableBytes()));
                if (result == null) {
                    if (LOG.isDebugEnabled()) LOG.debug("Problem decode SRTP packet");
                    return null;
                }
                data = result.getBuffer();
            } else if (dtlsSeen) {
                // Keeps the original context and event so the packet can later be fired from the
                // context on which it arrived; a full queue drops the packet.
                waitingRtpEvents.offer(new QueuedEvent(ctx, evt));
                hasWaitingRtp = true;
                return null;
            }
                        
            // Reached with decrypted data, or with plain RTP when no DTLS has been seen yet; in
            // that case it is parsed without decryption.
            DataMessage message = DataMessage.parse(data);        
            message.setTimestamp(System.currentTimeMillis());
            return message;
        } catch (Exception e) {
            LOG.warn("Failed to decode RTP packet, " + e.getMessage());
            if (LOG.isDebugEnabled()) LOG.debug("Stack ", e);
            // Failures still produce a message, marked with status -1, so upstream learns of a bad
            // packet instead of receiving nothing.
            DataMessage  message = new DataMessage();
            message.setStatus(-1L);
            return message;
        }
    }

    private ChannelMessage decodeRtcp(ChannelHandlerContext ctx, MessageEvent evt) {
        ChannelBuffer buf = (ChannelBuffer)evt.getMessage();
        ChannelBuffer decrypted;
        if (decoderReady) {
            // SRTCP is decrypted from a copied array, and the copy consumes the source buffer.
            byte [] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            SrtpPacket result = srtcpDecryptor.decrypt(new SrtpPacket(data));
            if (result == null) {
                LOG.warn("Can not decode SRTCP packet");
                return null;
            }
            decrypted = result.getBuffer();
        } else if (dtlsSeen) {
            // A full queue drops the packet, as a lost packet would be.
            waitingRtcpEvents.offer(new QueuedEvent(ctx, evt));
            hasWaitingRtcp = true;
            return null;
        } else decrypted = buf;
       
        // A length that is not a multiple of 4 is only logged; parsing goes ahead anyway.
        if ((decrypted.readableBytes() % 4) != 0) 
            LOG.error("Invalid RTCP packet received: total length should be multiple of 4 but is " + decrypted.readableBytes());

        // Taken before parsing because each parse consumes bytes from the buffer; it becomes the
        // message length.
        int total = decrypted.readableBytes();
        
        List<RtcpPacket> packets = new ArrayList<>(2);
        // Parses the compound packet one sub-packet at a time until no bytes remain. A sub-packet
        // that parses to null or throws is logged and left out of the list.
        while (decrypted.readableBytes() > 0) {
            try {
                RtcpPacket pk = RtcpPacket.parse(decrypted);
                if (pk != null) packets.add(pk);
                else LOG.error("Failed to decode control packet");
            } catch (Exception e) {
                LOG.warn("Exception caught while decoding RTCP packet, " + e.getMessage());
            }
        } 
        
        // Returns null only when no sub-packet parsed, so a compound packet that is partly bad
        // still goes upstream.
        if (!packets.isEmpty()) {
            ChannelMessage rtcpMessage = new ChannelMessage(packets);
            rtcpMessage.setLength(total);
            return rtcpMessage;
        } else {
            LOG.warn("Failed to decode rtcp packet");
            return null;
        }
    }

    /**
     * The checks run in this order and the first match wins. Anything not recognised as STUN, DTLS
     * or RTCP is treated as RTP.
     */
    public static PacketType classify(ChannelBuffer b) {
        if (PacketClassifier.isStun(b)) return PacketType.STUN;
        if (PacketClassifier.isDtls(b)) return PacketType.DTLS;
        if (PacketClassifier.isRtcp(b)) return PacketType.RTCP;
        return PacketType.RTP;
    }

    public void setSrtpDecryptor(SrtpTransformer srtpTransformer) {
        srtpDecryptor = srtpTransformer;
    }
    
    private void flushWaitingRtp() {
        // Handle packets once handshake ended
        while (waitingRtpEvents.size() > 0) {
            QueuedEvent se = waitingRtpEvents.poll();
            // Replays the held event through decodeRtp. Because decoderReady is true here, it
            // decrypts instead of queuing again, and the result is fired on the context the packet
            // arrived on.
            DataMessage message = decodeRtp(se.context, se.event);
            if (message != null) {
                if (LOG.isDebugEnabled()) LOG.debug("Handle waiting RTP packet " + message);
                Channels.fireMessageReceived(se.context, message, se.event.getRemoteAddress());
            } else LOG.warn("Failed to decode waiting RTP packet");
        }
        
        hasWaitingRtp = false;
    }

    public void setSrtcpDecryptor(SrtpTransformer srtcpTransformer) {
        srtcpDecryptor = srtcpTransformer;
    }

    private void flushWaitingRtcp() {
        while (waitingRtcpEvents.size() > 0) {
            QueuedEvent se = waitingRtcpEvents.poll();
            // Same replay for RTCP: decrypted, never queued again, and fired on its original
            // context.
            ChannelMessage message = decodeRtcp(se.context, se.event);

            if (message != null) {
                if (LOG.isDebugEnabled()) LOG.debug("Handle waiting RTCP packet " + message);
                Channels.fireMessageReceived(se.context, message, se.event.getRemoteAddress());
            } else LOG.warn("Failed to decode waiting RTCP packet");
        }
        
        hasWaitingRtcp = false;
    }
        
    /**
     * Pairs a held event with the context it arrived on, so it can be decoded and fired later as
     * if it had just been received.
     */
    private class QueuedEvent {
        private ChannelHandlerContext context;
        private MessageEvent event;
        
        public QueuedEvent(ChannelHandlerContext ctx, MessageEvent evt) {
            context = ctx;
            event = evt;
        }
    }
}
