package com.norvanix.media.test.mock;

import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.WCSClient;

/**
 * A media client with no connection behind it, for the server's own media work (mixers, HLS) and for
 * tests.
 */
public class MockMediaClient implements MediaClient {
    private final WCSClient client;

    public MockMediaClient(String id) {
        // The id is the client's only identity. StreamSession passes the stream name here.
        this.client = new WCSClient(id);
    }

    @Override
    public WCSClient getWCSClient() {
        return client;
    }
}
