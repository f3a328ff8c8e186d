package com.norvanix.media.G.A;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens MP4 movies.
 */
public final class B_2 {
    private B_2() {
    }

    /** Reads the movie's boxes; its tracks read their samples from the same bytes. */
    public static D_2 A(InputStream in) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(in.readAllBytes());
        C file = new C("file", data, 0, data.capacity(), null);
        file.parse(0, data.capacity());
        C movie = file.find("moov");
        if (movie == null) {
            throw new IOException("Not an MP4 movie: no moov box");
        }
        List<F> tracks = new ArrayList<>();
        for (C box : movie.children) {
            if (box.type.equals("trak")) {
                tracks.add(new F(box));
            }
        }
        return new D_2(in, tracks);
    }
}
