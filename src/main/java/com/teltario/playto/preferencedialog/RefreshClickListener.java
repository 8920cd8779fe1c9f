/*
 * Refresh icon handler: it calls play on the remote controller, printing any failure, then
 * restarts the search, which clears the list and posts a new 10-second timeout.
 */
package com.teltario.playto.preferencedialog;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
    private PlayToPreferenceFragment fragment;

    RefreshClickListener(PlayToPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        try {
            fragment.remoteController.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        fragment.startSearch();
    }
}
