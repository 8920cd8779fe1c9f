/*
 * Binder glue for the play-to listener. Clients subclass this stub and implement onConnected and
 * onMessage, and the service reaches them through a Proxy from asInterface. Code 1 carries only
 * the token, and code 2 adds the message string. onTransact checks the token, reads the message
 * for code 2, calls the method and writes the no-exception reply.
 */
package com.teltario.playto.export;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the listener binder, with descriptor
 * com.teltario.playto.export.IRemoteTargetListener: 1 is onConnected, 2 is onMessage.
 */
public abstract class RemoteTargetListenerStub extends Binder implements RemoteTargetListener {
	private static final String DESCRIPTOR = "com.teltario.playto.export.IRemoteTargetListener";

	public RemoteTargetListenerStub() {
		// Registering lets queryLocalInterface return this object in the same process.
		this.attachInterface(this, DESCRIPTOR);
	}

	// cast to RemoteTargetListener interface
	public static RemoteTargetListener asInterface(IBinder binder) {
		// A null binder gives null rather than a Proxy.
		if (binder == null) {
			return null;
		}
		IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
		if (iface instanceof RemoteTargetListener) {
			return (RemoteTargetListener) iface;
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
			// Each code checks the token separately, because the descriptor query below must not
			// read one.
			data.enforceInterface(DESCRIPTOR);
			onConnected();
			reply.writeNoException();
			return true;
		case 2:
			data.enforceInterface(DESCRIPTOR);
			// The message may be null, since writeString in send accepts null.
			onMessage(data.readString());
			reply.writeNoException();
			return true;
		case 1598968902:
			reply.writeString(DESCRIPTOR);
			return true;
		}
		return super.onTransact(code, data, reply, flags);
	}

	// The service's side: marshals each callback over the client's binder.
	private static class Proxy implements RemoteTargetListener {
		private final IBinder remote;

		Proxy(IBinder remote) {
			this.remote = remote;
		}

		@Override
		public IBinder asBinder() {
			return remote;
		}

		@Override
		public void onConnected() throws RemoteException {
			send(1, null);
		}

		@Override
		public void onMessage(String message) throws RemoteException {
			send(2, message);
		}

		private void send(int code, String message) throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken(DESCRIPTOR);
				// Only onMessage carries a payload. Code 1 sends the token alone, matching what
				// onTransact reads.
				if (code == 2) {
					data.writeString(message);
				}
				remote.transact(code, data, reply, 0);
				// Rethrows an exception raised by the client's callback.
				reply.readException();
			} finally {
				reply.recycle();
				data.recycle();
			}
		}
	}
}
