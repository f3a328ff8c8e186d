/*
 * Holds a mixer's settings as plain mutable fields, each started at a fixed default and read or
 * replaced one at a time through its own getter and setter. No setter here checks its value or
 * touches any other field, so the fields change independently and can be set in any order. The
 * class calls the no-argument AgentFilter constructor implicitly, so uri and both stream names are
 * null in every instance. Because equals and hashCode use only those three fields, any two
 * MixerAgentFilter instances compare equal and share a hash code, whatever their mixer settings.
 * Only the text background colour takes its default from Settings.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.sdk.setting.Settings;

/**
 * What a mixer is asked to do: its audio and video output, layout, text and timing. The defaults
 * are the server's.
 */
public class MixerAgentFilter extends AgentFilter {
    /**
     * The audio output group (codec, sample rate, channels, max delay) starts at a 44100 rate and
     * 2 channels; each value is stored as given, so a zero or negative rate or channel count is
     * kept.
     */
    private String audioMixerOutputCodec = "mpeg4-generic";
    private int audioMixerOutputSampleRate = 44100;
    private int audioMixerOutputChannels = 2;
    /**
     * The max delay is an int of its own and is not tied to mixerInBufferingMs, although both
     * start at 200.
     */
    private int audioMixerMaxDelay = 200;
    private String mixerAppName = "defaultApp";
    /**
     * The cool-off period (10) and the timeout (20000) of the activity timer are separate fields,
     * and no order between them is kept here.
     */
    private int mixerActivityTimerCoolOffPeriod = 10;
    private int mixerActivityTimerTimeout = 20000;
    /**
     * The audio-only frame of 640 by 360 is half the default video frame of 1280 by 720 in each
     * dimension, so both keep the same 16 to 9 shape; changing one pair does not change the other.
     */
    private int mixerAudioOnlyHeight = 360;
    private int mixerAudioOnlyWidth = 640;
    /**
     * Every boolean field without an initializer starts false, as Java sets it; only four booleans
     * start true.
     */
    private boolean mixerAudioOpusFloatCoding;
    /**
     * The layout is held as a class name string, and nothing in this class loads or checks it.
     */
    private String mixerLayoutClass = "com.norvanix.media.mixer.video.presentation.layout.LayoutController";
    /**
     * The only default below zero; any int, positive or negative, is stored as given.
     */
    private int mixerAudioSilenceThreshold = -50;
    /**
     * Audio and video thread counts both start at 1 and are set apart through their own setters.
     */
    private int mixerAudioThreads = 1;
    private boolean mixerAutoScaleDesktop;
    private boolean mixerDebugMode;
    /**
     * Alignments are plain strings, not enums, so any text is stored, and a misspelt value is only
     * seen by whatever reads it.
     */
    private String mixerDesktopAlign = "CENTER";
    /**
     * The audio-only font size of 40 is twice the normal 20, and both sit above
     * mixerMinimalFontSize of 8.
     */
    private int mixerFontSize = 20;
    private int mixerFontSizeAudioOnly = 40;
    private int mixerIdleTimeout = 60000;
    private int mixerInBufferingMs = 200;
    /**
     * The lower and upper thresholds form a band of 0.05 either side of 1.0 by default; each has
     * its own setter, so keeping lower below upper rests with the caller.
     */
    private double mixerIncomingTimeRateLowerThreshold = 0.95;
    private double mixerIncomingTimeRateUpperThreshold = 1.05;
    private boolean mixerMcuAudio;
    private boolean mixerMcuVideo;
    private boolean mixerMcuMultithreadedMix;
    private boolean mixerMcuMultithreadedDelivery;
    private boolean mixerOutBufferEnabled;
    /**
     * The four out-buffer numbers are stored whether or not mixerOutBufferEnabled is true; that
     * flag starts false.
     */
    private int mixerOutBufferInitialSize = 2000;
    private int mixerOutBufferStartSize = 50;
    private int mixerOutBufferPollingTime = 100;
    private int mixerOutBufferMaxBufferingsAllowed = 10;
    private boolean mixerShowSeparateAudioFrame;
    /**
     * Colours are stored as strings exactly as given, with no parsing here.
     */
    private String mixerTextColour = "#FFFFFF";
    private boolean mixerTextBulkWriteWithBuffer;
    private boolean mixerTextBulkWrite;
    private int mixerTextBackgroundOpacity = 100;
    /**
     * This is read from Settings once per instance, when the field initializers run after the
     * AgentFilter constructor; the instance keeps that value until setMixerTextBackgroundColour
     * replaces it.
     */
    private String mixerTextBackgroundColour = Settings.MIXER_TEXT_BACKGROUND_COLOUR.getValue();
    /**
     * The four text paddings start at 5 each, so left plus right and top plus bottom each come to
     * 10 by default.
     */
    private int mixerTextPaddingLeft = 5;
    private int mixerTextPaddingRight = 5;
    private int mixerTextPaddingTop = 5;
    private int mixerTextPaddingBottom = 5;
    /**
     * The switch delay, frame thickness and colour are stored whether mixerVoiceActivity is on or
     * off.
     */
    private int mixerVoiceActivitySwitchDelay = 600;
    private int mixerVoiceActivityFrameThickness = 4;
    private String mixerVoiceActivityColour = "#00FF00";
    private int mixerVideoThreads = 1;
    private boolean mixerVoiceActivity;
    /**
     * The stable fps threshold of 20 starts below mixerVideoFps of 30, but the two are set apart
     * and nothing keeps one below the other.
     */
    private int mixerVideoStableFpsThreshold = 20;
    private int mixerVideoQuality = 23;
    /**
     * Stored and returned as the exact string given.
     */
    private String mixerVideoProfileLevel = "42e01f";
    private String mixerVideoLayoutDesktopKeyWord = "desktop";
    /**
     * The default video frame is 1280 by 720; width and height have separate setters, so a caller
     * sets both to change the frame.
     */
    private int mixerVideoHeight = 720;
    private int mixerVideoWidth = 1280;
    /**
     * The grid and desktop layout paddings are independent ints: 30 for the grid edge and 10 for
     * each of the other three.
     */
    private int mixerVideoGridLayoutPadding = 30;
    private int mixerVideoFps = 30;
    private int mixerVideoGridLayoutMiddlePadding = 10;
    private int mixerVideoDesktopLayoutPadding = 10;
    private int mixerVideoDesktopLayoutInlinePadding = 10;
    /**
     * Buffer length and bitrate are stored as given, with no range check here.
     */
    private int mixerVideoBufferLength = 1000;
    private int mixerVideoBitrateKbps = 2000;
    private boolean mixerUseSdpState;
    private int mixerThreadTimeoutMs = 33;
    private boolean mixerTextDisplayRoom;
    private int mixerTextCutTop = 0;
    private boolean mixerPruneStreams;
    /**
     * One of the four booleans that start true, with mixerTextAutoscale, hasAudio and hasVideo.
     */
    private boolean mixerDisplayStreamName = true;
    private boolean mixerTextAutoscale = true;
    private String background = "#000000";
    /**
     * hasAudio and hasVideo start true and are set apart, so each can be turned off on its own.
     */
    private boolean hasAudio = true;
    private boolean hasVideo = true;
    private boolean record;
    /**
     * The only String field without an initializer, so it stays null until setWatermark is called.
     */
    private String watermark;
    private boolean mixerRealtime;
    /**
     * Starts at SansSerif, one of Java's logical font names.
     */
    private String mixerTextFont = "SansSerif";
    private int mixerMinimalFontSize = 8;
    private boolean mixerVoiceActivityFramePositionInner;
    /**
     * A plain string like the alignments, stored as given.
     */
    private String mixerType = "NATIVE";
    private int mixerTextOutsideFramePadding = 0;
    private String mixerTextAlign = "BOTTOM_LEFT";
    private boolean mixerVideoDesktopFullscreen;
    private String videoOutputCodec = "H264";

    /**
     * Each getter in this class returns its field as it stands, and each setter overwrites it with
     * the argument, null included for String fields.
     */
    public String getAudioMixerOutputCodec() {
        return audioMixerOutputCodec;
    }

    public void setAudioMixerOutputCodec(String audioMixerOutputCodec) {
        this.audioMixerOutputCodec = audioMixerOutputCodec;
    }

    public int getAudioMixerOutputSampleRate() {
        return audioMixerOutputSampleRate;
    }

    public void setAudioMixerOutputSampleRate(int audioMixerOutputSampleRate) {
        this.audioMixerOutputSampleRate = audioMixerOutputSampleRate;
    }

    public int getAudioMixerOutputChannels() {
        return audioMixerOutputChannels;
    }

    public void setAudioMixerOutputChannels(int audioMixerOutputChannels) {
        this.audioMixerOutputChannels = audioMixerOutputChannels;
    }

    public int getAudioMixerMaxDelay() {
        return audioMixerMaxDelay;
    }

    public void setAudioMixerMaxDelay(int audioMixerMaxDelay) {
        this.audioMixerMaxDelay = audioMixerMaxDelay;
    }

    public String getMixerAppName() {
        return mixerAppName;
    }

    public void setMixerAppName(String mixerAppName) {
        this.mixerAppName = mixerAppName;
    }

    public int getMixerActivityTimerCoolOffPeriod() {
        return mixerActivityTimerCoolOffPeriod;
    }

    public void setMixerActivityTimerCoolOffPeriod(int mixerActivityTimerCoolOffPeriod) {
        this.mixerActivityTimerCoolOffPeriod = mixerActivityTimerCoolOffPeriod;
    }

    public int getMixerActivityTimerTimeout() {
        return mixerActivityTimerTimeout;
    }

    public void setMixerActivityTimerTimeout(int mixerActivityTimerTimeout) {
        this.mixerActivityTimerTimeout = mixerActivityTimerTimeout;
    }

    public int getMixerAudioOnlyHeight() {
        return mixerAudioOnlyHeight;
    }

    public void setMixerAudioOnlyHeight(int mixerAudioOnlyHeight) {
        this.mixerAudioOnlyHeight = mixerAudioOnlyHeight;
    }

    public int getMixerAudioOnlyWidth() {
        return mixerAudioOnlyWidth;
    }

    public void setMixerAudioOnlyWidth(int mixerAudioOnlyWidth) {
        this.mixerAudioOnlyWidth = mixerAudioOnlyWidth;
    }

    public boolean isMixerAudioOpusFloatCoding() {
        return mixerAudioOpusFloatCoding;
    }

    public void setMixerAudioOpusFloatCoding(boolean mixerAudioOpusFloatCoding) {
        this.mixerAudioOpusFloatCoding = mixerAudioOpusFloatCoding;
    }

    /**
     * Returns the name string only; the class it names is never resolved here.
     */
    public String getMixerLayoutClass() {
        return mixerLayoutClass;
    }

    public void setMixerLayoutClass(String mixerLayoutClass) {
        this.mixerLayoutClass = mixerLayoutClass;
    }

    public int getMixerAudioSilenceThreshold() {
        return mixerAudioSilenceThreshold;
    }

    public void setMixerAudioSilenceThreshold(int mixerAudioSilenceThreshold) {
        this.mixerAudioSilenceThreshold = mixerAudioSilenceThreshold;
    }

    public int getMixerAudioThreads() {
        return mixerAudioThreads;
    }

    public void setMixerAudioThreads(int mixerAudioThreads) {
        this.mixerAudioThreads = mixerAudioThreads;
    }

    public boolean isMixerAutoScaleDesktop() {
        return mixerAutoScaleDesktop;
    }

    public void setMixerAutoScaleDesktop(boolean mixerAutoScaleDesktop) {
        this.mixerAutoScaleDesktop = mixerAutoScaleDesktop;
    }

    public boolean isMixerDebugMode() {
        return mixerDebugMode;
    }

    public void setMixerDebugMode(boolean mixerDebugMode) {
        this.mixerDebugMode = mixerDebugMode;
    }

    public String getMixerDesktopAlign() {
        return mixerDesktopAlign;
    }

    public void setMixerDesktopAlign(String mixerDesktopAlign) {
        this.mixerDesktopAlign = mixerDesktopAlign;
    }

    public int getMixerFontSize() {
        return mixerFontSize;
    }

    public void setMixerFontSize(int mixerFontSize) {
        this.mixerFontSize = mixerFontSize;
    }

    public int getMixerFontSizeAudioOnly() {
        return mixerFontSizeAudioOnly;
    }

    public void setMixerFontSizeAudioOnly(int mixerFontSizeAudioOnly) {
        this.mixerFontSizeAudioOnly = mixerFontSizeAudioOnly;
    }

    public int getMixerIdleTimeout() {
        return mixerIdleTimeout;
    }

    public void setMixerIdleTimeout(int mixerIdleTimeout) {
        this.mixerIdleTimeout = mixerIdleTimeout;
    }

    public int getMixerInBufferingMs() {
        return mixerInBufferingMs;
    }

    public void setMixerInBufferingMs(int mixerInBufferingMs) {
        this.mixerInBufferingMs = mixerInBufferingMs;
    }

    public double getMixerIncomingTimeRateLowerThreshold() {
        return mixerIncomingTimeRateLowerThreshold;
    }

    public void setMixerIncomingTimeRateLowerThreshold(double mixerIncomingTimeRateLowerThreshold) {
        this.mixerIncomingTimeRateLowerThreshold = mixerIncomingTimeRateLowerThreshold;
    }

    public double getMixerIncomingTimeRateUpperThreshold() {
        return mixerIncomingTimeRateUpperThreshold;
    }

    public void setMixerIncomingTimeRateUpperThreshold(double mixerIncomingTimeRateUpperThreshold) {
        this.mixerIncomingTimeRateUpperThreshold = mixerIncomingTimeRateUpperThreshold;
    }

    public boolean isMixerMcuAudio() {
        return mixerMcuAudio;
    }

    public void setMixerMcuAudio(boolean mixerMcuAudio) {
        this.mixerMcuAudio = mixerMcuAudio;
    }

    public boolean isMixerMcuVideo() {
        return mixerMcuVideo;
    }

    public void setMixerMcuVideo(boolean mixerMcuVideo) {
        this.mixerMcuVideo = mixerMcuVideo;
    }

    public boolean isMixerMcuMultithreadedMix() {
        return mixerMcuMultithreadedMix;
    }

    public void setMixerMcuMultithreadedMix(boolean mixerMcuMultithreadedMix) {
        this.mixerMcuMultithreadedMix = mixerMcuMultithreadedMix;
    }

    public boolean isMixerMcuMultithreadedDelivery() {
        return mixerMcuMultithreadedDelivery;
    }

    public void setMixerMcuMultithreadedDelivery(boolean mixerMcuMultithreadedDelivery) {
        this.mixerMcuMultithreadedDelivery = mixerMcuMultithreadedDelivery;
    }

    public boolean isMixerOutBufferEnabled() {
        return mixerOutBufferEnabled;
    }

    public void setMixerOutBufferEnabled(boolean mixerOutBufferEnabled) {
        this.mixerOutBufferEnabled = mixerOutBufferEnabled;
    }

    public int getMixerOutBufferInitialSize() {
        return mixerOutBufferInitialSize;
    }

    public void setMixerOutBufferInitialSize(int mixerOutBufferInitialSize) {
        this.mixerOutBufferInitialSize = mixerOutBufferInitialSize;
    }

    public int getMixerOutBufferStartSize() {
        return mixerOutBufferStartSize;
    }

    public void setMixerOutBufferStartSize(int mixerOutBufferStartSize) {
        this.mixerOutBufferStartSize = mixerOutBufferStartSize;
    }

    public int getMixerOutBufferPollingTime() {
        return mixerOutBufferPollingTime;
    }

    public void setMixerOutBufferPollingTime(int mixerOutBufferPollingTime) {
        this.mixerOutBufferPollingTime = mixerOutBufferPollingTime;
    }

    public int getMixerOutBufferMaxBufferingsAllowed() {
        return mixerOutBufferMaxBufferingsAllowed;
    }

    public void setMixerOutBufferMaxBufferingsAllowed(int mixerOutBufferMaxBufferingsAllowed) {
        this.mixerOutBufferMaxBufferingsAllowed = mixerOutBufferMaxBufferingsAllowed;
    }

    public boolean isMixerShowSeparateAudioFrame() {
        return mixerShowSeparateAudioFrame;
    }

    public void setMixerShowSeparateAudioFrame(boolean mixerShowSeparateAudioFrame) {
        this.mixerShowSeparateAudioFrame = mixerShowSeparateAudioFrame;
    }

    public String getMixerTextColour() {
        return mixerTextColour;
    }

    public void setMixerTextColour(String mixerTextColour) {
        this.mixerTextColour = mixerTextColour;
    }

    public boolean isMixerTextBulkWriteWithBuffer() {
        return mixerTextBulkWriteWithBuffer;
    }

    public void setMixerTextBulkWriteWithBuffer(boolean mixerTextBulkWriteWithBuffer) {
        this.mixerTextBulkWriteWithBuffer = mixerTextBulkWriteWithBuffer;
    }

    public boolean isMixerTextBulkWrite() {
        return mixerTextBulkWrite;
    }

    public void setMixerTextBulkWrite(boolean mixerTextBulkWrite) {
        this.mixerTextBulkWrite = mixerTextBulkWrite;
    }

    public int getMixerTextBackgroundOpacity() {
        return mixerTextBackgroundOpacity;
    }

    public void setMixerTextBackgroundOpacity(int mixerTextBackgroundOpacity) {
        this.mixerTextBackgroundOpacity = mixerTextBackgroundOpacity;
    }

    /**
     * Gives the Settings value read at construction until the setter has been called.
     */
    public String getMixerTextBackgroundColour() {
        return mixerTextBackgroundColour;
    }

    public void setMixerTextBackgroundColour(String mixerTextBackgroundColour) {
        this.mixerTextBackgroundColour = mixerTextBackgroundColour;
    }

    public int getMixerTextPaddingLeft() {
        return mixerTextPaddingLeft;
    }

    public void setMixerTextPaddingLeft(int mixerTextPaddingLeft) {
        this.mixerTextPaddingLeft = mixerTextPaddingLeft;
    }

    public int getMixerTextPaddingRight() {
        return mixerTextPaddingRight;
    }

    public void setMixerTextPaddingRight(int mixerTextPaddingRight) {
        this.mixerTextPaddingRight = mixerTextPaddingRight;
    }

    public int getMixerTextPaddingTop() {
        return mixerTextPaddingTop;
    }

    public void setMixerTextPaddingTop(int mixerTextPaddingTop) {
        this.mixerTextPaddingTop = mixerTextPaddingTop;
    }

    public int getMixerTextPaddingBottom() {
        return mixerTextPaddingBottom;
    }

    public void setMixerTextPaddingBottom(int mixerTextPaddingBottom) {
        this.mixerTextPaddingBottom = mixerTextPaddingBottom;
    }

    public int getMixerVoiceActivitySwitchDelay() {
        return mixerVoiceActivitySwitchDelay;
    }

    public void setMixerVoiceActivitySwitchDelay(int mixerVoiceActivitySwitchDelay) {
        this.mixerVoiceActivitySwitchDelay = mixerVoiceActivitySwitchDelay;
    }

    public int getMixerVoiceActivityFrameThickness() {
        return mixerVoiceActivityFrameThickness;
    }

    public void setMixerVoiceActivityFrameThickness(int mixerVoiceActivityFrameThickness) {
        this.mixerVoiceActivityFrameThickness = mixerVoiceActivityFrameThickness;
    }

    public String getMixerVoiceActivityColour() {
        return mixerVoiceActivityColour;
    }

    public void setMixerVoiceActivityColour(String mixerVoiceActivityColour) {
        this.mixerVoiceActivityColour = mixerVoiceActivityColour;
    }

    public int getMixerVideoThreads() {
        return mixerVideoThreads;
    }

    public void setMixerVideoThreads(int mixerVideoThreads) {
        this.mixerVideoThreads = mixerVideoThreads;
    }

    public boolean isMixerVoiceActivity() {
        return mixerVoiceActivity;
    }

    public void setMixerVoiceActivity(boolean mixerVoiceActivity) {
        this.mixerVoiceActivity = mixerVoiceActivity;
    }

    public int getMixerVideoStableFpsThreshold() {
        return mixerVideoStableFpsThreshold;
    }

    public void setMixerVideoStableFpsThreshold(int mixerVideoStableFpsThreshold) {
        this.mixerVideoStableFpsThreshold = mixerVideoStableFpsThreshold;
    }

    public int getMixerVideoQuality() {
        return mixerVideoQuality;
    }

    public void setMixerVideoQuality(int mixerVideoQuality) {
        this.mixerVideoQuality = mixerVideoQuality;
    }

    public String getMixerVideoProfileLevel() {
        return mixerVideoProfileLevel;
    }

    public void setMixerVideoProfileLevel(String mixerVideoProfileLevel) {
        this.mixerVideoProfileLevel = mixerVideoProfileLevel;
    }

    public String getMixerVideoLayoutDesktopKeyWord() {
        return mixerVideoLayoutDesktopKeyWord;
    }

    public void setMixerVideoLayoutDesktopKeyWord(String mixerVideoLayoutDesktopKeyWord) {
        this.mixerVideoLayoutDesktopKeyWord = mixerVideoLayoutDesktopKeyWord;
    }

    public int getMixerVideoHeight() {
        return mixerVideoHeight;
    }

    public void setMixerVideoHeight(int mixerVideoHeight) {
        this.mixerVideoHeight = mixerVideoHeight;
    }

    /**
     * Width comes back as last set, independent of getMixerVideoHeight.
     */
    public int getMixerVideoWidth() {
        return mixerVideoWidth;
    }

    public void setMixerVideoWidth(int mixerVideoWidth) {
        this.mixerVideoWidth = mixerVideoWidth;
    }

    public int getMixerVideoGridLayoutPadding() {
        return mixerVideoGridLayoutPadding;
    }

    public void setMixerVideoGridLayoutPadding(int mixerVideoGridLayoutPadding) {
        this.mixerVideoGridLayoutPadding = mixerVideoGridLayoutPadding;
    }

    public int getMixerVideoFps() {
        return mixerVideoFps;
    }

    public void setMixerVideoFps(int mixerVideoFps) {
        this.mixerVideoFps = mixerVideoFps;
    }

    public int getMixerVideoGridLayoutMiddlePadding() {
        return mixerVideoGridLayoutMiddlePadding;
    }

    public void setMixerVideoGridLayoutMiddlePadding(int mixerVideoGridLayoutMiddlePadding) {
        this.mixerVideoGridLayoutMiddlePadding = mixerVideoGridLayoutMiddlePadding;
    }

    public int getMixerVideoDesktopLayoutPadding() {
        return mixerVideoDesktopLayoutPadding;
    }

    public void setMixerVideoDesktopLayoutPadding(int mixerVideoDesktopLayoutPadding) {
        this.mixerVideoDesktopLayoutPadding = mixerVideoDesktopLayoutPadding;
    }

    public int getMixerVideoDesktopLayoutInlinePadding() {
        return mixerVideoDesktopLayoutInlinePadding;
    }

    public void setMixerVideoDesktopLayoutInlinePadding(int mixerVideoDesktopLayoutInlinePadding) {
        this.mixerVideoDesktopLayoutInlinePadding = mixerVideoDesktopLayoutInlinePadding;
    }

    public int getMixerVideoBufferLength() {
        return mixerVideoBufferLength;
    }

    public void setMixerVideoBufferLength(int mixerVideoBufferLength) {
        this.mixerVideoBufferLength = mixerVideoBufferLength;
    }

    public int getMixerVideoBitrateKbps() {
        return mixerVideoBitrateKbps;
    }

    public void setMixerVideoBitrateKbps(int mixerVideoBitrateKbps) {
        this.mixerVideoBitrateKbps = mixerVideoBitrateKbps;
    }

    public boolean isMixerUseSdpState() {
        return mixerUseSdpState;
    }

    public void setMixerUseSdpState(boolean mixerUseSdpState) {
        this.mixerUseSdpState = mixerUseSdpState;
    }

    public int getMixerThreadTimeoutMs() {
        return mixerThreadTimeoutMs;
    }

    public void setMixerThreadTimeoutMs(int mixerThreadTimeoutMs) {
        this.mixerThreadTimeoutMs = mixerThreadTimeoutMs;
    }

    public boolean isMixerTextDisplayRoom() {
        return mixerTextDisplayRoom;
    }

    public void setMixerTextDisplayRoom(boolean mixerTextDisplayRoom) {
        this.mixerTextDisplayRoom = mixerTextDisplayRoom;
    }

    public int getMixerTextCutTop() {
        return mixerTextCutTop;
    }

    public void setMixerTextCutTop(int mixerTextCutTop) {
        this.mixerTextCutTop = mixerTextCutTop;
    }

    public boolean isMixerPruneStreams() {
        return mixerPruneStreams;
    }

    public void setMixerPruneStreams(boolean mixerPruneStreams) {
        this.mixerPruneStreams = mixerPruneStreams;
    }

    public boolean isMixerDisplayStreamName() {
        return mixerDisplayStreamName;
    }

    public void setMixerDisplayStreamName(boolean mixerDisplayStreamName) {
        this.mixerDisplayStreamName = mixerDisplayStreamName;
    }

    public boolean isMixerTextAutoscale() {
        return mixerTextAutoscale;
    }

    public void setMixerTextAutoscale(boolean mixerTextAutoscale) {
        this.mixerTextAutoscale = mixerTextAutoscale;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    /**
     * Starts true; only setHasAudio changes it.
     */
    public boolean isHasAudio() {
        return hasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public boolean isHasVideo() {
        return hasVideo;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public boolean isRecord() {
        return record;
    }

    public void setRecord(boolean record) {
        this.record = record;
    }

    /**
     * Returns null unless setWatermark has stored a value.
     */
    public String getWatermark() {
        return watermark;
    }

    /**
     * Passing null puts the field back to its starting state.
     */
    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    public boolean isMixerRealtime() {
        return mixerRealtime;
    }

    public void setMixerRealtime(boolean mixerRealtime) {
        this.mixerRealtime = mixerRealtime;
    }

    public String getMixerTextFont() {
        return mixerTextFont;
    }

    public void setMixerTextFont(String mixerTextFont) {
        this.mixerTextFont = mixerTextFont;
    }

    public int getMixerMinimalFontSize() {
        return mixerMinimalFontSize;
    }

    /**
     * The stored minimum is not compared with mixerFontSize or mixerFontSizeAudioOnly here, so it
     * can end up above either of them.
     */
    public void setMixerMinimalFontSize(int mixerMinimalFontSize) {
        this.mixerMinimalFontSize = mixerMinimalFontSize;
    }

    public boolean isMixerVoiceActivityFramePositionInner() {
        return mixerVoiceActivityFramePositionInner;
    }

    public void setMixerVoiceActivityFramePositionInner(boolean mixerVoiceActivityFramePositionInner) {
        this.mixerVoiceActivityFramePositionInner = mixerVoiceActivityFramePositionInner;
    }

    public String getMixerType() {
        return mixerType;
    }

    public void setMixerType(String mixerType) {
        this.mixerType = mixerType;
    }

    public int getMixerTextOutsideFramePadding() {
        return mixerTextOutsideFramePadding;
    }

    public void setMixerTextOutsideFramePadding(int mixerTextOutsideFramePadding) {
        this.mixerTextOutsideFramePadding = mixerTextOutsideFramePadding;
    }

    public String getMixerTextAlign() {
        return mixerTextAlign;
    }

    /**
     * Any string is accepted, including one that no text position uses.
     */
    public void setMixerTextAlign(String mixerTextAlign) {
        this.mixerTextAlign = mixerTextAlign;
    }

    public boolean isMixerVideoDesktopFullscreen() {
        return mixerVideoDesktopFullscreen;
    }

    public void setMixerVideoDesktopFullscreen(boolean mixerVideoDesktopFullscreen) {
        this.mixerVideoDesktopFullscreen = mixerVideoDesktopFullscreen;
    }

    public String getVideoOutputCodec() {
        return videoOutputCodec;
    }

    /**
     * Replaces the "H264" default with the given string as it is.
     */
    public void setVideoOutputCodec(String videoOutputCodec) {
        this.videoOutputCodec = videoOutputCodec;
    }
}
