/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.message;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ice4j.StunException;
import org.ice4j.attribute.Attribute;
import org.ice4j.attribute.FingerprintAttribute;
import org.ice4j.attribute.MessageIntegrityAttribute;
import org.ice4j.stack.StunStack;

/**
 * A STUN message (RFC 5389, section 6): a 20-byte header (type, length, magic cookie, transaction
 * id) and its attributes. MESSAGE-INTEGRITY and FINGERPRINT are always written last, in that order.
 */
public abstract class Message {
    public static final char BINDING_REQUEST = 0x0001;
    public static final char BINDING_INDICATION = 0x0011;
    public static final char BINDING_SUCCESS_RESPONSE = 0x0101;
    public static final char BINDING_ERROR_RESPONSE = 0x0111;
    public static final int MAGIC_COOKIE = 0x2112A442;
    public static final int HEADER_LENGTH = 20;
    private static final SecureRandom RANDOM = new SecureRandom();

    private char messageType;
    private byte[] transactionID = new byte[12];
    private final Map<Character, Attribute> attributes = new LinkedHashMap<>();

    protected Message(char messageType) {
        this.messageType = messageType;
        // In this stub, each new message gets a random 12-byte transaction id from its
        // constructor; in ice4j, a message has no transaction id at first, and the client
        // transaction that sends a request gives it one through setTransactionID.
        RANDOM.nextBytes(transactionID);
    }

    public char getMessageType() {
        return messageType;
    }

    public byte[] getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(byte[] transactionID) {
        this.transactionID = transactionID.clone();
    }

    public void putAttribute(Attribute attribute) {
        attributes.put(attribute.getAttributeType(), attribute);
    }

    public Attribute getAttribute(char type) {
        return attributes.get(type);
    }

    public boolean containsAttribute(char type) {
        return attributes.containsKey(type);
    }

    public byte[] encode(StunStack stunStack) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[HEADER_LENGTH]);
        for (Attribute attribute : attributes.values()) {
            char type = attribute.getAttributeType();
            if (type != Attribute.MESSAGE_INTEGRITY && type != Attribute.FINGERPRINT) {
                out.writeBytes(attribute.encode(transactionID));
            }
        }
        MessageIntegrityAttribute integrity = (MessageIntegrityAttribute) getAttribute(Attribute.MESSAGE_INTEGRITY);
        if (integrity != null) {
            byte[] content = withHeader(out.toByteArray(), 4 + MessageIntegrityAttribute.DATA_LENGTH);
            out.writeBytes(integrity.encode(stunStack, content, 0, content.length));
        }
        FingerprintAttribute fingerprint = (FingerprintAttribute) getAttribute(Attribute.FINGERPRINT);
        if (fingerprint != null) {
            byte[] content = withHeader(out.toByteArray(), 8);
            out.writeBytes(fingerprint.encode(content, content.length));
        }
        return withHeader(out.toByteArray(), 0);
    }

    /** The bytes with the header filled in, its length counting {@code extra} more bytes. */
    private byte[] withHeader(byte[] bytes, int extra) {
        ByteBuffer.wrap(bytes).putChar(messageType).putChar((char) (bytes.length - HEADER_LENGTH + extra))
                .putInt(MAGIC_COOKIE).put(transactionID);
        return bytes;
    }

    public static Message decode(byte[] data, char offset, char length) throws StunException {
        if (length < HEADER_LENGTH) {
            throw new StunException("Too short for a STUN message: " + (int) length);
        }
        ByteBuffer in = ByteBuffer.wrap(data, offset, length);
        char type = in.getChar();
        int bodyLength = in.getChar();
        if (in.getInt() != MAGIC_COOKIE || bodyLength + HEADER_LENGTH > length || (type & 0xC000) != 0) {
            throw new StunException("Not a STUN message");
        }
        Message message = (type & 0x0110) == 0 ? new Request(type) : (type & 0x0100) != 0 ? new Response(type)
                : new Indication(type);
        in.get(message.transactionID);
        int end = offset + HEADER_LENGTH + bodyLength;
        while (in.position() + 4 <= end) {
            char attributeType = in.getChar();
            int attributeLength = in.getChar();
            if (in.position() + attributeLength > end) {
                throw new StunException("Attribute 0x" + Integer.toHexString(attributeType) + " overruns the message");
            }
            byte[] value = new byte[attributeLength];
            in.get(value);
            in.position(Math.min(end, in.position() + (4 - attributeLength % 4) % 4));
            message.putAttribute(Attribute.decode(attributeType, value, message.transactionID));
        }
        return message;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(getClass().getSimpleName()).append(" 0x")
                .append(Integer.toHexString(messageType));
        attributes.values().forEach(a -> text.append(", ").append(a));
        return text.toString();
    }
}
