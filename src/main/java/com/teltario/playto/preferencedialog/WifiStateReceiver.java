/*
 * Registered in onStart for WIFI_STATE_CHANGED broadcasts and unregistered in onStop. Every change
 * redraws through applyState, which shows the Wi-Fi-disabled message when Wi-Fi is off and no
 * search runs.
 */
package com.teltario.playto.preferencedialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class WifiStateReceiver extends BroadcastReceiver {
    private PlayToPreferenceFragment fragment;

    WifiStateReceiver(PlayToPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.i(PlayToPreferenceFragment.TAG, "onReceive(): " + intent);
        fragment.applyState();
    }
}
