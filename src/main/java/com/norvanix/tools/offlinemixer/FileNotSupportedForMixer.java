package com.norvanix.tools.offlinemixer;

/**
 * An MP4 file the offline mixer can't mix.
 */
public class FileNotSupportedForMixer extends Exception {
    /**
     * Checked, so callers must deal with a file the mixer refuses.
     */
    public FileNotSupportedForMixer(String message) {
        super(message);
    }
}
