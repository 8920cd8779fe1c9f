package com.teltario.playto.notification;

/**
 * Receives the display and media the dismissed dialog was shown for.
 */
interface OnDismissCallback {
    void onDismissed(com.teltario.playto.multitask.DisplayMetaData disp, MediaMetaData media);
}
