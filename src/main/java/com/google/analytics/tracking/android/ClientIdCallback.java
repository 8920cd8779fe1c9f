/*
 * Callback through which a requested client id comes back as a string.
 */
package com.google.analytics.tracking.android;

public interface ClientIdCallback {
    void reportClientId(String clientId);
}
