package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Stands in for the analytics SDK's network receiver (its missing internal): passes each connectivity
 * broadcast on to its listener.
 */
final class NetworkReceiver extends BroadcastReceiver {
    private final NetworkListener listener;

    NetworkReceiver(NetworkListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        listener.updateConnectivityStatus(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
    }
}
