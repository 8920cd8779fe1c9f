package com.teltario.playto.export;

import android.os.Parcel;

/**
 * A Wi-Fi display sink that is also reachable as a DLNA renderer. Its parcel adds the renderer
 * uuid after the Wfd fields.
 */
public class Amd extends Wfd implements RemoteIdentify.DmrIdentify {

    /**
     * Stays null until set; writeString and readString carry a null uuid through unchanged.
     */
    private String dmrUuid = null;

    public Amd() {
    }

    /**
     * Field order must mirror writeToParcel: Wfd's fields first, then the uuid.
     */
    public Amd(Parcel in) {
        super(in);
        dmrUuid = in.readString();
    }

    @Override
    public void setDmrUuid(String uuid) {
        dmrUuid = uuid;
    }

    @Override
    public String getDmrUuid() {
        return dmrUuid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(dmrUuid);
    }
}
