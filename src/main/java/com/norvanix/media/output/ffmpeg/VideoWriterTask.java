package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.rtp.video.RtpVideoFrame;

/** Writes one encoded picture into a recording, in the codec it is given. */
public class VideoWriterTask implements Runnable {
    private final FileRecorder recorder;
    private final Codec codec;
    private final RtpVideoFrame frame;

    public VideoWriterTask(FileRecorder recorder, Codec codec, RtpVideoFrame frame) {
        this.recorder = recorder;
        this.codec = codec;
        this.frame = frame;
    }

    @Override
    public void run() {
        // Runs on the caller's thread. writeVideoFrame is synchronized on the recorder, so it
        // never overlaps audio encoding.
        recorder.writeVideoFrame(frame);
    }
}
