/*
 * A checked exception whose only content is its message.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class StreamNotFoundException extends Exception {
    public StreamNotFoundException(String message) {
        super(message);
    }
}
