/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j;

/** A STUN message that can't be decoded. */
public class StunException extends Exception {
    public StunException(String message) {
        super(message);
    }
}
