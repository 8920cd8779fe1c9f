/*
 * Binder glue for the remote media player's listener. The client subclasses this stub and
 * implements onRequest, and asInterface gives other processes a Proxy. A Proxy call writes the
 * token, the request number, a presence flag and the optional bundle under code 1. onTransact
 * reads these back in the same order and runs onRequest before sending the empty no-exception
 * reply.
 */
package com.teltario.playto.export;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the remote media player's callback, with descriptor
 * com.teltario.playto.export.IRemoteMediaPlayerListener. Code 1 is onRequest.
 */
public abstract class RemoteMediaPlayerListenerStub extends Binder implements RemoteMediaPlayerListener {
	private static final String DESCRIPTOR = "com.teltario.playto.export.IRemoteMediaPlayerListener";

	public RemoteMediaPlayerListenerStub() {
		// Registering lets same-process callers of asInterface get this object directly.
		this.attachInterface(this, DESCRIPTOR);
	}

	// cast to RemoteMediaPlayerListener interface
	public static RemoteMediaPlayerListener asInterface(IBinder binder) {
		// A null binder gives a null listener rather than a Proxy.
		if (binder == null) {
			return null;
		}
		IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
		if (iface instanceof RemoteMediaPlayerListener) {
			return (RemoteMediaPlayerListener) iface;
		}
		return new Proxy(binder);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		switch (code) {
		case 1:
			// The token check comes before any read, so a caller using another descriptor gets a
			// SecurityException.
			data.enforceInterface(DESCRIPTOR);
			int request = data.readInt();
			// A flag of 0 means no bundle follows, and onRequest then receives null.
			Bundle bundle = (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null;
			onRequest(request, bundle);
			reply.writeNoException();
			return true;
		case 1598968902:
			reply.writeString(DESCRIPTOR);
			return true;
		}
		return super.onTransact(code, data, reply, flags);
	}

	// The player's side: marshals each request over the client's binder.
	private static class Proxy implements RemoteMediaPlayerListener {
		private final IBinder remote;

		Proxy(IBinder remote) {
			this.remote = remote;
		}

		@Override
		public IBinder asBinder() {
			return remote;
		}

		@Override
		public void onRequest(int request, Bundle bundle) throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(request);
				// This flag must match the read in onTransact, or the bundle bytes would be
				// misread.
				if (bundle != null) {
					data.writeInt(1);
					bundle.writeToParcel(data, 0);
				} else {
					data.writeInt(0);
				}
				remote.transact(1, data, reply, 0);
				// Rethrows an exception that the client's onRequest reported back.
				reply.readException();
			} finally {
				reply.recycle();
				data.recycle();
			}
		}
	}
}
