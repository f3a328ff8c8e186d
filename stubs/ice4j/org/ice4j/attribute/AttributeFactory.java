/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.attribute;

import org.ice4j.TransportAddress;

public final class AttributeFactory {
    private AttributeFactory() {
    }

    public static UsernameAttribute createUsernameAttribute(String username) {
        return new UsernameAttribute(username);
    }

    public static MessageIntegrityAttribute createMessageIntegrityAttribute(String username) {
        return new MessageIntegrityAttribute(username);
    }

    public static FingerprintAttribute createFingerprintAttribute() {
        return new FingerprintAttribute();
    }

    public static XorMappedAddressAttribute createXorMappedAddressAttribute(TransportAddress address) {
        return new XorMappedAddressAttribute(address);
    }

    /** USE-CANDIDATE, which has no value. */
    public static Attribute createUseCandidateAttribute() {
        return new Attribute(Attribute.USE_CANDIDATE);
    }
}
