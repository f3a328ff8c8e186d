package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.audio.AudioFrame;
import com.norvanix.media.rtp.video.RtpVideoFrame;

/**
 * Writes a stream's media as HLS segments.
 */
public interface IFFHLSOutputWriter {
    void start();

    boolean isStarted();

    /**
     * Video comes as encoded RtpVideoFrame pictures and audio as AudioFrame chunks.
     */
    void writeVideo(RtpVideoFrame frame);

    void writeAudio(AudioFrame frame);

    /** A segment or part kept in memory, by file name, or null. */
    byte[] getRawSegment(String fileName);

    void shutdown();
}
