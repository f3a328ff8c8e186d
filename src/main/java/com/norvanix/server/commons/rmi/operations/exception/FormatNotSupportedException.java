package com.norvanix.server.commons.rmi.operations.exception;

/**
 * A stream name the server can't serve in the format asked for.
 */
public class FormatNotSupportedException extends Exception {
    /**
     * Checked. ConnectionRegistry.getProvider throws it for a null or blank stream name.
     */
    public FormatNotSupportedException(String message) {
        super(message);
    }
}
