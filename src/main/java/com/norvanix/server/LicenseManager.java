package com.norvanix.server;

/**
 * Checks the server's licence. No licence can be had for this build, so every check refuses.
 */
public class LicenseManager {
    /**
     * Throws on every call. No path through here returns normally.
     */
    public void check() throws LicenseException {
        throw new LicenseException("No valid licence: this feature needs a licence, and none is installed");
    }

    public static class LicenseException extends Exception {
        public LicenseException(String message) {
            super(message);
        }
    }
}
