// Stand-in for com.tonyodev.fetch2:fetch2core (Extras), which no registry here serves: the
// key/value data a request carries through to its download.
package com.tonyodev.fetch2core;

import java.util.HashMap;
import java.util.Map;

public class Extras {
    protected final Map<String, String> data;

    public Extras() {
        this(new HashMap<>());
    }

    protected Extras(Map<String, String> data) {
        this.data = data;
    }

    public int getInt(String key, int defaultValue) {
        String value = data.get(key);
        if (value == null) return defaultValue;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getString(String key, String defaultValue) {
        String value = data.get(key);
        return value == null ? defaultValue : value;
    }

    /** An unchangeable copy, as a download keeps the extras its request had when enqueued. */
    public Extras copy() {
        return new Extras(new HashMap<>(data));
    }
}
