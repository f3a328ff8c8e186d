package com.norvanix.server;

import com.norvanix.sdk.config.Config;

/**
 * Sets up the process a server program runs in: its home folder and headless graphics.
 */
public final class ServerEnvironment {
    private ServerEnvironment() {
    }

    public static void init() {
        // A home folder already given, for example with -D on the command line, is kept. Only when
        // none is set does the working directory become home.
        if (System.getProperty(Config.HOME_PROPERTY) == null) {
            System.setProperty(Config.HOME_PROPERTY, System.getProperty("user.dir"));
        }
        // Always forced to true, even if it was set otherwise at launch.
        System.setProperty("java.awt.headless", "true");
    }
}
