/*
 * Callbacks that Mp4AVStream makes while reading one stream: media delivery, decoder resets when a
 * span starts, joining and leaving the mix, and end or failure.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.audio.AudioSample;
import com.norvanix.media.rtp.video.H264AccessUnit;
import com.norvanix.media.transcoder.DecodeException;

public interface IMp4StreamHandler {

    void onAudio(AudioSample sample);

    void onVideo(H264AccessUnit video) throws DecodeException;

    void editListChangedAudio();

    void editListChangedVideo();

    void removeFromMixer();

    void addToMixer(StreamType streamType);

    void onEOFReached();

    void onFailed(String message);

}
