/*
 * Receives volume, permission and playback events from the multitask service.
 */
package com.teltario.playto.notification;

public interface PlaybackCallback {
    void onMusicVolumeAdjusted();

    void onPermissionDenied();

    void onPlaybackError(int playtoErrCode);

    void onPlayed();

    void onStopped();
}
