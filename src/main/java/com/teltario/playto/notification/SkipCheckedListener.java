/*
 * Persists the subtitle dialog's skip checkbox: each toggle writes the new checked state to
 * PlayToConfig under the display's type name, using the dialog's application context.
 */
package com.teltario.playto.notification;

import android.widget.CompoundButton;

import com.teltario.playto.PlayToConfig;

final class SkipCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private AlertSubtitleDialog dialog = null;

    SkipCheckedListener(AlertSubtitleDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView,
            boolean isChecked) {
        PlayToConfig.setSubtitleDialogChecked(this.dialog.mContext,
                this.dialog.display.getTypeName(), isChecked);
    }
}
