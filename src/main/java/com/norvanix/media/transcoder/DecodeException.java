package com.norvanix.media.transcoder;

/**
 * A frame that could not be decoded.
 */
public class DecodeException extends Exception {
    public DecodeException(String message) {
        // Carries only a message. FFDecoder puts the codec, the pts and the FFmpeg error code into
        // it.
        super(message);
    }
}
