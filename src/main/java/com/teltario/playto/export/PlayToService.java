/*
 * Binder interface for controlling playback on a remote target. It covers play, pause and stop;
 * selecting and deselecting targets; listing targets; sending a URL to a target; listener
 * registration; discovery; and reading the active target, status and volume. PlayToServiceStub
 * gives each method its own transaction code and dispatches incoming calls to it.
 */
package com.teltario.playto.export;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface PlayToService extends IInterface {

	// basic remote player controller
	void play() throws RemoteException;

	void pause() throws RemoteException;

	void stop() throws RemoteException;

	// remote target selection
	void selectTarget(RemoteTarget target) throws RemoteException;

	void deselectTarget(RemoteTarget target) throws RemoteException;

	void disconnect() throws RemoteException;

	// remote target list
	List getRemoteTargets() throws RemoteException;

	List getAvailableTargets() throws RemoteException;

	void playUrl(RemoteTarget target, String url) throws RemoteException;

	// listener registration
	void addListener(RemoteTargetListener listener) throws RemoteException;

	void removeListener(RemoteTargetListener listener) throws RemoteException;

	// discovery
	void startDiscovery() throws RemoteException;

	void stopDiscovery() throws RemoteException;

	RemoteTarget getActiveTarget() throws RemoteException;

	int getStatus() throws RemoteException;



	// for remote player volume
	int getVolume() throws RemoteException;

}
