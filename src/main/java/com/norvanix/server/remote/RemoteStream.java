package com.norvanix.server.remote;

/**
 * A stream of another server, set up and ready to be played.
 */
public interface RemoteStream {
    /**
     * Starts the stream handed over by onReadyToPlay.
     */
    void play();
}
