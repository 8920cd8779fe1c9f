package com.teltario.playto.notification;

import android.util.Log;

final class StubDismissListener implements OnDismissCallback {
    private static final String TAG = "MultitaskService";
    private RemoteMediaPlayerStub stub;

    StubDismissListener(RemoteMediaPlayerStub stub) {
        this.stub = stub;
    }

    @Override
    public final void onDismissed(com.teltario.playto.multitask.DisplayMetaData dmd, MediaMetaData mediaMetaData) {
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
