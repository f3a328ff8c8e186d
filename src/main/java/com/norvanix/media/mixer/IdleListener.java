package com.norvanix.media.mixer;

/**
 * What a mixer's owner does when the mixer is idle: hears that the mixer has had no stream for a
 * while.
 */
public interface IdleListener {
    /** @param idleTime milliseconds since the mixer last had a stream */
    void onIdle(Object source, long idleTime);
}
