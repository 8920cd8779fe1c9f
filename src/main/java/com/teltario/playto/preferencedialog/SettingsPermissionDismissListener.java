/*
 * Clears permissionNoticeDialog when the settings notice is dismissed, so handlePermissionResult
 * and onStop do not try to dismiss a dialog that is already closed.
 */
package com.teltario.playto.preferencedialog;

import android.content.DialogInterface;

final class SettingsPermissionDismissListener implements DialogInterface.OnDismissListener {
    private PlayToPreferenceFragment fragment;

    SettingsPermissionDismissListener(PlayToPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        fragment.permissionNoticeDialog = null;
    }
}
