/*
 * Holds what is known of one stream as a mutable bean whose getters and setters read and write
 * each field directly. A new stream starts as NEW with an empty custom map. clone gives a copy
 * with its own custom map, so entries put in one copy don't show in the other, though the values
 * in both maps are the same objects.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IContext;

import java.util.HashMap;
import java.util.Map;

/**
 * What the server knows of a stream: its name and session, provider, size, SDP and status.
 */
public class Stream implements Cloneable, IContext {
    private String name;
    private String mediaSessionId;
    private String mediaProvider;
    private String mediaType;
    private String sdp;
    private int width;
    private int height;
    private StreamStatus status = StreamStatus.NEW;
    private String appKey;
    private String sessionId;
    /**
     * Extra values by name, added one at a time through setCustom; getCustom returns this map
     * itself, so callers can also change it in place.
     */
    private Map<String, Object> custom = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMediaSessionId() {
        return mediaSessionId;
    }

    public void setMediaSessionId(String mediaSessionId) {
        this.mediaSessionId = mediaSessionId;
    }

    public String getMediaProvider() {
        return mediaProvider;
    }

    public void setMediaProvider(String mediaProvider) {
        this.mediaProvider = mediaProvider;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getSdp() {
        return sdp;
    }

    public void setSdp(String sdp) {
        this.sdp = sdp;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public StreamStatus getStatus() {
        return status;
    }

    public void setStatus(StreamStatus status) {
        this.status = status;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * Declared by IContext, so code that fills in any context can set the app key on a stream too.
     */
    @Override
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Map<String, Object> getCustom() {
        return custom;
    }

    /**
     * Puts one entry; a second call with the same name replaces the earlier value.
     */
    public void setCustom(String name, Object value) {
        custom.put(name, value);
    }

    @Override
    public Stream clone() {
        try {
            Stream copy = (Stream) super.clone();
            // super.clone copies every field as it is, so without this line the copy and the
            // original would share one custom map.
            copy.custom = new HashMap<>(custom);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // For example, a 640x480 stream s1 in PLAYING with media session m1 prints "Stream s1
        // PLAYING 640x480 session m1"; unset fields print as null.
        return "Stream " + name + " " + status + " " + width + "x" + height + " session " + mediaSessionId;
    }
}
