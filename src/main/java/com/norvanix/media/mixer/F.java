package com.norvanix.media.mixer;

/**
 * Hears that a mixer has had no stream for a while.
 */
public interface F {
    /** @param idleTime milliseconds since the mixer last had a stream */
    void onIdle(Object source, long idleTime);
}
