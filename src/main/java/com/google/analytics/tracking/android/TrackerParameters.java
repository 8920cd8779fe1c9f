/*
 * Keeps tracker parameters under one lock, so set, merge and clear calls from different threads do
 * not interleave.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Two layers of parameters: jI persists, jH is cleared by clearTemporary; on a key clash jH wins.
 */
final class TrackerParameters {
    private Map jI;
    private Map jH;

    private TrackerParameters() {
        this.jH = new HashMap();
        this.jI = new HashMap();
    }

    /**
     * The byte parameter is unused; it only gives the package access to the private constructor.
     */
    TrackerParameters(byte b) {
        this();
    }

    public final synchronized java.util.Map getMerged() {
        Map hashMap;
        // Builds a new map on each call: persistent entries first, then temporary ones overwrite,
        // so jI {a=1} and jH {a=2} give {a=2}.
        hashMap = new HashMap(this.jI);
        hashMap.putAll(this.jH);
        return hashMap;
    }

    public final synchronized void set(String key, String value) {
        this.jI.put(key, value);
    }

    public final synchronized void setTemporary(String key, String value) {
        this.jH.put(key, value);
    }

    public final synchronized void clearTemporary() {
        this.jH.clear();
    }

    public final synchronized void putAll(java.util.Map map, Boolean temporary) {
        // Unboxing means a null flag throws NullPointerException before either map is touched.
        if (temporary.booleanValue()) {
            this.jH.putAll(map);
        } else {
            this.jI.putAll(map);
        }
    }
}
