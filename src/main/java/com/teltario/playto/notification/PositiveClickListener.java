/*
 * OK-button handler that just dismisses the dialog; the constructor ignores the
 * AlertSubtitleDialog passed to it.
 */
package com.teltario.playto.notification;

import android.content.DialogInterface;

final class PositiveClickListener implements DialogInterface.OnClickListener {
    PositiveClickListener(AlertSubtitleDialog dialog) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
