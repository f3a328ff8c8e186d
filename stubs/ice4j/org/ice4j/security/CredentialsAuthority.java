/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.security;

/** Gives the short-term credentials that sign and check STUN messages. */
public interface CredentialsAuthority {
    /** The key of a local username (our ufrag), or null when it is not ours. */
    byte[] getLocalKey(String username);

    /** The key of a remote username, for the media stream named by the second argument. */
    byte[] getRemoteKey(String username, String media);

    boolean checkLocalUserName(String username);
}
