package com.teltario.playto.export;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Builds a Wfd directly from the parcel, without the class-name prefix that RemoteTarget.CREATOR
 * reads.
 */
final class WfdCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel source) {
		// The parcel must start at Wfd's own fields; if a class-name prefix were present, it would
		// be read as those fields.
		return new Wfd(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new Wfd[size];
	}
}
