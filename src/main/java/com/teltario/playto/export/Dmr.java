/*
 * Playback target that adds a description URL string to the base target fields and also exposes it
 * as the renderer uuid through RemoteIdentify.DmrIdentify. It parcels and reads the base fields
 * first and that string last.
 */
package com.teltario.playto.export;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Dmr extends RemoteTarget implements RemoteIdentify.DmrIdentify {

    /**
     * Parcel unmarshalling looks up CREATOR on the concrete class, so this one serves Dmr rather
     * than the base class's creator.
     */
    public static final Parcelable.Creator CREATOR = new DmrCreator();
    private String descriptionUrl = null;

    public Dmr() {
    }

    public Dmr(Parcel in) {
        Log.e("Dmr", "Dmr(Parcel src)");
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final String getDescriptionUrl() {
        return descriptionUrl;
    }

    public final void setDescriptionUrl(String desc) {
        descriptionUrl = desc;
    }

    // RemoteIdentify.DmrIdentify: the renderer uuid is kept as the description URL.
    @Override
    public final void setDmrUuid(String uuid) {
        setDescriptionUrl(uuid);
    }

    @Override
    public final String getDmrUuid() {
        return getDescriptionUrl();
    }

    @Override
    public final void readFromParcel(Parcel source) {
        // Reading the base fields first keeps this string aligned with what writeToParcel appends
        // after them.
        super.readFromParcel(source);
        Log.e("Dmr", "readFromParcel()");
        descriptionUrl = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        Log.e("Dmr", "writeToParcel()");
        dest.writeString(descriptionUrl);
    }
}
