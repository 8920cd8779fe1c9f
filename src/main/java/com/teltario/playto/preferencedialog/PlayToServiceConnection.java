/*
 * Binding callback that starts a messenger handshake. On connect it wraps the binder in a
 * Messenger and sends message 3 with the fragment's clientMessenger as replyTo, so the service can
 * answer through PlayToHandler. On disconnect it clears serviceBound, remoteController and
 * serviceMessenger.
 */
package com.teltario.playto.preferencedialog;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

final class PlayToServiceConnection implements ServiceConnection {
    private PlayToPreferenceFragment fragment;

    PlayToServiceConnection(PlayToPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(PlayToPreferenceFragment.TAG, "serviceConnection - onServiceConnected");
        fragment.serviceMessenger = new Messenger(service);
        try {
            Message message = Message.obtain();
            message.what = 3;
            message.replyTo = fragment.clientMessenger;
            if (fragment.serviceMessenger != null) {
                fragment.serviceMessenger.send(message);
            }
        } catch (Exception e) {
            // Only the command number is logged; the stack trace follows.
            Log.e(PlayToPreferenceFragment.TAG, (new StringBuilder("cmd failed!, cmd =")).append(3).toString());
            e.printStackTrace();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Log.i(PlayToPreferenceFragment.TAG, "serviceConnection - onServiceDisconnected");
        fragment.serviceBound = false ;
        // With the controller null, getState and the other wrappers fall back to their default
        // results, because each call throws inside its catch block.
        fragment.remoteController = null ;
        fragment.serviceMessenger = null;
    }
}
