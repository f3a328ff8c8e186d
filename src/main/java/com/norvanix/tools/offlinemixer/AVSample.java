package com.norvanix.tools.offlinemixer;

import com.norvanix.media.audio.AudioSample;
import com.norvanix.media.rtp.video.MixedVideoFrame;

import java.util.List;

/**
 * What one step of the offline mix gives: mixed audio chunks and encoded pictures.
 */
public class AVSample {
    private final List<AudioSample> audio;
    private final List<MixedVideoFrame> video;

    /**
     * The lists are kept as given, and either may hold several items for one step.
     */
    public AVSample(List<AudioSample> audio, List<MixedVideoFrame> video) {
        this.audio = audio;
        this.video = video;
    }

    public List<AudioSample> getAudio() {
        return audio;
    }

    public List<MixedVideoFrame> getVideo() {
        return video;
    }
}
