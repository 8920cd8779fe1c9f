/*
 * Forwards player events to the service's current PlaybackCallback, reading it through getCallback
 * each time so that a callback cleared by release is skipped. Played, stopped and error events are
 * forwarded only for image MIME types. Completion refreshes the notification bar instead of
 * calling the client.
 */
package com.teltario.playto.notification;

import android.util.Log;


final class PlayerListenerAdapter implements PlayerListener {
    private static final String TAG = "MultitaskService";
    private MultitaskService service;

    PlayerListenerAdapter(MultitaskService service) {
        this.service = service;
    }

    @Override
    public final void onVolumeChanged() {
        Log.v(TAG, "onMusicVolumeAdjusted");
        PlaybackCallback callback = service.getCallback();
        if (callback != null)
            callback.onMusicVolumeAdjusted();
    }

    @Override
    public final void onPlaybackCompleted() {
        service.updateNotificationBar();
    }

    @Override
    public final void onError(String mimeType, int errCode) {
        // The player's errCode is not passed on; the client always receives -1.
        int playtoErrCode = -1;
        Log.v(TAG, "onDMRPlaybackError: " + playtoErrCode);
        PlaybackCallback callback = service.getCallback();
        // A null or non-image type, such as "video/mp4", is not forwarded to the client.
        if (callback != null && mimeType != null
                && mimeType.startsWith("image"))
            callback.onPlaybackError(playtoErrCode);
    }

    @Override
    public final void onPlayed(String mimeType) {
        Log.v(TAG, "onPlayed: " + mimeType);
        PlaybackCallback callback = service.getCallback();
        if (callback != null && mimeType != null
                && mimeType.startsWith("image"))
            callback.onPlayed();
    }

    @Override
    public final void onStopped(String mimeType) {
        Log.v(TAG, "onStopped: " + mimeType);
        PlaybackCallback callback = service.getCallback();
        if (callback != null && mimeType != null
                && mimeType.startsWith("image"))
            callback.onStopped();
    }
}
