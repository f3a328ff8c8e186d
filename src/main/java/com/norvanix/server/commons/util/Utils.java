package com.norvanix.server.commons.util;

import com.norvanix.sdk.config.Config;

public final class Utils {
    private Utils() {
    }

    /** Resolves a path under the server's home folder, as {@link Config#getFullPath(String)}. */
    public static String getFullPath(String path) {
        // Passes the path on unchanged.
        return Config.getFullPath(path);
    }
}
