/*
 * Carries a participant's display settings, attached to a frame as its opaque. RenderingCanvas
 * reads the name and the audio-framing and show-name flags when it draws.
 */
package com.norvanix.media.mixer.video.presentation;

/**
 * The opaque of a participant's frame: who it is and how the canvas shows it.
 */
public class ParticipantInfo {
    private String name;
    private boolean desktop;
    private boolean audioFraming;
    private boolean showName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDesktop(boolean desktop) {
        this.desktop = desktop;
    }

    public boolean isAudioFraming() {
        return audioFraming;
    }

    public void setAudioFraming(boolean audioFraming) {
        this.audioFraming = audioFraming;
    }

    public boolean isShowName() {
        return showName;
    }

    /**
     * The name is drawn only when this flag and the mixer's display-name setting are both true and
     * the name is not null.
     */
    public void setShowName(boolean showName) {
        this.showName = showName;
    }
}
