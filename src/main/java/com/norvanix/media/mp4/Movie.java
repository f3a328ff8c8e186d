/*
 * Pairs the tracks read from an MP4 with the input stream they came from. close closes that
 * stream, while the tracks keep reading from bytes already loaded.
 */
package com.norvanix.media.mp4;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * An opened MP4 movie: its tracks.
 */
public class Movie {
    private final InputStream in;
    private final List<Track> tracks;

    Movie(InputStream in, List<Track> tracks) {
        this.in = in;
        this.tracks = tracks;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public void close() throws IOException {
        in.close();
    }
}
