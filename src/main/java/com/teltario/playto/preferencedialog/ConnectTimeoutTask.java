/*
 * Runnable that applyState posts with a 20-second delay; when it runs, it logs the timeout and
 * finishes the dialog activity.
 */
package com.teltario.playto.preferencedialog;

import android.util.Log;


final class ConnectTimeoutTask implements Runnable {
    private PlayToPreferenceFragment fragment;

    ConnectTimeoutTask(PlayToPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Log.d(PlayToPreferenceFragment.TAG, "Connecting timeout");
        fragment.closeActivity();
    }
}
