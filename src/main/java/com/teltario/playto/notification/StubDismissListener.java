/*
 * Runs when the subtitle dialog is dismissed: it connects the service's current player to the
 * display with the stored media metadata, then removes the dialog. If the player was removed in
 * the meantime, it only logs and leaves the dialog in place.
 */
package com.teltario.playto.notification;

import android.util.Log;

import com.teltario.playto.multitask.DisplayMetaData;

final class StubDismissListener implements OnDismissCallback {
    private static final String TAG = "MultitaskService";
    private RemoteMediaPlayerStub stub;

    StubDismissListener(RemoteMediaPlayerStub stub) {
        this.stub = stub;
    }

    @Override
    public final void onDismissed(DisplayMetaData dmd, MediaMetaData mediaMetaData) {
        Log.v(TAG, "onDismiss");
        final MultitaskRemotePlayer remotePlayer = stub.service.getRemotePlayer();
        if (remotePlayer == null) {
            Log.e(TAG, "RemotePlayer is null");
            return;
        }
        remotePlayer.connect(dmd, mediaMetaData);
        stub.service.removeAlertDialog();
    }
}
