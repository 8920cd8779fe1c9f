package com.teltario.playto.notification;

/**
 * Callbacks a player uses to report local events such as completion and volume changes.
 */
public abstract interface PlayerListener {

	public abstract void onError(String text, int status);

	public abstract void onPathChanged(String path);

	public abstract void onPlaybackCompleted();

	public abstract void onUriChanged(String uri);

	public abstract void onVolumeChanged();
}
