/*
 * Classifies and decodes packets the same way as the channel decoder, but as a plain object. Each
 * decode call takes one buffer and returns a list of decoded messages instead of firing events.
 * After a DTLS packet, RTP and RTCP buffers are held in bounded queues until enableSrtp is called.
 * The next decode call then returns the held packets, decrypted, ahead of the current one. The
 * SRTP and SRTCP transformers must be set by the time enableSrtp lets traffic reach them.
 */
package com.norvanix.ice.mux;

import com.norvanix.media.rtp.ChannelMessage;
import com.norvanix.media.rtp.DataMessage;
import com.norvanix.media.rtp.RtcpPacket;
import com.norvanix.srtp.SrtpPacket;
import com.norvanix.srtp.SrtpTransformer;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.ice4j.StunException;
import org.ice4j.message.Message;
import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Decoder for mux channel.
 *  All packets tunneled via single port and handled via its type
 */
public class PacketDecoder {
    private static final Logger LOG = LoggerFactory.getLogger("MuxDecoder");
    
    /**
     * When true, RTP yields nothing and is never queued.
     */
    private final boolean ignoreIncomingRtp = Settings.IGNORE_INCOMING_RTP.getValue();
       
    private SrtpTransformer srtpDecryptor;
    private SrtpTransformer srtcpDecryptor;
    
    // No RTP until DTLS key exchange happen
    private boolean dtlsSeen = false;  
    // Put here all RTP packets until DTLS handshake will be finished and decoder will ready to decrypt them
    private Queue<ChannelBuffer> waitingRtpPackets = new ArrayBlockingQueue<ChannelBuffer>(Settings.STREAMING_PROCESSOR_QUEUE_SIZE.getValue());
    private boolean hasWaitingRtp = false;    
    // No RTCP until DTLS key exchange happen
    private Queue<ChannelBuffer> waitingRtcpPackets = new ArrayBlockingQueue<ChannelBuffer>(Settings.STREAMING_PROCESSOR_QUEUE_SIZE.getValue());
    private boolean hasWaitingRtcp = false;    
    
    /**
     * Set only by enableSrtp and never cleared. It switches RTP and RTCP from queuing to
     * decryption.
     */
    private boolean srtpEnabled = false;    
    
    public static enum PacketType {
        STUN,
        DTLS,
        RTP,
        RTCP
    }

    /**
     * The first match wins; unrecognised data is treated as RTP.
     */
    public static PacketType classify(ChannelBuffer b) {
        if (PacketClassifier.isStun(b)) return PacketType.STUN;
        if (PacketClassifier.isDtls(b)) return PacketType.DTLS;
        if (PacketClassifier.isRtcp(b)) return PacketType.RTCP;
        return PacketType.RTP;
    }

    public List<Object> decode(ChannelBuffer buffer) throws Exception {
        if (LOG.isTraceEnabled())
            LOG.trace("handle upstream " + buffer);
                    
        PacketType type = classify(buffer);
        
        Object response = null;
        // Held packets are drained before the current one is decoded, so the list holds queued RTP
        // first, then queued RTCP, then this packet.
        List<Object> result = drainWaiting();
        
        switch (type) {
            case STUN: response = decodeStun(buffer); break;
            // A DTLS buffer is returned as it is. From now on, RTP and RTCP are held until
            // enableSrtp is called.
            case DTLS: response = buffer; dtlsSeen = true; break;
            case RTCP: response = decodeRtcp(buffer); break;
            case RTP: response = decodeRtp(buffer); break;
        }

        // An empty list means the packet was ignored, queued or undecodable, and nothing held was
        // released.
        if (response != null) result.add(response);
        
        return result;
    }
    
    private List<Object> drainWaiting() {
        List<Object> result = new LinkedList<>();
        // Before enableSrtp the queues are left alone. After it, decodeRtp and decodeRtcp decrypt
        // and cannot put anything back.
        if (srtpEnabled) {
            if (hasWaitingRtp) result.addAll(drainWaitingRtp());
            if (hasWaitingRtcp) result.addAll(drainWaitingRtcp());
        }
        return result;
        
    }

    private Message decodeStun(ChannelBuffer buffer) throws StunException {
        byte[] data = new byte[buffer.readableBytes()];
        buffer.readBytes(data);
        // Decodes the whole copied array, with offset 0 and the length passed as char values.
        return Message.decode(data, (char)0, (char)data.length);
    }    
    
    private DataMessage decodeRtp(ChannelBuffer buffer) {
        if (ignoreIncomingRtp) return null;
        
        try {
            ChannelBuffer data = buffer;
            if (srtpEnabled) {
                // The decryptor reads the buffer's backing array from its reader index. Any
                // exception here ends in the catch and comes back as a status -1 message.
                SrtpPacket result = srtpDecryptor.decrypt(new SrtpPacket(data.array(), data.readerIndex(), data.readableBytes()));
                if (result == null) {
                    if (LOG.isDebugEnabled()) LOG.debug("Problem decode SRTP packet");
                    return null;
                }
                data = result.getBuffer();
            } else if (dtlsSeen) {
                // add throws when the bounded queue is full; inside this try, that ends as a
                // status -1 message.
                waitingRtpPackets.add(buffer);
                hasWaitingRtp = true;
                return null;
            }
                        
            DataMessage message = DataMessage.parse(data);        
            message.setTimestamp(System.currentTimeMillis());
            return message;
        } catch (Exception e) {
            LOG.warn("Failed to decode RTP packet, " + e.getMessage());
            if (LOG.isDebugEnabled()) LOG.debug("Stack ", e);
            // Errors still yield a message with status -1, so callers can count bad packets.
            DataMessage  message = new DataMessage();
            message.setStatus(-1L);
            return message;
        }
    }

    private ChannelMessage decodeRtcp(ChannelBuffer buf) {
        ChannelBuffer decrypted;
        if (srtpEnabled) {
            // The copy consumes the source buffer.
            byte [] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            SrtpPacket result = srtcpDecryptor.decrypt(new SrtpPacket(data));
            if (result == null) {
                LOG.warn("Can not decode SRTCP packet");
                return null;
            }
            decrypted = result.getBuffer();
        } else if (dtlsSeen) {
            // Unlike the RTP path, this add is not inside a try, so an exception from a full queue
            // propagates out of decode.
            waitingRtcpPackets.add(buf);
            hasWaitingRtcp = true;
            return null;
        } else decrypted = buf;
       
        // Only logged; parsing goes ahead.
        if ((decrypted.readableBytes() % 4) != 0) 
            LOG.error("Invalid RTCP packet received: total length should be multiple of 4 but is " + decrypted.readableBytes());

        // Taken before parsing consumes the bytes; it becomes the message length.
        int total = decrypted.readableBytes();
        
        List<RtcpPacket> packets = new ArrayList<>(2);
        // Sub-packets that parse to null or throw are logged and left out, and the rest are kept.
        while (decrypted.readableBytes() > 0) {
            try {
                RtcpPacket pk = RtcpPacket.parse(decrypted);
                if (pk != null) packets.add(pk);
                else LOG.error("Failed to decode control packet");
            } catch (Exception e) {
                LOG.warn("Exception caught while decoding RTCP packet, " + e.getMessage());
            }
        } 
        
        // Null only when no sub-packet parsed at all.
        if (!packets.isEmpty()) {
            ChannelMessage rtcpMessage = new ChannelMessage(packets);
            rtcpMessage.setLength(total);
            return rtcpMessage;
        } else {
            LOG.warn("Failed to decode rtcp packet");
            return null;
        }
    }

    public void setSrtpDecryptor(SrtpTransformer srtpTransformer) {
        srtpDecryptor = srtpTransformer;
    }
    
    private List<DataMessage> drainWaitingRtp() {
        List<DataMessage> ret = new LinkedList<>();
        // Handle packets once handshake ended
        while (waitingRtpPackets.size() > 0) {
            // srtpEnabled is true whenever this runs, so each held buffer is decrypted rather than
            // queued again.
            DataMessage message = decodeRtp(waitingRtpPackets.poll());
            if (message != null) {
                if (LOG.isDebugEnabled()) LOG.debug("Handle waiting RTP packet " + message);
                ret.add(message);
            } else LOG.warn("Failed to decode waiting RTP packet");
        }
        
        hasWaitingRtp = false;
        return ret;
    }

    public void setSrtcpDecryptor(SrtpTransformer srtcpTransformer) {
        srtcpDecryptor = srtcpTransformer;
    }

    private List<ChannelMessage> drainWaitingRtcp() {
        List<ChannelMessage> ret = new LinkedList<>();      
        while (waitingRtcpPackets.size() > 0) {
            // Same as for RTP: each held buffer is decrypted, never queued again.
            ChannelMessage message = decodeRtcp(waitingRtcpPackets.poll());

            if (message != null) {
                if (LOG.isDebugEnabled()) LOG.debug("Handle waiting RTCP packet " + message);
                ret.add(message);
            } else LOG.warn("Failed to decode waiting RTCP packet");
        }
        
        hasWaitingRtcp = false;
        return ret;
    }

    /**
     * Only sets the flag. Held packets come out on the next decode call, not here.
     */
    public void enableSrtp() {
        this.srtpEnabled = true;
    }    
        
}
