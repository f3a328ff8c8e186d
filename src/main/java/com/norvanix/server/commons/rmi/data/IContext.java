package com.norvanix.server.commons.rmi.data;

/**
 * What a call to the REST backend says of the caller.
 */
public interface IContext {
    /**
     * This interface only lets the caller's details be written, never read back.
     */
    void setAppKey(String appKey);

    void setSessionId(String sessionId);
}
