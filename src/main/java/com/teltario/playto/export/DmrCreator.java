/*
 * Rebuilds a Dmr from a parcel through Dmr's parcel constructor and makes typed Dmr arrays for
 * list reads.
 */
package com.teltario.playto.export;

import android.os.Parcel;
import android.os.Parcelable;

final class DmrCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel source) {
		return new Dmr(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new Dmr[size];
	}
}
