package com.google.analytics.tracking.android;

/**
 * Stands in for the analytics SDK's network listener (its missing internal): told when connectivity changes.
 */
interface NetworkListener {
    void updateConnectivityStatus(boolean isConnected);
}
