/*
 * Checked exception with a message and cause, taken by the listener's writeFailed.
 */
package com.norvanix.media.output.ffmpeg;

public class WriteException extends Exception {
    public WriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
