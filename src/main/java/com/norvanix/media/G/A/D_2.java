package com.norvanix.media.G.A;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * An opened MP4 movie: its tracks.
 */
public class D_2 {
    private final InputStream in;
    private final List<F> tracks;

    D_2(InputStream in, List<F> tracks) {
        this.in = in;
        this.tracks = tracks;
    }

    public List<F> A() {
        return tracks;
    }

    public void B() throws IOException {
        in.close();
    }
}
