/*
 * Checks SrtpTransformer in two ways. deriveKey must give known session keys from a fixed master
 * key and salt: label 0 gives the 16-byte encryption key. encrypt and decrypt must invert each
 * other for an RTP and an RTCP packet, and a changed byte must make decrypt return null.
 */
package com.norvanix.srtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.norvanix.server.commons.util.HexUtils;

import java.util.Arrays;

import org.junit.Test;

public class SrtpTransformerTest {
    /**
     * A 16-byte master key and a 14-byte master salt as hex; both tests use them.
     */
    private static final byte[] MASTER_KEY = HexUtils.hexStringToByteArray("E1D1A04BBDFB00F95C07463AF37BB78B");
    private static final byte[] MASTER_SALT = HexUtils.hexStringToByteArray("0EC675AD498AFEEBB6960B3AABE6");

    @Test
    public void derivesTheSessionKeysOfRfc3711() {
        // RFC 3711, appendix B.3
        assertArrayEquals(HexUtils.hexStringToByteArray("C61E7A93744F39EE10734AFE3FF7A087"),
                SrtpTransformer.deriveKey(MASTER_KEY, MASTER_SALT, 0, 16));
        // Label 2 gives the 14-byte session salt.
        assertArrayEquals(HexUtils.hexStringToByteArray("30CBBC08863D8C85D49DB34A9AE1"),
                SrtpTransformer.deriveKey(MASTER_KEY, MASTER_SALT, 2, 14));
        // Label 1 gives the 20-byte authentication key.
        assertArrayEquals(HexUtils.hexStringToByteArray("CEBE321F6FF7716B6FD4AB49AF256A156D38BAA4"),
                SrtpTransformer.deriveKey(MASTER_KEY, MASTER_SALT, 1, 20));
    }

    @Test
    public void roundTripsAndRefusesTamperedPackets() {
        // The same key and salt fill both pairs, so one transformer can decrypt its own output.
        // The last argument differs only for the transformer used on the RTCP packet.
        SrtpTransformer transformer = new SrtpTransformer(MASTER_KEY, MASTER_SALT, MASTER_KEY, MASTER_SALT, false);
        // A 12-byte RTP header (version 2, payload type 96, sequence 0x1234, timestamp 1, SSRC 9)
        // followed by five payload bytes.
        byte[] rtp = {(byte) 0x80, 96, 0x12, 0x34, 0, 0, 0, 1, 0, 0, 0, 9, 1, 2, 3, 4, 5};
        byte[] protectedPacket = transformer.encrypt(new SrtpPacket(rtp)).getBytes();
        // Only the payload, bytes 12 to 16, is compared, and encryption must have changed it.
        assertFalse(Arrays.equals(Arrays.copyOfRange(rtp, 12, 17), Arrays.copyOfRange(protectedPacket, 12, 17)));
        // Decrypting must give back the exact original packet, with anything encrypt appended
        // removed.
        assertArrayEquals(rtp, transformer.decrypt(new SrtpPacket(protectedPacket)).getBytes());

        // Flipping one bit of the encrypted payload must make the check fail, which decrypt
        // signals with null.
        protectedPacket[13] ^= 1;
        assertNull(transformer.decrypt(new SrtpPacket(protectedPacket)));

        SrtpTransformer srtcp = new SrtpTransformer(MASTER_KEY, MASTER_SALT, MASTER_KEY, MASTER_SALT, true);
        // An RTCP header: version 2, packet type 200, and length 2, meaning three 32-bit words,
        // i.e. these 12 bytes. SSRC 9 and four more bytes follow.
        byte[] rtcp = {(byte) 0x80, (byte) 200, 0, 2, 0, 0, 0, 9, 7, 7, 7, 7};
        // Only the round trip is checked; this packet's encrypted form is not inspected.
        assertArrayEquals(rtcp, srtcp.decrypt(srtcp.encrypt(new SrtpPacket(rtcp))).getBytes());
    }
}
