/*
 * Callback object that PlayToHandler registers with the service. onConnected closes the dialog
 * once the service reports the connected state. onMessage refreshes the fragment's state and then
 * posts message 1, so applyState runs on the handler's thread rather than the calling thread.
 */
package com.teltario.playto.preferencedialog;

import android.os.Message;
import android.util.Log;

import com.teltario.playto.PlayToConstantData;
import com.teltario.playto.export.RemoteTargetListenerStub;

final class RemoteTargetListener extends RemoteTargetListenerStub {
    private PlayToPreferenceFragment fragment;

    RemoteTargetListener(PlayToPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onConnected() {
        Log.i(PlayToPreferenceFragment.TAG, "mRemoteTargetListener - onSelectedTargetChanged()");
        if (fragment.getState() == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTED) {
            fragment.closeActivity();
        }
    }

    @Override
    public final void onMessage(String msg) {
        Log.i(PlayToPreferenceFragment.TAG, "mRemoteTargetListener - onStatusChanged(" + msg + ")");
        fragment.state = fragment.getState();
        fragment.getFeatureState();
        Message.obtain(fragment.handler, 1).sendToTarget();
    }
}
