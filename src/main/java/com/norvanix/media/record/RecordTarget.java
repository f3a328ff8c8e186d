package com.norvanix.media.record;

import com.norvanix.media.test.mock.MockMediaSession;
import com.norvanix.sdk.config.Config;

/**
 * What is recorded, and into which folder (under the home folder unless absolute).
 */
public class RecordTarget {
    private final MockMediaSession session;
    private final String dir;

    public RecordTarget(MockMediaSession session, String dir) {
        this.session = session;
        this.dir = dir;
    }

    public MockMediaSession getSession() {
        return session;
    }

    public String getDir() {
        // The folder is resolved on every call, relative to the home folder unless absolute.
        return Config.getFullPath(dir);
    }
}
