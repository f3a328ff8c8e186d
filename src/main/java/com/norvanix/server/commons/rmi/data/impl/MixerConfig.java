package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.sdk.setting.Settings;

/**
 * The settings of one mixer, taken from the server's settings when it is made.
 */
public class MixerConfig {
    private String mixerLayoutDir = Settings.MIXER_LAYOUT_DIR.getValue();
    private String mixerTextBackgroundColour = Settings.MIXER_TEXT_BACKGROUND_COLOUR.getValue();
    private boolean mixerDisplayStreamName;
    private int mixerVideoWidth = 1280;
    private int mixerVideoHeight = 720;
    private int mixerVideoFps = 30;
    private String mixerVideoLayoutDesktopKeyWord = "desktop";

    public String getMixerLayoutDir() {
        return mixerLayoutDir;
    }

    public void setMixerLayoutDir(String mixerLayoutDir) {
        this.mixerLayoutDir = mixerLayoutDir;
    }

    public String getMixerTextBackgroundColour() {
        return mixerTextBackgroundColour;
    }

    public boolean isMixerDisplayStreamName() {
        return mixerDisplayStreamName;
    }

    public void setMixerDisplayStreamName(boolean mixerDisplayStreamName) {
        this.mixerDisplayStreamName = mixerDisplayStreamName;
    }

    public int getMixerVideoWidth() {
        return mixerVideoWidth;
    }

    public int getMixerVideoHeight() {
        return mixerVideoHeight;
    }

    public int getMixerVideoFps() {
        return mixerVideoFps;
    }

    public String getMixerVideoLayoutDesktopKeyWord() {
        return mixerVideoLayoutDesktopKeyWord;
    }
}
