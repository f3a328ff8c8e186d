package com.norvanix.sdk.client;

/**
 * A client that sends or receives media.
 */
public interface MediaClient {
    /**
     * Wrappers delegate this to the client they wrap.
     */
    WCSClient getWCSClient();
}
