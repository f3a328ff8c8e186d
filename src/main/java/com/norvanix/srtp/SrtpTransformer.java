package com.norvanix.srtp;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * SRTP or SRTCP protection of one peer (RFC 3711) with AES_CM_128_HMAC_SHA1_80: packets are
 * encrypted with the local master key and salt, and checked and decrypted with the remote ones. The
 * session keys are derived with a key derivation rate of 0.
 */
public class SrtpTransformer {
    /**
     * The 80-bit tag takes 10 bytes.
     */
    private static final int AUTH_TAG_LENGTH = 10;
    /**
     * The SRTCP index word, with the E flag in its top bit, follows the packet.
     */
    private static final int SRTCP_INDEX_LENGTH = 4;

    private final boolean rtcp;
    private final Keys local;
    private final Keys remote;
    /** Per SSRC: the rollover counter and highest sequence number (SRTP), or the last index (SRTCP). */
    private final Map<Long, long[]> sendState = new HashMap<>();
    /**
     * Only SRTP uses the receive state; SRTCP takes the index from each packet.
     */
    private final Map<Long, long[]> receiveState = new HashMap<>();

    /**
     * @param rtcp true for SRTCP, false for SRTP
     */
    public SrtpTransformer(byte[] localMasterKey, byte[] localMasterSalt, byte[] remoteMasterKey,
                           byte[] remoteMasterSalt, boolean rtcp) {
        this.rtcp = rtcp;
        this.local = new Keys(localMasterKey, localMasterSalt, rtcp);
        this.remote = new Keys(remoteMasterKey, remoteMasterSalt, rtcp);
    }

    public synchronized SrtpPacket encrypt(SrtpPacket packet) {
        byte[] in = packet.getBytes();
        ByteBuffer header = ByteBuffer.wrap(in);
        // The SSRC is at byte 4 in RTCP and byte 8 in RTP, read unsigned.
        long ssrc = header.getInt(rtcp ? 4 : 8) & 0xffffffffL;
        // A new SSRC starts at rollover counter 0 with no sequence number seen (-1); for SRTCP the
        // first index sent is 1.
        long[] state = sendState.computeIfAbsent(ssrc, s -> new long[] {0, -1});
        if (rtcp) {
            // The 31-bit index wraps from 0x7fffffff to 0.
            long index = (state[0] + 1) & 0x7fffffff;
            state[0] = index;
            byte[] out = new byte[in.length + SRTCP_INDEX_LENGTH + AUTH_TAG_LENGTH];
            System.arraycopy(in, 0, out, 0, in.length);
            // The first 8 bytes, header and sender SSRC, stay in the clear.
            local.crypt(out, 8, in.length - 8, ssrc, index);
            // E flag set: the payload is encrypted.
            ByteBuffer.wrap(out).putInt(in.length, (int) (0x80000000L | index));
            // The SRTCP tag covers the index word and takes no rollover counter.
            System.arraycopy(local.tag(out, in.length + SRTCP_INDEX_LENGTH, null), 0, out,
                    in.length + SRTCP_INDEX_LENGTH, AUTH_TAG_LENGTH);
            return new SrtpPacket(out);
        }
        int seq = header.getChar(2);
        // A number more than 0x8000 below the highest means the 16-bit sequence wrapped: highest
        // 65530, seq 3 gives counter + 1.
        if (state[1] >= 0 && seq < state[1] && state[1] - seq > 0x8000) {
            state[0]++;
        }
        // The highest moves on a newer number or a wrap; an older one leaves it.
        if (state[1] < 0 || seq > state[1] || state[1] - seq > 0x8000) {
            state[1] = seq;
        }
        // A 48-bit index: counter 1 and seq 5 give 65541.
        long index = (state[0] << 16) | seq;
        byte[] out = new byte[in.length + AUTH_TAG_LENGTH];
        System.arraycopy(in, 0, out, 0, in.length);
        // The header with its CSRCs and extension stays in the clear.
        int headerLength = rtpHeaderLength(in);
        local.crypt(out, headerLength, in.length - headerLength, ssrc, index);
        // The tag covers header and encrypted payload, then the counter.
        System.arraycopy(local.tag(out, in.length, index >>> 16), 0, out, in.length, AUTH_TAG_LENGTH);
        return new SrtpPacket(out);
    }

    /** @return the plain packet, or null when it is too short or fails authentication */
    public synchronized SrtpPacket decrypt(SrtpPacket packet) {
        byte[] in = packet.getBytes();
        // Both minimums come to 22 bytes: 8 + 4 + 10 for SRTCP, 12 + 10 for SRTP.
        int minimum = (rtcp ? 8 + SRTCP_INDEX_LENGTH : 12) + AUTH_TAG_LENGTH;
        if (in.length < minimum) {
            return null;
        }
        int authenticated = in.length - AUTH_TAG_LENGTH;
        ByteBuffer buffer = ByteBuffer.wrap(in);
        long ssrc = buffer.getInt(rtcp ? 4 : 8) & 0xffffffffL;
        if (rtcp) {
            int eIndex = buffer.getInt(authenticated - SRTCP_INDEX_LENGTH);
            // Authenticated before decrypting; the tag covers the index word as sent.
            if (!verify(in, authenticated, null)) {
                return null;
            }
            int length = authenticated - SRTCP_INDEX_LENGTH;
            // E flag clear: the payload came unencrypted and is only authenticated.
            if (eIndex < 0) {
                remote.crypt(in, 8, length - 8, ssrc, eIndex & 0x7fffffff);
            }
            // Shares the array with the input and drops the index word and tag.
            return new SrtpPacket(in, 0, length);
        }
        int seq = buffer.getChar(2);
        long[] state = receiveState.get(ssrc);
        // The first packet of an SSRC is taken to have counter 0.
        long roc = state == null ? 0 : guessRoc(state[0], state[1], seq);
        // A wrong counter guess fails the tag, so such a packet is dropped.
        if (!verify(in, authenticated, roc)) {
            return null;
        }
        // The state moves only after authentication, so failing packets never change it.
        if (state == null) {
            receiveState.put(ssrc, new long[] {roc, seq});
        } else if (roc > state[0] || (roc == state[0] && seq > state[1])) {
            state[0] = roc;
            state[1] = seq;
        }
        int headerLength = rtpHeaderLength(in);
        remote.crypt(in, headerLength, authenticated - headerLength, ssrc, (roc << 16) | seq);
        // The plain packet without its tag.
        return new SrtpPacket(in, 0, authenticated);
    }

    private boolean verify(byte[] packet, int authenticated, Long roc) {
        byte[] expected = remote.tag(packet, authenticated, roc);
        byte[] received = new byte[AUTH_TAG_LENGTH];
        System.arraycopy(packet, authenticated, received, 0, AUTH_TAG_LENGTH);
        // Compares in time independent of where the tags differ.
        return MessageDigest.isEqual(expected, received);
    }

    /** The rollover counter of a sequence number, from the highest one seen (RFC 3711, appendix A). */
    private static long guessRoc(long roc, long highest, int seq) {
        // Highest in the lower half: a number more than 0x8000 above it predates the wrap, e.g.
        // highest 100, seq 65000 gives counter − 1, never below 0.
        if (highest < 0x8000) {
            return seq - highest > 0x8000 ? Math.max(0, roc - 1) : roc;
        }
        // Highest in the upper half: a number far below it follows a wrap, e.g. highest 65000, seq
        // 10 gives counter + 1.
        return highest - 0x8000 > seq ? roc + 1 : roc;
    }

    private static int rtpHeaderLength(byte[] packet) {
        // 12 fixed bytes plus 4 per CSRC, counted in the low 4 bits.
        int length = 12 + 4 * (packet[0] & 0x0f);
        if ((packet[0] & 0x10) != 0) {
            // X bit set: a 4-byte extension header plus its length in 32-bit words.
            length += 4 + 4 * ByteBuffer.wrap(packet).getChar(length + 2);
        }
        return length;
    }

    /**
     * A session key (RFC 3711, section 4.3.1, key derivation rate 0): AES in counter mode under the
     * master key, from the master salt with the label at its eighth byte.
     */
    static byte[] deriveKey(byte[] masterKey, byte[] masterSalt, int label, int length) {
        byte[] iv = new byte[16];
        // IV bytes 14 and 15 stay zero for the block counter.
        System.arraycopy(masterSalt, 0, iv, 0, 14);
        iv[7] ^= (byte) label;
        byte[] key = new byte[length];
        keystream(aes(masterKey), iv, key, 0, length);
        return key;
    }

    private static Cipher aes(byte[] key) {
        try {
            // Counter mode is built by encrypting one counter block at a time.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** XORs {@code data[offset, offset + length)} with the AES-CM keystream of the IV. */
    private static void keystream(Cipher cipher, byte[] iv, byte[] data, int offset, int length) {
        byte[] block = iv.clone();
        try {
            for (int done = 0, counter = 0; done < length; done += 16, counter++) {
                // The counter takes the last two bytes, so one keystream repeats after 65536
                // blocks.
                block[14] = (byte) (counter >> 8);
                block[15] = (byte) counter;
                byte[] stream = cipher.doFinal(block);
                // The last block may be partial.
                for (int i = 0; i < 16 && done + i < length; i++) {
                    data[offset + done + i] ^= stream[i];
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The session keys of one direction. */
    private static final class Keys {
        private final Cipher cipher;
        private final byte[] salt;
        private final Mac mac;

        private Keys(byte[] masterKey, byte[] masterSalt, boolean rtcp) {
            // Labels 0, 1, 2 (key, auth key, salt) are SRTP's; 3, 4, 5 are SRTCP's.
            int labels = rtcp ? 3 : 0;
            cipher = aes(deriveKey(masterKey, masterSalt, labels, 16));
            salt = deriveKey(masterKey, masterSalt, labels + 2, 14);
            try {
                mac = Mac.getInstance("HmacSHA1");
                // A 160-bit authentication key.
                mac.init(new SecretKeySpec(deriveKey(masterKey, masterSalt, labels + 1, 20), "HmacSHA1"));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Encrypts or decrypts in place; the IV is the salt XOR the SSRC and the packet index. */
        private void crypt(byte[] data, int offset, int length, long ssrc, long index) {
            byte[] iv = new byte[16];
            System.arraycopy(salt, 0, iv, 0, 14);
            for (int i = 0; i < 4; i++) {
                // The SSRC goes into IV bytes 4–7.
                iv[4 + i] ^= (byte) (ssrc >>> (24 - 8 * i));
            }
            for (int i = 0; i < 6; i++) {
                // The 48-bit index goes into IV bytes 8–13.
                iv[8 + i] ^= (byte) (index >>> (40 - 8 * i));
            }
            keystream(cipher, iv, data, offset, length);
        }

        /** The 80-bit tag of {@code data[0, length)}, followed for SRTP by the rollover counter. */
        private byte[] tag(byte[] data, int length, Long roc) {
            // The shared Mac is used under the transformer's lock; doFinal resets it for the next
            // tag.
            mac.update(data, 0, length);
            if (roc != null) {
                // The counter as 4 big-endian bytes.
                mac.update(ByteBuffer.allocate(4).putInt(roc.intValue()).array());
            }
            byte[] tag = new byte[AUTH_TAG_LENGTH];
            System.arraycopy(mac.doFinal(), 0, tag, 0, AUTH_TAG_LENGTH);
            return tag;
        }
    }
}
