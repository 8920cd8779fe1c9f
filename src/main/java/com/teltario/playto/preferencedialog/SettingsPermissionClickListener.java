/*
 * OK-button listener for the go-to-settings notice; it only dismisses the dialog, and the dismiss
 * listener then clears the fragment's reference.
 */
package com.teltario.playto.preferencedialog;

import android.content.DialogInterface;

final class SettingsPermissionClickListener implements DialogInterface.OnClickListener {
    SettingsPermissionClickListener(PlayToPreferenceFragment fragment) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
