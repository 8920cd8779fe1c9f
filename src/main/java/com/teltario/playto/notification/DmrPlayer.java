package com.teltario.playto.notification;

import android.content.Context;
import android.support.v4.app.j;

public final class DmrPlayer extends DlnaPlayer {

	public DmrPlayer(Context context, PlayerListener listener) {
		super(context, listener);

		j.a("DmrPlayer", "DmrPlayer.init");
	}

	/**
	 * Deliberately does nothing once playback has started.
	 */
	@Override
	protected final void onPlayed() {
	}

	@Override
	protected final void onReceiveVolumeChanged(int streamType, int volume, int prevVolume) {
		j.a("DmrPlayer", String.format("onReceiveVolumeChanged: %d, %d, %d", streamType, volume,
				prevVolume));
		j.a("DmrPlayer", "Local Music stream volume changed");

		// The listener may be null, so it is checked before use.
		PlayerListener listener = getListener();
		if (listener != null) {
			listener.onVolumeChanged();
		}
	}
}
