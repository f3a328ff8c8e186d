package com.norvanix.media.codec;

/**
 * What the server does with a client's media, which decides the codecs it offers.
 */
public enum CodecMode {
    /** Media is relayed as it comes, so any codec the client type can play is taken. */
    STREAMING
}
