/*
 * Forwards a change of the music stream's volume to its player, and ignores other actions, other
 * streams, and events where the level stayed the same.
 */
package com.teltario.playto.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

final class VolumeReceiver extends BroadcastReceiver {

	private DlnaPlayer player = null;

	VolumeReceiver(DlnaPlayer player) {
		super();

		this.player = player;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (VolumeActions.VOLUME_CHANGED_ACTION.equals(action)) {

			// A missing extra reads as -1, and a stream type of -1 never equals STREAM_MUSIC, so
			// such intents are dropped.
			int streamType = intent.getIntExtra(VolumeActions.EXTRA_VOLUME_STREAM_TYPE, -1);
			int volume = intent.getIntExtra(VolumeActions.EXTRA_VOLUME_STREAM_VALUE, -1);
			int prevVolume = intent.getIntExtra(VolumeActions.EXTRA_PREV_VOLUME_STREAM_VALUE, -1);

			Log.d("DlnaPlayer", String.format("receive VOLUME_CHANGED_ACTION:[ %d, %d, %d ]",
					streamType, volume, prevVolume));

			// For example, the music stream going from 5 to 7 is forwarded, but 5 to 5 is not.
			if (AudioManager.STREAM_MUSIC == streamType && volume != prevVolume) {
				player.onReceiveVolumeChanged(streamType, volume, prevVolume);
			}
		}
	}
}
