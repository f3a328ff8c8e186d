package com.norvanix.media.output.ffmpeg;

public interface FFOutputWriterListener {
    void initFailed(FFInitException e);

    /**
     * Receives the WriteException of a write that failed, with its cause.
     */
    void writeFailed(WriteException e);

    /** The writer's playlist is there to be served. */
    void started();
}
