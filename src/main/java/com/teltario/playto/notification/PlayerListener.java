package com.teltario.playto.notification;

/**
 * Callbacks a player uses to report local events such as completion and volume changes.
 */
public abstract interface PlayerListener {

	public abstract void onError(String text, int status);

	public abstract void onPlayed(String path);

	public abstract void onPlaybackCompleted();

	public abstract void onStopped(String uri);

	public abstract void onVolumeChanged();
}
