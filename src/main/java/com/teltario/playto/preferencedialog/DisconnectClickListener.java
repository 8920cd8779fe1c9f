/*
 * Dialog button listener that asks the fragment's remote controller to deselect the target
 * captured at construction. Any exception from the call is printed and swallowed, including the
 * one raised while remoteController is null.
 */
package com.teltario.playto.preferencedialog;

import android.content.DialogInterface;

import com.teltario.playto.export.RemoteTarget;

final class DisconnectClickListener implements DialogInterface.OnClickListener {
    private PlayToPreferenceFragment fragment;
    private RemoteTarget target;

    DisconnectClickListener(PlayToPreferenceFragment fragment, RemoteTarget target) {
        this.fragment = fragment;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        try {
            fragment.remoteController.deselectTarget(target);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
