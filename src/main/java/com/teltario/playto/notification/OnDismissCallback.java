package com.teltario.playto.notification;

/**
 * Receives the display and media the dismissed dialog was shown for.
 */
interface OnDismissCallback {
    void onDismissed(android.support.v4.os.d disp, MediaMetaData media);
}
