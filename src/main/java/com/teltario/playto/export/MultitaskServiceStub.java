/*
 * Decodes incoming binder calls for the state query and hands them to queryState, which a subclass
 * supplies. The constructor registers this object under the interface descriptor so that
 * same-process lookups find it directly.
 */
package com.teltario.playto.export;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Server side of the multitask binder interface, with descriptor
 * com.teltario.playto.export.IPlayToMultitaskService.
 */
public abstract class MultitaskServiceStub extends Binder implements MultitaskService {

	public MultitaskServiceStub() {
		this.attachInterface(this, "com.teltario.playto.export.IPlayToMultitaskService");
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	// transaction
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		switch (code) {
		case 1:
			data.enforceInterface("com.teltario.playto.export.IPlayToMultitaskService");
			int stateID = data.readInt();
			Bundle params;
			// A leading int says whether a Bundle follows: nonzero means one is unparcelled next,
			// zero means params is null.
			if (data.readInt() != 0) {
				params = (Bundle) Bundle.CREATOR.createFromParcel(data);
			} else {
				params = null;
			}
			Bundle queryState = queryState(stateID, params);
			reply.writeNoException();
			// The reply mirrors that encoding after the no-exception marker: 1 then the Bundle, or
			// 0 for a null result.
			if (queryState != null) {
				reply.writeInt(1);
				queryState.writeToParcel(reply, 1);
			} else {
				reply.writeInt(0);
			}
			return true;
		// Descriptor query: replies with the interface name and, unlike code 1, checks no header.
		case 1598968902:
			reply.writeString("com.teltario.playto.export.IPlayToMultitaskService");
			return true;
		}

		return super.onTransact(code, data, reply, flags);
	}

}
