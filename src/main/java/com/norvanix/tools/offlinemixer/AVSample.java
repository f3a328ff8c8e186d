package com.norvanix.tools.offlinemixer;

import com.norvanix.media.C.H;
import com.norvanix.media.rtp.D.E_2;

import java.util.List;

/**
 * What one step of the offline mix gives: mixed audio chunks and encoded pictures.
 */
public class AVSample {
    private final List<H> audio;
    private final List<E_2> video;

    public AVSample(List<H> audio, List<E_2> video) {
        this.audio = audio;
        this.video = video;
    }

    public List<H> getAudio() {
        return audio;
    }

    public List<E_2> getVideo() {
        return video;
    }
}
