package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.audio.AudioFrame;

/** Encodes and writes one chunk of PCM into a recording. */
public class AudioWriterTask implements Runnable {
    private final FileRecorder recorder;
    private final AudioFrame frame;

    public AudioWriterTask(FileRecorder recorder, AudioFrame frame) {
        this.recorder = recorder;
        this.frame = frame;
    }

    @Override
    public void run() {
        // Runs on the caller's thread. encodeAudio is synchronized on the recorder, so chunks are
        // never encoded at once.
        recorder.encodeAudio(frame);
    }
}
