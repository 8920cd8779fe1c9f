/*
 * Main-thread task posted by AlertSubtitleDialog.show(). It creates a new AlertDialog from the
 * shared builder, stores it in mDialog for DismissRunnable and shows it; once release() has
 * cleared the builder, it only logs.
 */
package com.teltario.playto.notification;

import android.app.Dialog;
import android.util.Log;
import android.view.WindowManager;

final class ShowRunnable implements Runnable {
    private AlertSubtitleDialog dialog = null;

    ShowRunnable(AlertSubtitleDialog dialog) {
        this.dialog = dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void run() {
        Log.v("AlertSubtitleDialog", "mShowRunnable.run");
        if (null == this.dialog.mBuilder) {
            Log.e("AlertSubtitleDialog", "null mBuilder, can not show");
        } else {
            this.dialog.mDialog = this.dialog.mBuilder.create();
            Dialog dialog = this.dialog.mDialog;
            // System alert window type, so the dialog shows above other windows.
            dialog.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
        }
    }
}
