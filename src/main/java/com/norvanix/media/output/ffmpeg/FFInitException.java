/*
 * Checked exception with a message and cause, taken by the listener's initFailed.
 */
package com.norvanix.media.output.ffmpeg;

public class FFInitException extends Exception {
    public FFInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
