/*
 * Applies conf/server.properties under the server's home folder to the registered settings. If the
 * file is missing, every setting keeps its default.
 */
package com.norvanix.sdk.setting;

import com.norvanix.sdk.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the settings by name from {@code conf/server.properties} under the server's home folder.
 */
public final class SettingsLoader {
    private static final Logger log = LoggerFactory.getLogger(SettingsLoader.class);
    public static final String SETTINGS_FILE = "conf/server.properties";

    private SettingsLoader() {
    }

    public static void init() {
        // touching Settings registers every setting under its name
        Settings.CDN_ENABLED.getName();
        File file = new File(Config.getFullPath(SETTINGS_FILE));
        if (!file.isFile()) {
            log.info("No {}, using the default settings", file);
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            // A file that exists but cannot be read stops startup, rather than falling back to the
            // defaults.
            throw new IllegalStateException("Can not read " + file, e);
        }
        for (String name : properties.stringPropertyNames()) {
            Setting<?> setting = Setting.byName(name);
            if (setting == null) {
                log.warn("Unknown setting {} in {}", name, file);
                continue;
            }
            // A value the setting's parser rejects throws out of init, so any properties not yet
            // applied keep their defaults.
            setting.parseValue(properties.getProperty(name));
        }
    }
}
