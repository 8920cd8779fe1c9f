/*
 * Declares the playback-control binder interface with its Stub and Proxy, which map the seven
 * methods, start through getDuration, onto transaction codes 1 to 7. Stub.asInterface gives
 * same-process callers the Stub itself and others a Proxy. A Proxy writes the interface token and
 * any int argument. The remote Stub's onTransact checks the token, runs the matching method and
 * replies with the no-exception header followed by any int result. Both sides must keep the same
 * code order, or calls land on the wrong method.
 */
package com.teltario.DLNA.DMC;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The DLNA service's AIDL interface: the binder it sends in reply 11 (key_aidl_binder). Playback
 * control of the selected renderer; positions and durations are in seconds.
 */
public interface IDMCService extends IInterface {

	void start() throws RemoteException;

	void pause() throws RemoteException;

	void stop() throws RemoteException;

	void seekTo(int seconds) throws RemoteException;

	boolean isPlaying() throws RemoteException;

	int getCurrentPosition() throws RemoteException;

	int getDuration() throws RemoteException;

	/**
	 * Server side, with descriptor com.teltario.DLNA.DMC.IDMCService.
	 */
	abstract class Stub extends Binder implements IDMCService {
		/**
		 * Both sides must use this exact string, because enforceInterface rejects data whose token
		 * differs.
		 */
		private static final String DESCRIPTOR = "com.teltario.DLNA.DMC.IDMCService";

		public Stub() {
			// Registering here is what lets queryLocalInterface in the same process return this
			// object instead of a Proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		// Same-process callers get the local object, others a proxy over the binder.
		public static IDMCService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
			if (iface instanceof IDMCService) {
				return (IDMCService) iface;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// The platform's descriptor query is answered before any token check and carries only
			// the descriptor string.
			if (code == 1598968902) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside 1 to 7 fall through to Binder's default handling.
			if (code < 1 || code > 7) {
				return super.onTransact(code, data, reply, flags);
			}
			// Each code from 1 to 7 must start with this interface's token, and enforceInterface
			// throws a SecurityException otherwise.
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
			case 1:
				start();
				reply.writeNoException();
				break;
			case 2:
				pause();
				reply.writeNoException();
				break;
			case 3:
				stop();
				reply.writeNoException();
				break;
			case 4:
				seekTo(data.readInt());
				reply.writeNoException();
				break;
			case 5:
				boolean playing = isPlaying();
				reply.writeNoException();
				// The boolean travels as an int, 1 or 0, and Proxy.isPlaying turns any nonzero
				// value back into true.
				reply.writeInt(playing ? 1 : 0);
				break;
			case 6:
				int position = getCurrentPosition();
				reply.writeNoException();
				reply.writeInt(position);
				break;
			// Only code 7 reaches here, because the range check above already limited codes to 1
			// to 7.
			default:
				int duration = getDuration();
				reply.writeNoException();
				reply.writeInt(duration);
				break;
			}
			return true;
		}

		private static class Proxy implements IDMCService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			/**
			 * Sends the call with its optional int argument and returns the int reply, or 0 when
			 * the call has none.
			 */
			private int call(int code, Integer arg, boolean hasResult) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Only seekTo passes an argument. A null arg writes nothing, so the parcel
					// holds just the token.
					if (arg != null) {
						data.writeInt(arg);
					}
					remote.transact(code, data, reply, 0);
					// Rethrows an exception that the service reported in the reply header, before
					// any result is read.
					reply.readException();
					// For example, an isPlaying reply of header then 1 returns 1 here, which
					// isPlaying maps to true.
					return hasResult ? reply.readInt() : 0;
				} finally {
					// Runs in finally, so both parcels go back to the pool even when transact or
					// readException throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void start() throws RemoteException {
				call(1, null, false);
			}

			@Override
			public void pause() throws RemoteException {
				call(2, null, false);
			}

			@Override
			public void stop() throws RemoteException {
				call(3, null, false);
			}

			@Override
			public void seekTo(int seconds) throws RemoteException {
				call(4, seconds, false);
			}

			@Override
			public boolean isPlaying() throws RemoteException {
				return call(5, null, true) != 0;
			}

			@Override
			public int getCurrentPosition() throws RemoteException {
				return call(6, null, true);
			}

			@Override
			public int getDuration() throws RemoteException {
				return call(7, null, true);
			}
		}
	}
}
