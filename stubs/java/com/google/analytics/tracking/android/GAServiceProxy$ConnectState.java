package com.google.analytics.tracking.android;

/**
 * Stands in for the analytics SDK's connection states of the service proxy (its missing internal).
 */
enum GAServiceProxy$ConnectState {
    DISCONNECTED, CONNECTING, CONNECTED_SERVICE
}
