package com.teltario.playto.export;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The client's callback for a remote media player: one numbered request with an optional bundle.
 */
public interface RemoteMediaPlayerListener extends IInterface {
	/**
	 * Declares RemoteException because implementations may be remote binder proxies.
	 */
	void onRequest(int request, Bundle data) throws RemoteException;
}
