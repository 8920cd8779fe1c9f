/*
 * OK-button listener for the permission notice; it only dismisses the dialog, which then fires
 * RuntimePermissionDismissListener.
 */
package com.teltario.playto.preferencedialog;

import android.content.DialogInterface;

final class RuntimePermissionClickListener implements DialogInterface.OnClickListener {
    RuntimePermissionClickListener(PlayToPreferenceFragment fragment) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
