package com.norvanix.sdk.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The server's home folder and the files under its {@code conf/} folder.
 */
public final class Config {
    /** System property naming the server's home folder; the working directory by default. */
    public static final String HOME_PROPERTY = "norvanix.home";
    /**
     * Made when the class loads. The class keeps no state of its own.
     */
    private static final Config INSTANCE = new Config();

    private Config() {
    }

    public static Config getInstance() {
        return INSTANCE;
    }

    /**
     * Resolves a path under the server's home folder; an absolute path stays as it is. A trailing
     * slash is kept, so that a folder's path can be followed by a file name.
     */
    public static String getFullPath(String path) {
        File file = new File(path);
        // A relative path goes under norvanix.home, or under user.dir when that property is unset.
        // Both are read on every call.
        String full = file.isAbsolute() ? file.getPath()
                : new File(System.getProperty(HOME_PROPERTY, System.getProperty("user.dir")), path).getPath();
        // new File drops a trailing slash, so it is added back; "hls/" ends in "/hls/".
        return path.endsWith("/") ? full + "/" : full;
    }

    /** The text of {@code conf/<name>}, or the given default when there is no such file. */
    public String readConfigAsString(String name, String defaultValue) {
        File file = new File(getFullPath("conf/" + name));
        // A missing file, or a folder of that name, gives the default.
        if (!file.isFile()) {
            return defaultValue;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read error also gives the default, so callers cannot tell it from a missing file.
            return defaultValue;
        }
    }
}
