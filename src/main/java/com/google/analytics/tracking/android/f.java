/*
 * Callback told when a connection is established or dropped.
 */
package com.google.analytics.tracking.android;

public interface f {
    void onConnected();

    void onDisconnected();
}
