/*
 * Events a DlnaController reports. Prepare callbacks run on the thread that called a prepare
 * method, onServiceDied on whichever thread hit a RemoteException, and the rest on the
 * controller's background HandlerThread.
 */
package com.teltario.playto.dlna;

public abstract interface DlnaListener {

	public abstract void onDmsListUpdated();

	public abstract void onDmrListUpdated();

	public abstract void onInternetMediaPrepared();

	public abstract void onLocalPhotoPrepared();

	public abstract void onRendererCapability(boolean setmute, boolean setvolume, boolean seek);

	public abstract void onSeekComplete();

	public abstract void onError(String mimeType, int errorCode);

	public abstract void onPrepared();

	public abstract void onPlaybackComplete();

	public abstract void onServiceDied();

	public abstract void onDmrUnavailable();

	public abstract void onDmrPlaying(String mimeType);

	public abstract void onDmrStopped(String mimeType);
}
