/*
 * Marshals PlayToService calls over a binder. Each public method builds a data parcel that starts
 * with the interface token, appends its arguments and sends it under a fixed transaction code
 * through transact, which also checks the reply header. Helpers then read an int, a target list or
 * an optional target from the reply. Data parcels are recycled inside transact, and replies are
 * recycled by whoever reads them. Targets carry a presence flag, so null can be sent.
 */
package com.teltario.playto.export;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Client side of the play-to binder: each call writes the arguments in the order PlayToServiceStub
 * reads them, under the same transaction code.
 */
final class PlayToServiceProxy implements PlayToService {
	private static final String DESCRIPTOR = "com.teltario.playto.export.IPlayToService";
	private final IBinder remote;

	PlayToServiceProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	private Parcel obtainData() {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(DESCRIPTOR);
		return data;
	}

	// A target travels as a presence flag, then its parcel with the class-name prefix.
	private static void writeTarget(Parcel data, RemoteTarget target) {
		// The flag is 1 followed by the target's parcel, or 0 alone for null. The reader checks
		// the int first to know which case it has.
		if (target != null) {
			data.writeInt(1);
			target.writeToParcel(data, 0);
		} else {
			data.writeInt(0);
		}
	}

	/**
	 * Sends the call and returns the reply past its exception header; the caller recycles it.
	 */
	private Parcel transact(int code, Parcel data) throws RemoteException {
		Parcel reply = Parcel.obtain();
		try {
			remote.transact(code, data, reply, 0);
			reply.readException();
			return reply;
		} catch (RemoteException | RuntimeException e) {
			reply.recycle();
			throw e;
		} finally {
			// The data parcel is recycled on every path, so callers must not use it after calling
			// transact.
			data.recycle();
		}
	}

	private void call(int code, Parcel data) throws RemoteException {
		// These calls need nothing from the reply beyond the exception check, so it is recycled at
		// once.
		transact(code, data).recycle();
	}

	private int callForInt(int code) throws RemoteException {
		Parcel reply = transact(code, obtainData());
		try {
			return reply.readInt();
		} finally {
			reply.recycle();
		}
	}

	private List callForTargets(int code) throws RemoteException {
		Parcel reply = transact(code, obtainData());
		try {
			// createTypedArrayList reads a count and then that many elements through the creator.
			// A negative count gives null instead of a list.
			return reply.createTypedArrayList(RemoteTarget.CREATOR);
		} finally {
			reply.recycle();
		}
	}

	@Override
	public void play() throws RemoteException {
		call(5, obtainData());
	}

	@Override
	public void pause() throws RemoteException {
		call(15, obtainData());
	}

	@Override
	public void stop() throws RemoteException {
		call(16, obtainData());
	}

	@Override
	public void selectTarget(RemoteTarget target) throws RemoteException {
		Parcel data = obtainData();
		writeTarget(data, target);
		call(6, data);
	}

	@Override
	public void deselectTarget(RemoteTarget target) throws RemoteException {
		Parcel data = obtainData();
		writeTarget(data, target);
		call(14, data);
	}

	@Override
	public void disconnect() throws RemoteException {
		call(7, obtainData());
	}

	@Override
	public List getRemoteTargets() throws RemoteException {
		return callForTargets(8);
	}

	@Override
	public List getAvailableTargets() throws RemoteException {
		return callForTargets(9);
	}

	@Override
	public void playUrl(RemoteTarget target, String url) throws RemoteException {
		Parcel data = obtainData();
		writeTarget(data, target);
		data.writeString(url);
		call(13, data);
	}

	@Override
	public void addListener(RemoteTargetListener listener) throws RemoteException {
		Parcel data = obtainData();
		// A null listener is sent as a null binder rather than being rejected.
		data.writeStrongBinder(listener != null ? listener.asBinder() : null);
		call(1, data);
	}

	@Override
	public void removeListener(RemoteTargetListener listener) throws RemoteException {
		Parcel data = obtainData();
		data.writeStrongBinder(listener != null ? listener.asBinder() : null);
		call(2, data);
	}

	@Override
	public void startDiscovery() throws RemoteException {
		call(3, obtainData());
	}

	@Override
	public void stopDiscovery() throws RemoteException {
		call(4, obtainData());
	}

	@Override
	public RemoteTarget getActiveTarget() throws RemoteException {
		Parcel reply = transact(10, obtainData());
		try {
			// Reads the presence flag written by the service: 0 gives null, and any other value
			// gives a target built by CREATOR from the rest of the reply.
			return reply.readInt() != 0 ? (RemoteTarget) RemoteTarget.CREATOR.createFromParcel(reply) : null;
		} finally {
			reply.recycle();
		}
	}

	@Override
	public int getStatus() throws RemoteException {
		return callForInt(11);
	}

	@Override
	public int getVolume() throws RemoteException {
		return callForInt(12);
	}
}
