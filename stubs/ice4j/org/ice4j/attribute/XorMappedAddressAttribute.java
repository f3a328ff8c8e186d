/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.attribute;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.message.Message;

/**
 * XOR-MAPPED-ADDRESS (RFC 5389, section 15.2): the address the request came from, its port XOR the
 * cookie's high half, its address XOR the cookie (and the transaction id for IPv6).
 */
public class XorMappedAddressAttribute extends Attribute {
    private TransportAddress address;

    XorMappedAddressAttribute() {
        super(XOR_MAPPED_ADDRESS);
    }

    XorMappedAddressAttribute(TransportAddress address) {
        super(XOR_MAPPED_ADDRESS);
        this.address = address;
    }

    public TransportAddress getAddress() {
        return address;
    }

    private static byte[] xor(byte[] address, byte[] transactionId) {
        byte[] mask = ByteBuffer.allocate(16).putInt(Message.MAGIC_COOKIE).put(transactionId).array();
        byte[] out = new byte[address.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (address[i] ^ mask[i]);
        }
        return out;
    }

    @Override
    protected byte[] encodeValue(byte[] transactionId) {
        byte[] raw = address.getAddress().getAddress();
        return ByteBuffer.allocate(4 + raw.length).put((byte) 0).put((byte) (raw.length == 4 ? 1 : 2))
                .putChar((char) (address.getPort() ^ (Message.MAGIC_COOKIE >>> 16)))
                .put(xor(raw, transactionId)).array();
    }

    @Override
    protected void decodeValue(byte[] value, byte[] transactionId) {
        ByteBuffer in = ByteBuffer.wrap(value);
        in.get();
        byte[] raw = new byte[in.get() == 1 ? 4 : 16];
        int port = in.getChar() ^ (Message.MAGIC_COOKIE >>> 16);
        in.get(raw);
        try {
            address = new TransportAddress(InetAddress.getByAddress(xor(raw, transactionId)), port, Transport.UDP);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return "XOR-MAPPED-ADDRESS " + address;
    }
}
