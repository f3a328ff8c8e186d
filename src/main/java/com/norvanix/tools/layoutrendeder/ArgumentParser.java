/*
 * Turns command-line arguments into a map. A bare word goes under the empty key, and a later bare
 * word replaces an earlier one. An option containing the separator is accepted only for a value
 * key, and one without it only for a flag key; anything else throws IllegalArgumentException.
 */
package com.norvanix.tools.layoutrendeder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses {@code -key<separator>value} options, bare {@code -flag}s and one positional argument, which
 * is stored under the empty key.
 */
public class ArgumentParser {
    private final String separator;
    private final List<String> valueKeys;
    private final List<String> flagKeys;

    public ArgumentParser(String separator, String[] valueKeys, String[] flagKeys) {
        this.separator = separator;
        this.valueKeys = Arrays.asList(valueKeys);
        this.flagKeys = Arrays.asList(flagKeys);
    }

    public Map<String, String> parse(String[] args) {
        Map<String, String> parsed = new HashMap<>();
        for (String arg : args) {
            if (!arg.startsWith("-")) {
                parsed.put("", arg);
                continue;
            }
            // With separator "=", "-out=a.png" gives key "out" and value "a.png", and "-v" gives
            // key "v". The first separator splits, so "-out=a=b" gives the value "a=b".
            int at = arg.indexOf(separator);
            String key = at < 0 ? arg.substring(1) : arg.substring(1, at);
            if (at >= 0 && valueKeys.contains(key)) {
                parsed.put(key, arg.substring(at + separator.length()));
            } else if (at < 0 && flagKeys.contains(key)) {
                parsed.put(key, "");
            } else {
                throw new IllegalArgumentException("Unknown argument " + arg);
            }
        }
        return parsed;
    }
}
