/*
 * Handler that routes service events into the fragment. Message 1 redraws the dialog from the
 * current state. CMD_FEEDBACK_AIDL_BINDER carries the service binder, which becomes the fragment's
 * remote controller. The handler then registers the listener, calls pause and startDiscovery, and
 * either starts a search or shows the ongoing connection.
 */
package com.teltario.playto.preferencedialog;

import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.teltario.playto.PlayToConstantData;
import com.teltario.playto.export.PlayToServiceStub;

final class PlayToHandler extends Handler {
    private PlayToPreferenceFragment fragment;

    PlayToHandler(PlayToPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                Log.i(PlayToPreferenceFragment.TAG, "handleMessage(MSG_REMOTE_TARGET_STATUS_CHANGED)");
                fragment.applyState();
                break;
            case PlayToConstantData.CMD_FEEDBACK_AIDL_BINDER:
                Log.i(PlayToPreferenceFragment.TAG, "handleMessage(CMD_FEEDBACK_AIDL_BINDER)");
                // The binder is read from the bundle key key.aidl.binder, so the sending side must
                // use the same key.
                IBinder service = message.getData().getBinder("key.aidl.binder");
                fragment.remoteController = PlayToServiceStub.asInterface(service);
                fragment.serviceBound = true;
                // state is read before the branch below, so a service that is already connecting
                // or connected is shown by applyState instead of being replaced by a fresh search.
                fragment.state = fragment.getState();
                fragment.getFeatureState();
                // Each service call has its own try block, so one failure does not stop the calls
                // after it.
                try {
                    fragment.remoteController.addListener(fragment.remoteListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    fragment.remoteController.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    fragment.remoteController.startDiscovery();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (fragment.state != PlayToConstantData.REMOTE_TARGET_STATE_CONNECTING && fragment.state != PlayToConstantData.REMOTE_TARGET_STATE_CONNECTED) {
                    fragment.startSearch();
                } else {
                    fragment.applyState();
                }
                break;
        }
    }
}
