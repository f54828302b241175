// Stand-in for Google Play services' Wear data layer (no registry here serves it).
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

/**
 * Only ints are kept, unlike Play services' DataMap.
 */
public class DataMap {
    private final Map<String, Integer> ints = new HashMap<String, Integer>();

    public void putInt(String key, int value) {
        ints.put(key, value);
    }

    /**
     * Returns 0 when no int is stored under key.
     */
    public int getInt(String key) {
        Integer value = ints.get(key);
        return value == null ? 0 : value;
    }
}
