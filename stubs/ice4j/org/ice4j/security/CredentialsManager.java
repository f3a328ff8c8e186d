/*
 * Stand-in for the patched ice4j the project was written against (see README, "Stand-ins"): only the
 * members the project calls.
 */
package org.ice4j.security;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Asks the registered authorities, in turn, for credentials. */
public class CredentialsManager {
    private final List<CredentialsAuthority> authorities = new CopyOnWriteArrayList<>();

    public void registerAuthority(CredentialsAuthority authority) {
        authorities.add(authority);
    }

    public byte[] getLocalKey(String username) {
        for (CredentialsAuthority authority : authorities) {
            byte[] key = authority.getLocalKey(username);
            if (key != null) {
                return key;
            }
        }
        return null;
    }

    public byte[] getRemoteKey(String username, String media) {
        for (CredentialsAuthority authority : authorities) {
            byte[] key = authority.getRemoteKey(username, media);
            if (key != null) {
                return key;
            }
        }
        return null;
    }
}
