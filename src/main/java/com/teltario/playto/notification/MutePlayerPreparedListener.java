package com.teltario.playto.notification;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Starts the silent player and reports prepared, unless release already dropped it.
 */
final class MutePlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    private DlnaPlayer player = null;

    MutePlayerPreparedListener(DlnaPlayer player) {
        this.player = player;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        Log.v("DlnaPlayer", "onPrepared");
        // The null check and the start are under the lock so a release racing this callback stops
        // the start.
        synchronized (this.player.mLock) {
            if (null == this.player.mutePlayer) {
                Log.e("DlnaPlayer",
                        "mMutePlayer already released, shall not media.start() & notifyConnected");
                return;
            }
            mp.start();
        }
        Log.v("DlnaPlayer", "dlnaOnPrepared");
        this.player.notifyPrepared();
    }
}
