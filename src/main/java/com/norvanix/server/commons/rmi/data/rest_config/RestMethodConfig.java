package com.norvanix.server.commons.rmi.data.rest_config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * How one REST call is made: its policy and the fields left out of what is sent.
 */
public class RestMethodConfig {
    /**
     * NOTIFY unless set.
     */
    private RestPolicy restPolicy = RestPolicy.NOTIFY;
    private Set<String> restExclude = new HashSet<>();

    public void setRestPolicy(RestPolicy restPolicy) {
        this.restPolicy = restPolicy;
    }

    public Set<String> getRestExclude() {
        return restExclude;
    }

    /** @param restExclude field names, comma separated */
    public void setRestExclude(String restExclude) {
        // Replaces the whole set. "a,b,a" gives {"a", "b"}. Spaces are kept, so "a, b" holds " b".
        // Null throws NullPointerException.
        this.restExclude = new HashSet<>(Arrays.asList(restExclude.split(",")));
    }
}
