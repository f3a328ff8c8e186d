package com.norvanix.server.commons.rmi.data.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a client tells the server when it connects.
 */
public class Connection {
    private List<String> mediaProviders;
    private String appCallbackClass;
    private int width;
    private int height;
    private final Map<String, Object> custom = new HashMap<>();

    public List<String> getMediaProviders() {
        return mediaProviders;
    }

    public void setMediaProviders(List<String> mediaProviders) {
        this.mediaProviders = mediaProviders;
    }

    public String getAppCallbackClass() {
        return appCallbackClass;
    }

    public void setAppCallbackClass(String appCallbackClass) {
        this.appCallbackClass = appCallbackClass;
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

    public Map<String, Object> getCustom() {
        return custom;
    }

    public void setCustom(String name, Object value) {
        custom.put(name, value);
    }
}
