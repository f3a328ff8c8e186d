/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.attribute;

import java.nio.ByteBuffer;

/**
 * A STUN attribute (RFC 5389, section 15): a type and a value, padded to four bytes on the wire.
 * Types without a class of their own keep their value as it came.
 */
public class Attribute {
    public static final char USERNAME = 0x0006;
    public static final char MESSAGE_INTEGRITY = 0x0008;
    public static final char XOR_MAPPED_ADDRESS = 0x0020;
    public static final char PRIORITY = 0x0024;
    public static final char USE_CANDIDATE = 0x0025;
    public static final char SOFTWARE = 0x8022;
    public static final char FINGERPRINT = 0x8028;
    public static final char ICE_CONTROLLED = 0x8029;
    public static final char ICE_CONTROLLING = 0x802A;

    private final char type;
    private byte[] value;

    protected Attribute(char type) {
        this(type, new byte[0]);
    }

    public Attribute(char type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public char getAttributeType() {
        return type;
    }

    /** The value as sent in a message with this transaction id. */
    protected byte[] encodeValue(byte[] transactionId) {
        return value;
    }

    /** Reads the value as received in a message with this transaction id. */
    protected void decodeValue(byte[] value, byte[] transactionId) {
        this.value = value;
    }

    /** Type, length, value and padding. */
    public byte[] encode(byte[] transactionId) {
        byte[] v = encodeValue(transactionId);
        ByteBuffer out = ByteBuffer.allocate(4 + (v.length + 3) / 4 * 4);
        out.putChar(type).putChar((char) v.length).put(v);
        return out.array();
    }

    static Attribute create(char type) {
        switch (type) {
            case USERNAME:
                return new UsernameAttribute();
            case MESSAGE_INTEGRITY:
                return new MessageIntegrityAttribute();
            case XOR_MAPPED_ADDRESS:
                return new XorMappedAddressAttribute();
            case FINGERPRINT:
                return new FingerprintAttribute();
            default:
                return new Attribute(type);
        }
    }

    /** The attribute of the given type and value, as received in a message with this transaction id. */
    public static Attribute decode(char type, byte[] value, byte[] transactionId) {
        Attribute attribute = create(type);
        attribute.decodeValue(value, transactionId);
        return attribute;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(0x" + Integer.toHexString(type) + ")";
    }
}
