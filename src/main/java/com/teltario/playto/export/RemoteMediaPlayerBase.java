package com.teltario.playto.export;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Server side of a remote media player binder, with descriptor
 * com.teltario.playto.export.IRemoteMediaPlayer: code 1 carries a function id and an optional
 * bundle to invoke, and returns its optional bundle.
 */
public abstract class RemoteMediaPlayerBase extends Binder {

	public abstract Bundle invoke(int from, Bundle data);

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		switch (code) {
		case 1:
			// Checked before reading, so a mismatched caller fails before any argument is
			// consumed.
			data.enforceInterface("com.teltario.playto.export.IRemoteMediaPlayer");
			int from = data.readInt();
			// A leading int flag marks whether a Bundle follows: 0 means null.
			Bundle params = (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null;
			Bundle result = invoke(from, params);
			reply.writeNoException();
			// The reply uses the request's presence-flag layout: 1 then the bundle, or 0 alone.
			if (result != null) {
				reply.writeInt(1);
				// Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the bundle as a
				// return value.
				result.writeToParcel(reply, 1);
			} else {
				reply.writeInt(0);
			}
			return true;
		case 1598968902:
			reply.writeString("com.teltario.playto.export.IRemoteMediaPlayer");
			return true;
		}
		return super.onTransact(code, data, reply, flags);
	}
}
