/*
 * Clears the fragment's permissionNoticeDialog reference on dismissal, so later isShowing checks
 * in handlePermissionResult and onStop skip the closed dialog.
 */
package com.teltario.playto.preferencedialog;

import android.content.DialogInterface;

final class RuntimePermissionDismissListener implements DialogInterface.OnDismissListener {
    private PlayToPreferenceFragment fragment;

    RuntimePermissionDismissListener(PlayToPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        fragment.permissionNoticeDialog = null;
    }
}
