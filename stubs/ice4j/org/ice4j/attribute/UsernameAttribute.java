/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.attribute;

import java.nio.charset.StandardCharsets;

/** USERNAME: {@code <ufrag of the receiver>:<ufrag of the sender>} in ICE. */
public class UsernameAttribute extends Attribute {
    private String username;

    UsernameAttribute() {
        super(USERNAME);
    }

    UsernameAttribute(String username) {
        super(USERNAME);
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    @Override
    protected byte[] encodeValue(byte[] transactionId) {
        return username.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected void decodeValue(byte[] value, byte[] transactionId) {
        username = new String(value, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "USERNAME " + username;
    }
}
