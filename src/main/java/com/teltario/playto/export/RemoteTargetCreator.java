package com.teltario.playto.export;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads the class-name prefix that RemoteTarget.writeToParcel writes, then builds that subclass
 * from the rest of the parcel. An unknown class name gives null.
 */
final class RemoteTargetCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel source) {
		// The class name has to be read first; each subclass constructor then reads its own fields
		// from the position that follows.
		String className = source.readString();
		if (Amd.class.getName().equals(className)) {
			return new Amd(source);
		}
		if (Wfd.class.getName().equals(className)) {
			return new Wfd(source);
		}
		if (Dmr.class.getName().equals(className)) {
			return new Dmr(source);
		}
		return null;
	}

	@Override
	public final Object[] newArray(int size) {
		// The array is typed RemoteTarget so that any of the three subclasses fits in it.
		return new RemoteTarget[size];
	}
}
