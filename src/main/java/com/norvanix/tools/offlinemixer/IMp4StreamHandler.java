package com.norvanix.tools.offlinemixer;

import com.norvanix.media.C.H;
import com.norvanix.media.rtp.D.C.A.A_2;
import com.norvanix.media.transcoder.C_2;

/**
 * Callbacks that an Mp4AVStream uses to hand decoded media and mixer membership changes to the
 * mixer side.
 */
public interface IMp4StreamHandler {

    void onAudio(H sample);

    void onVideo(A_2 video) throws C_2;

    void editListChangedAudio();

    void editListChangedVideo();

    void removeFromMixer();

    /**
     * Called before the first sample after the stream (re)enters the mixer, with the stream type
     * of the stream.
     */
    void addToMixer(StreamType streamType);

    /**
     * Called once when both audio and video of the stream are exhausted; removeFromMixer follows.
     */
    void onEOFReached();

    void onFailed(String message);

}
