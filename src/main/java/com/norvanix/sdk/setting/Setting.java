/*
 * Each typed setting registers itself by name when constructed, so a loader can find it from a key
 * in a file. Until setValue runs, getValue returns the default; after that it returns the stored
 * value, even if that value is null.
 */
package com.norvanix.sdk.setting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * One typed setting: its name in the settings file, its default and its current value.
 */
public class Setting<T> {
    private static final Map<String, Setting<?>> BY_NAME = new ConcurrentHashMap<>();

    private final String name;
    private final Function<String, T> parser;
    private volatile T defaultValue;
    private volatile T value;
    private volatile boolean set;

    Setting(String name, T defaultValue, Function<String, T> parser) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.parser = parser;
        // A later setting with the same name replaces the earlier one in the registry.
        BY_NAME.put(name, this);
    }

    static Setting<?> byName(String name) {
        return BY_NAME.get(name);
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return set ? value : defaultValue;
    }

    public void setValue(T value) {
        this.value = value;
        this.set = true;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    void parseValue(String text) {
        // The text is trimmed before parsing; an exception from the parser reaches the caller, and
        // the value is left unchanged.
        setValue(parser.apply(text.trim()));
    }
}
