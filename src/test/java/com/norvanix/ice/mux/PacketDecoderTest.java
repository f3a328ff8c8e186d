/*
 * Checks how PacketDecoder sorts datagrams by their leading bytes, and how it holds back protected
 * media that arrives after a DTLS record. The first test sends short prefixes to the static
 * classify method. The second wires SRTP and SRTCP transformers into a decoder and sends a DTLS
 * record and then encrypted RTP and RTCP, expecting nothing out until enableSrtp and everything
 * afterwards in arrival order.
 */
package com.norvanix.ice.mux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvanix.media.rtp.ChannelMessage;
import com.norvanix.media.rtp.DataMessage;
import com.norvanix.srtp.SrtpPacket;
import com.norvanix.srtp.SrtpTransformer;

import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;

public class PacketDecoderTest {
    /**
     * Zero-pads to at least 12 bytes, the size of a fixed RTP header, so a header can be read in
     * full even when only one or two leading bytes are given; longer inputs keep their own length.
     */
    private static ChannelBuffer packet(int... bytes) {
        byte[] data = new byte[Math.max(bytes.length, 12)];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return ChannelBuffers.wrappedBuffer(data);
    }

    @Test
    public void classifiesByFirstBytes() {
        assertEquals(PacketDecoder.PacketType.STUN, PacketDecoder.classify(packet(0)));
        assertEquals(PacketDecoder.PacketType.STUN, PacketDecoder.classify(packet(3)));
        assertEquals(PacketDecoder.PacketType.DTLS, PacketDecoder.classify(packet(20)));
        assertEquals(PacketDecoder.PacketType.DTLS, PacketDecoder.classify(packet(63)));
        // A first byte of 128 or 129 is in the RTP/RTCP range, so the second byte decides: 96 and
        // 191 lie outside 192..223 and give RTP, 192 and 223 give RTCP, and 224, just past the
        // range, gives RTP again.
        assertEquals(PacketDecoder.PacketType.RTP, PacketDecoder.classify(packet(128, 96)));
        assertEquals(PacketDecoder.PacketType.RTP, PacketDecoder.classify(packet(191, 191)));
        assertEquals(PacketDecoder.PacketType.RTCP, PacketDecoder.classify(packet(128, 192)));
        assertEquals(PacketDecoder.PacketType.RTCP, PacketDecoder.classify(packet(129, 223)));
        assertEquals(PacketDecoder.PacketType.RTP, PacketDecoder.classify(packet(128, 224)));
        // bytes 4-19 and 64-127 belong to none of them
        assertEquals(PacketDecoder.PacketType.RTP, PacketDecoder.classify(packet(64)));
    }

    /**
     * Encrypts with the same transformer the decoder decrypts with, so the returned bytes decode
     * back to the plain packet.
     */
    private static ChannelBuffer protect(SrtpTransformer transformer, byte[] plain) {
        return ChannelBuffers.wrappedBuffer(transformer.encrypt(new SrtpPacket(plain)).getBytes());
    }

    @Test
    public void holdsMediaAfterDtlsUntilSrtpIsEnabled() throws Exception {
        byte[] key = new byte[16];
        byte[] salt = new byte[14];
        SrtpTransformer srtp = new SrtpTransformer(key, salt, key, salt, false);
        SrtpTransformer srtcp = new SrtpTransformer(key, salt, key, salt, true);
        PacketDecoder decoder = new PacketDecoder();
        decoder.setSrtpDecryptor(srtp);
        decoder.setSrtcpDecryptor(srtcp);

        // A first byte of 22 is in the DTLS range; the decoder returns that record at once, and
        // the media that follows is held.
        assertEquals(1, decoder.decode(packet(22, 0xfe, 0xfd)).size());
        // Plain RTP: 0x80 is version 2, then payload type 96, sequence number 1 in bytes 2-3, SSRC
        // 7 in bytes 8-11, and one payload byte; rtp2 differs only in sequence 2 and payload 43,
        // and the RTCP packet is type 200 with SSRC 7.
        byte[] rtp1 = {(byte) 0x80, 96, 0, 1, 0, 0, 0, 0, 0, 0, 0, 7, 42};
        byte[] rtcp = {(byte) 0x80, (byte) 200, 0, 1, 0, 0, 0, 7};
        byte[] rtp2 = {(byte) 0x80, 96, 0, 2, 0, 0, 0, 0, 0, 0, 0, 7, 43};
        assertTrue(decoder.decode(protect(srtp, rtp1)).isEmpty());
        assertTrue(decoder.decode(protect(srtcp, rtcp)).isEmpty());

        decoder.enableSrtp();
        List<Object> out = decoder.decode(protect(srtp, rtp2));
        // The three outputs are the two held packets followed by the new one, as sequence 1, then
        // RTCP type 200, then sequence 2 show.
        assertEquals(3, out.size());
        assertEquals(1, ((DataMessage) out.get(0)).getSequenceNumber());
        assertEquals(200, ((ChannelMessage) out.get(1)).getPackets().get(0).getPacketType());
        assertEquals(2, ((DataMessage) out.get(2)).getSequenceNumber());
        assertEquals(43, ((DataMessage) out.get(2)).getPayload()[0]);
    }
}
