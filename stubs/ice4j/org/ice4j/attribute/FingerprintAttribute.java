/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.attribute;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/** FINGERPRINT (RFC 5389, section 15.5): CRC-32 of the message before it, XOR 0x5354554e. */
public class FingerprintAttribute extends Attribute {
    public static final int XOR_MASK = 0x5354554e;

    private int checksum;

    FingerprintAttribute() {
        super(FINGERPRINT);
    }

    /** Computes the checksum of {@code content[0, length)}, whose header already counts this attribute. */
    public byte[] encode(byte[] content, int length) {
        CRC32 crc = new CRC32();
        crc.update(content, 0, length);
        checksum = (int) crc.getValue() ^ XOR_MASK;
        return encode((byte[]) null);
    }

    @Override
    protected byte[] encodeValue(byte[] transactionId) {
        return ByteBuffer.allocate(4).putInt(checksum).array();
    }

    @Override
    protected void decodeValue(byte[] value, byte[] transactionId) {
        checksum = ByteBuffer.wrap(value).getInt();
    }
}
