/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.attribute;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.ice4j.stack.StunStack;

/**
 * MESSAGE-INTEGRITY (RFC 5389, section 15.4): HMAC-SHA1 of the message before it, keyed with the
 * short-term password of the username's first part. A response is signed with our own (local) key,
 * a request with the remote key of the media stream.
 */
public class MessageIntegrityAttribute extends Attribute {
    public static final int DATA_LENGTH = 20;

    private String username;
    private String media;
    private byte[] hmacSha1Content;

    MessageIntegrityAttribute() {
        super(MESSAGE_INTEGRITY);
    }

    MessageIntegrityAttribute(String username) {
        super(MESSAGE_INTEGRITY);
        this.username = username;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    /**
     * Signs the message bytes in {@code content[offset, offset + length)}, whose header already counts
     * this attribute in its length, and returns the encoded attribute.
     */
    public byte[] encode(StunStack stunStack, byte[] content, int offset, int length) {
        String ufrag = username.split(":")[0];
        boolean response = (content[offset] & 0x01) != 0;
        byte[] key = response ? stunStack.getCredentialsManager().getLocalKey(ufrag)
                : stunStack.getCredentialsManager().getRemoteKey(ufrag, media);
        if (key == null) {
            throw new IllegalStateException("No key for username " + username);
        }
        hmacSha1Content = calculateHmacSha1(content, offset, length, key);
        return ByteBuffer.allocate(4 + DATA_LENGTH).putChar(MESSAGE_INTEGRITY).putChar((char) DATA_LENGTH)
                .put(hmacSha1Content).array();
    }

    public static byte[] calculateHmacSha1(byte[] content, int offset, int length, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            mac.update(content, offset, length);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected byte[] encodeValue(byte[] transactionId) {
        return hmacSha1Content;
    }

    @Override
    protected void decodeValue(byte[] value, byte[] transactionId) {
        hmacSha1Content = value;
    }
}
