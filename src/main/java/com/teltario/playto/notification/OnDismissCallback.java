/*
 * Receives the display and media of a dismissed subtitle warning dialog.
 */
package com.teltario.playto.notification;

import com.teltario.playto.multitask.DisplayMetaData;

interface OnDismissCallback {
    void onDismissed(DisplayMetaData disp, MediaMetaData media);
}
