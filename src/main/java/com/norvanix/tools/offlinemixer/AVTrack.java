/*
 * Holds the audio and video track readers that share one mediaSessionId, together with the stream
 * name and some playback state flags. Mp4MultipleStreamProcessor creates one per session while it
 * scans the movie, and it uses the readers to reject a second audio or video track in the same
 * session.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.media.mp4.reader.AudioTrackReader;
import com.norvanix.media.mp4.reader.VideoTrackReader;

public class AVTrack {
    private AudioTrackReader audio;
    private VideoTrackReader video;
    private final String streamName;
    private final String mediaSessionId;
    /**
     * Starts false and changes only through setEnded.
     */
    private boolean ended = false;
    /**
     * Both not-playing flags start true, which is the same state that resetAVPlaying restores.
     */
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

    public AudioTrackReader getAudio() {
        return audio;
    }

    public void setAudio(AudioTrackReader audio) {
        this.audio = audio;
    }

    public VideoTrackReader getVideo() {
        return video;
    }

    public void setVideo(VideoTrackReader video) {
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
     * Puts both not-playing flags back to true, their initial value, without touching the readers
     * or the ended flag.
     */
    public void resetAVPlaying() {
        this.audioNotPlaying = true;
        this.videoNotPlaying = true;
    }
}
