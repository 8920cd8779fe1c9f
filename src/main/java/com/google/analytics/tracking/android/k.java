package com.google.analytics.tracking.android;

/**
 * Callback that receives a single string value.
 */
public interface k {
    void z(String value);
}
