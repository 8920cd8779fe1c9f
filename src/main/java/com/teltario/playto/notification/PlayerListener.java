/*
 * Callbacks through which a player reports errors, playback start, completion, stop and volume
 * changes.
 */
package com.teltario.playto.notification;

public abstract interface PlayerListener {

	public abstract void onError(String mimeType, int errCode);

	public abstract void onPlayed(String mimeType);

	public abstract void onPlaybackCompleted();

	public abstract void onStopped(String mimeType);

	public abstract void onVolumeChanged();
}
