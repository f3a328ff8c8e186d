package com.norvanix.media.mixing.stream;

import com.norvanix.sdk.media.YUVFrame;

/**
 * A stream's decoded picture, with the name it is shown under.
 */
public class VideoChunk {
    public final YUVFrame frame;
    public final String lastName;
    public final String label;
    private int audioLevel;

    /**
     * The frame is shared, not copied; its references are counted by whoever hands the chunk out.
     */
    public VideoChunk(YUVFrame frame, String lastName, String label) {
        this.frame = frame;
        this.lastName = lastName;
        this.label = label;
    }

    public void setAudioLevel(int audioLevel) {
        this.audioLevel = audioLevel;
    }
}
