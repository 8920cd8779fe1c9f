/*
 * Main-thread task posted by AlertSubtitleDialog.dismiss(): it dismisses the shown dialog, if
 * there is one, and clears the reference so a repeated run does nothing.
 */
package com.teltario.playto.notification;

import android.util.Log;

final class DismissRunnable implements Runnable {
    private AlertSubtitleDialog dialog = null;

    DismissRunnable(AlertSubtitleDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        Log.v("AlertSubtitleDialog", "mDismissRunnable.run");
        if (null != this.dialog.mDialog) {
            this.dialog.mDialog.dismiss();
            this.dialog.mDialog = null;
        }
    }
}
