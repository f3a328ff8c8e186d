package com.norvanix.server.remote;

/**
 * What becomes of a remote stream being pulled.
 */
public interface RemoteStreamListener {
    /** The stream is described and set up; {@link RemoteStream#play()} starts it. */
    void onReadyToPlay(RemoteStream remoteStream, String sdp);

    /**
     * The remote has no stream by this name.
     */
    void onNotFound(String streamName);

    /**
     * The registry has already dropped the agent when this is called.
     */
    void onConnectionFailed();

    /** The remote refused to play, with its status code. */
    void onPlayFailed(String code);

    /** The connection to the remote ended. */
    void onShutdown();
}
