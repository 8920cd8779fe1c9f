/*
 * A DLNA player variant whose play hook does nothing, and which logs a local music volume change
 * and passes it on to its listener as onVolumeChanged().
 */
package com.teltario.playto.notification;

import android.content.Context;
import android.util.Log;

public final class DmrPlayer extends DlnaPlayer {

	public DmrPlayer(Context context, PlayerListener listener) {
		super(context, listener);

		Log.v("DmrPlayer", "DmrPlayer.init");
	}

	@Override
	protected final void onPlayed() {
	}

	@Override
	protected final void onReceiveVolumeChanged(int streamType, int volume, int prevVolume) {
		Log.v("DmrPlayer", String.format("onReceiveVolumeChanged: %d, %d, %d", streamType, volume,
				prevVolume));
		Log.v("DmrPlayer", "Local Music stream volume changed");

		// The listener may be null, so it is checked before use.
		PlayerListener listener = getListener();
		if (listener != null) {
			listener.onVolumeChanged();
		}
	}
}
