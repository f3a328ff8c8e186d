package com.norvanix.media.test.mock;

import com.norvanix.server.commons.rmi.data.impl.Stream;

/**
 * The session of a server-side client's stream, which no remote side negotiated.
 */
public class MockMediaSession {
    private Stream stream;

    public MockMediaSession(MockMediaClient client) {
    }

    public Stream getStream() {
        // This is null until setStream is called, because the constructor sets no stream.
        return stream;
    }

    public void setStream(Stream stream) {
        this.stream = stream;
    }
}
