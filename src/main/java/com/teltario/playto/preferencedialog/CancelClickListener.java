/*
 * Handles the dialog's cancel button. While the fragment's state is connecting or connected, it
 * asks the service to disconnect and restarts the search; otherwise it finishes the hosting
 * activity.
 */
package com.teltario.playto.preferencedialog;

import android.view.View;

import com.teltario.playto.PlayToConstantData;

final class CancelClickListener implements View.OnClickListener {
    private PlayToPreferenceFragment fragment;

    CancelClickListener(PlayToPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // A failed disconnect is only printed, so the search restarts even when the service call
        // throws.
        if (fragment.state == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTING || fragment.state == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTED) {
            try {
                fragment.remoteController.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

            fragment.startSearch();
        } else {
            fragment.closeActivity();
        }
    }
}
