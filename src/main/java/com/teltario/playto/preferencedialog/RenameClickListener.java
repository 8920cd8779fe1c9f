/*
 * Save-button listener of the target options dialog. It reads the edited name, falls back to the
 * target's device name when that is blank, and passes the target and name to the controller's
 * playUrl.
 */
package com.teltario.playto.preferencedialog;

import android.content.DialogInterface;
import android.widget.EditText;

import com.teltario.playto.export.RemoteTarget;

final class RenameClickListener implements DialogInterface.OnClickListener {
    private PlayToPreferenceFragment fragment;
    private EditText nameEditText;
    private RemoteTarget target;

    RenameClickListener(PlayToPreferenceFragment fragment, EditText nameEditText, RemoteTarget target) {
        this.fragment = fragment;
        this.nameEditText = nameEditText;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        String name = nameEditText.getText().toString().trim();
        // Because of trim, a whitespace-only entry such as "   " becomes empty and the device name
        // is used.
        if (name.isEmpty()) {
            name = target.getDeviceName();
        }
        try {
            fragment.remoteController.playUrl(target, name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
