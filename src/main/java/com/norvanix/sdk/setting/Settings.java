package com.norvanix.sdk.setting;

/**
 * The server's typed settings, read by name from {@code conf/server.properties} by {@link SettingsLoader}.
 * The defaults run on this machine.
 */
public final class Settings {
    public static final Setting<Boolean> CDN_ENABLED = new Setting<>("cdn_enabled", false, Boolean::valueOf);
    public static final Setting<String> CDN_IP = new Setting<>("cdn_ip", "127.0.0.1", s -> s);
    /** Load average per core above which the node takes no new streams. */
    public static final Setting<Double> CDN_NODE_LOAD_AVERAGE_THRESHOLD =
            new Setting<>("cdn_node_load_average_threshold", 1.0D, Double::valueOf);
    /** The folder of mixer layouts, under conf/ unless absolute. */
    public static final Setting<String> MIXER_LAYOUT_DIR = new Setting<>("mixer_layout_dir", "layout", s -> s);
    public static final Setting<String> MIXER_TEXT_BACKGROUND_COLOUR =
            new Setting<>("mixer_text_background_colour", "#696969", s -> s);

    private Settings() {
    }
}
