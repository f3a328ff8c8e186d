/*
 * A checked exception PortAllocator raises when no port in its range is free.
 */
package com.norvanix.server.network.port;

public class PortAllocationException extends Exception {
    public PortAllocationException(String message) {
        super(message);
    }
}
