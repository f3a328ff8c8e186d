package com.norvanix.media.G.A;

/** The kind of a track's media. */
public enum H {
    AUDIO, VIDEO, OTHER
}
