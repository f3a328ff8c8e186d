/*
 * Loads the whole input into memory and parses its box tree. It then builds a Track for each trak
 * box directly under the first moov box found and hands the input stream on to the Movie, which
 * closes it.
 */
package com.norvanix.media.mp4;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens MP4 movies.
 */
public final class Mp4Parser {
    private Mp4Parser() {
    }

    /** Reads the movie's boxes; its tracks read their samples from the same bytes. */
    public static Movie parseMovie(InputStream in) throws IOException {
        // readAllBytes reads to end of stream, and every later box and sample read indexes this
        // one buffer.
        ByteBuffer data = ByteBuffer.wrap(in.readAllBytes());
        Mp4Box file = new Mp4Box("file", data, 0, data.capacity(), null);
        file.parse(0, data.capacity());
        Mp4Box movie = file.find("moov");
        if (movie == null) {
            throw new IOException("Not an MP4 movie: no moov box");
        }
        List<Track> tracks = new ArrayList<>();
        for (Mp4Box box : movie.children) {
            if (box.type.equals("trak")) {
                tracks.add(new Track(box));
            }
        }
        return new Movie(in, tracks);
    }
}
