package com.norvanix.server.commons.rmi.data.rest_config;

/**
 * What the server does with the REST backend's answer to a call.
 */
public enum RestPolicy {
    /** The backend is told; a refusal stops the call. */
    NOTIFY
}
