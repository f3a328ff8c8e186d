/*
 * Collects an event's values by name in a HashMap and reads them back as text or an int; put
 * returns this so calls can be chained.
 */
package com.norvanix.server.client;

import java.util.HashMap;
import java.util.Map;

/**
 * The named values of an event the server sends a client.
 */
public class TransferObject {
    private final Map<String, Object> values = new HashMap<>();

    public TransferObject put(String name, Object value) {
        values.put(name, value);
        return this;
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    /**
     * A missing or null value gives 0, and a Number is truncated, so 2.9 gives 2; a value of any
     * other type throws ClassCastException.
     */
    public int getInteger(String name) {
        Object value = values.get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }
}
