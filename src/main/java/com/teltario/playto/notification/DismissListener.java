/*
 * Forwards a dismissal of the subtitle dialog to its OnDismissCallback, passing the dialog's
 * display and media, but only while all three are set. release() clears display and media before
 * posting the dismiss, so a close caused by release() never reaches the callback.
 */
package com.teltario.playto.notification;

import android.content.DialogInterface;
import android.util.Log;

final class DismissListener implements DialogInterface.OnDismissListener {
    private AlertSubtitleDialog dialog = null;

    DismissListener(AlertSubtitleDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        Log.v("AlertSubtitleDialog", "onDismiss");
        if (null == this.dialog.display) {
            Log.v("AlertSubtitleDialog", "null media, no need to onDismiss");
        } else if (null == this.dialog.media) {
            Log.v("AlertSubtitleDialog", "null media, no need to onDismiss");
        } else if (null == this.dialog.dismissCallback) {
            Log.v("AlertSubtitleDialog", "null mOnDismissListener, no need to onDismiss");
        } else {
            this.dialog.dismissCallback.onDismissed(this.dialog.display, this.dialog.media);
        }
    }
}
