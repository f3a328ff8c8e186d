package com.norvanix.media.output.ffmpeg;

/**
 * How a recording's file is named: a template where {@code {streamName}} stands for the stream.
 */
public class FileRecordConfig {
    private String fileTemplate = "{streamName}";

    public String getFileTemplate() {
        return fileTemplate;
    }

    /**
     * Only {streamName} is replaced. FileRecorder appends ".mp4" to the result.
     */
    public void setFileTemplate(String fileTemplate) {
        this.fileTemplate = fileTemplate;
    }
}
