package com.norvanix.tools.offlinemixer;

import com.norvanix.media.Q.B.B_2;
import com.norvanix.media.Q.B.D_2;

/**
 * Holds the audio and video track readers of one mediaSessionId, plus play-state flags that start
 * as "not playing".
 */
public class AVTrack {
    private B_2 audio;
    private D_2 video;
    private final String streamName;
    private final String mediaSessionId;
    private boolean ended = false;
    private boolean videoNotPlaying = true;
    private boolean audioNotPlaying = true;

    AVTrack(String streamName, String mediaSessionId) {
        this.streamName = streamName;
        this.mediaSessionId = mediaSessionId;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getMediaSessionId() {
        return mediaSessionId;
    }

    public B_2 getAudio() {
        return audio;
    }

    public void setAudio(B_2 audio) {
        this.audio = audio;
    }

    public D_2 getVideo() {
        return video;
    }

    public void setVideo(D_2 video) {
        this.video = video;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public boolean isVideoNotPlaying() {
        return videoNotPlaying;
    }

    public void setVideoNotPlaying(boolean videoNotPlaying) {
        this.videoNotPlaying = videoNotPlaying;
    }

    public boolean isAudioNotPlaying() {
        return audioNotPlaying;
    }

    public void setAudioNotPlaying(boolean audioNotPlaying) {
        this.audioNotPlaying = audioNotPlaying;
    }

    /**
     * Marks both audio and video as not playing again, the same state a new track starts in.
     */
    public void resetAVPlaying() {
        this.audioNotPlaying = true;
        this.videoNotPlaying = true;
    }
}
