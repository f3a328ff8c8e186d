package com.norvanix.media.mixing.stream;

/**
 * A mixer's input stream: its audio and its video.
 */
public interface IMixerStream {
    /**
     * This may be null; the registry counts a null one as empty.
     */
    IMixerMediaStream<?> getAudioStream();

    IMixerMediaStream<?> getVideoStream();
}
