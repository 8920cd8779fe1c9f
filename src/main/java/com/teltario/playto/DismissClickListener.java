/*
 * Dialog button listener that only dismisses its dialog; the handler given to the constructor is
 * not kept.
 */
package com.teltario.playto;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	DismissClickListener(PlayToMessageHandler handler) {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
