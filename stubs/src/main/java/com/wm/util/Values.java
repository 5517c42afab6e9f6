/*
 * Stand-in for the integration server's Values record (outside code no registry serves): named
 * values in insertion order; a value may be null, a string, a string array, a nested Values or an
 * array of Values.
 */
package com.wm.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Values {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    /** @return the value as a string, null when it is missing or no string */
    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    /** Sets the value; a new key goes after the existing ones. */
    public void put(String key, Object value) {
        values.put(key, value);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Object remove(String key) {
        return values.remove(key);
    }

    /** @return the keys in their order */
    public String[] getValueKeys() {
        return values.keySet().toArray(new String[0]);
    }
}
