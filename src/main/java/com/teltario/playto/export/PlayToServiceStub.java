/*
 * Server side of the playback-control binder interface. onTransact checks the descriptor on each
 * call, unpacks the arguments, calls the matching PlayToService method that a subclass implements,
 * and writes a no-exception marker followed by any result. asInterface is the client entry point.
 * It returns the local object when the binder lives in this process and otherwise wraps the binder
 * in PlayToServiceProxy. Callers must send the same codes and argument order that onTransact
 * reads.
 */
package com.teltario.playto.export;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public abstract class PlayToServiceStub extends Binder implements PlayToService {

    /**
     * Registering under the descriptor is what lets queryLocalInterface in asInterface return this
     * object for same-process callers.
     */
    public PlayToServiceStub() {
        this.attachInterface(this, "com.teltario.playto.export.IPlayToService");
    }

    // cast to PlayToService interface
    public static PlayToService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }

        // A binder in this process yields the object registered by attachInterface, so calls go
        // straight to it without parcelling. The instanceof check turns away any other type
        // registered under the same descriptor.
        IInterface iface = binder.queryLocalInterface("com.teltario.playto.export.IPlayToService");
        if (iface != null && iface instanceof PlayToService) {
            return (PlayToService) iface;
        }

        // A binder from another process gets a proxy that turns each call into a transaction.
        return new PlayToServiceProxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes: 1 addListener, 2 removeListener, 3 startDiscovery, 4 stopDiscovery, 5 play, 6
        // selectTarget, 7 disconnect, 8 getRemoteTargets, 9 getAvailableTargets, 10
        // getActiveTarget, 11 getStatus, 12 getVolume, 13 playUrl, 14 deselectTarget, 15 pause, 16
        // stop. Only the numbers matter, not the order of the cases.
        switch (code) {
            case 13: {
                // enforceInterface throws when the parcel header names another descriptor, so a
                // mismatched call never reaches playUrl.
                data.enforceInterface("com.teltario.playto.export.IPlayToService");
                RemoteTarget target;
                // Nullable target encoding: an int flag, then, if nonzero, the target parcel read
                // through RemoteTarget.CREATOR. RemoteTarget is abstract, so the object returned
                // is one of its subclasses.
                if (data.readInt() != 0) {
                    target = (RemoteTarget) RemoteTarget.CREATOR.createFromParcel(data);
                } else {
                    target = null;
                }

                // The URL is read after the target, matching the order of playUrl's arguments.
                String url = data.readString();
                playUrl(target, url);
                reply.writeNoException();
                return true;
            }

            case 12: {
                data.enforceInterface("com.teltario.playto.export.IPlayToService");
                int volume = getVolume();
                reply.writeNoException();
                // Callers read the no-exception marker first, then this int.
                reply.writeInt(volume);
                return true;
            }

            case 11: {
                data.enforceInterface("com.teltario.playto.export.IPlayToService");
                int status = getStatus();
                reply.writeNoException();
                reply.writeInt(status);
                return true;
            }

            case 10: {
                data.enforceInterface("com.teltario.playto.export.IPlayToService");
                RemoteTarget targetActive = getActiveTarget();
                reply.writeNoException();
                // Same flag encoding as the inputs: 1 plus the target's parcel, or 0 when there is
                // no active target. RemoteTarget.writeToParcel puts the class name first.
                if (targetActive != null) {
                    reply.writeInt(1);
                    targetActive.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }

            case 9: {
                data.enforceInterface("com.teltario.playto.export.IPlayToService");
                List availableTargets = getAvailableTargets();
                reply.writeNoException();
                // writeTypedList writes the size and then each element with its own null marker. A
                // null list is written as size -1.
                reply.writeTypedList(availableTargets);
                return true;
            }

            case 8: {
                data.enforceInterface("com.teltario.playto.export.IPlayToService");
                List targetList = getRemoteTargets();
                reply.writeNoException();
                reply.writeTypedList(targetList);
                return true;
            }

            case 7: {
                data.enforceInterface("com.teltario.playto.export.IPlayToService");
                disconnect();
                reply.writeNoException();
                return true;
            }

            // Codes 15 and 16 follow the same no-argument pattern as play at 5; their position in
            // the switch has no effect.
            case 16: {
                data.enforceInterface("com.teltario.playto.export.IPlayToService");
                stop();
                reply.writeNoException();
                return true;
            }

            case 15: {
                data.enforceInterface("com.teltario.playto.export.IPlayToService");
                pause();
                reply.writeNoException();
                return true;
            }

            case 5: {
                data.enforceInterface("com.teltario.playto.export.IPlayToService");
                play();
                reply.writeNoException();
                return true;
            }

            case 3: {
                data.enforceInterface("com.teltario.playto.export.IPlayToService");
                startDiscovery();
                reply.writeNoException();
                return true;
            }

            case 4: {
                data.enforceInterface("com.teltario.playto.export.IPlayToService");
                stopDiscovery();
                reply.writeNoException();
                return true;
            }

            case 6: {
                data.enforceInterface("com.teltario.playto.export.IPlayToService");
                RemoteTarget target;
                // Same nullable-target encoding as playUrl, so selectTarget may receive null.
                if (data.readInt() != 0) {
                    target = (RemoteTarget) RemoteTarget.CREATOR.createFromParcel(data);
                } else {
                    target = null;
                }
                selectTarget(target);
                reply.writeNoException();
                return true;
            }

            case 14: {
                data.enforceInterface("com.teltario.playto.export.IPlayToService");
                RemoteTarget target;
                if (data.readInt() != 0) {
                    target = (RemoteTarget) RemoteTarget.CREATOR.createFromParcel(data);
                } else {
                    target = null;
                }
                deselectTarget(target);
                reply.writeNoException();
                return true;
            }

            case 1: {
                data.enforceInterface("com.teltario.playto.export.IPlayToService");
                // The listener arrives as a binder and is converted through
                // RemoteTargetListenerStub.asInterface before it is registered.
                addListener(RemoteTargetListenerStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }

            case 2: {
                data.enforceInterface("com.teltario.playto.export.IPlayToService");
                removeListener(RemoteTargetListenerStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }

            // Descriptor query: replies with the interface name without reading the data parcel.
            case 1598968902: {
                String descriptor = "com.teltario.playto.export.IPlayToService";
                reply.writeString(descriptor);
                return true;
            }
        }

        // Any other code falls through to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }

}
