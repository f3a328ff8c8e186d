package com.norvanix.media.N.A;

/**
 * A mixer's input stream: its audio and its video.
 */
public interface B_2 {
    G<?> getAudioStream();

    G<?> getVideoStream();
}
