/*
 * Holds the values a client sends when it connects, each stored by its own setter.
 */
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

    public void setMediaProviders(List<String> mediaProviders) {
        this.mediaProviders = mediaProviders;
    }

    public void setAppCallbackClass(String appCallbackClass) {
        this.appCallbackClass = appCallbackClass;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Custom values are kept by name in a HashMap, so setting the same name again replaces its
     * earlier value, and a null name is accepted.
     */
    public void setCustom(String name, Object value) {
        custom.put(name, value);
    }
}
