package com.teltario.playto.preferencedialog;

import android.view.View;

/**
 * While connecting or connected, cancel drops the connection and searches again; otherwise it
 * closes the dialog.
 */
final class CancelClickListener implements View.OnClickListener {
    private PlayToPreferenceFragment fragment;

    CancelClickListener(PlayToPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        if (fragment.state == 1 || fragment.state == 2) {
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
