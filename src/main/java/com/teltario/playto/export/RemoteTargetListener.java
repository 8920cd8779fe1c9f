package com.teltario.playto.export;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callbacks from the play-to service to its clients. The transaction codes sit in
 * RemoteTargetListenerStub.
 */
public interface RemoteTargetListener extends IInterface {

	// the active target's status has changed
	void onConnected() throws RemoteException;

	/**
	 * The proxy writes the text with writeString, so a null message arrives as null.
	 */
	void onMessage(String message) throws RemoteException;
}
