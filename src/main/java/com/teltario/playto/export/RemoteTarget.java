/*
 * Abstract parcelable base for playback targets, holding a device name, available and active flags
 * and a priority. Subclasses extend the parcel by calling super first and then appending their own
 * fields, so the base fields always lead. The write side also puts the concrete class name before
 * everything else.
 */
package com.teltario.playto.export;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class RemoteTarget implements Parcelable {

    /**
     * PlayToServiceStub unparcels every incoming target through this creator.
     */
    public static final Creator CREATOR = new RemoteTargetCreator();
    protected String deviceName = null;
    private boolean available = false;
    private boolean active = false;
    private int priority = 0;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Matches on device name only; Wfd overrides this to compare more fields.
     */
    public boolean isSameTarget(RemoteTarget other) {
        return deviceName.equals(other.deviceName);
    }

    public final String getDeviceName() {
        return deviceName;
    }

    public String getFriendlyDisplayName() {
        return deviceName;
    }


    public final int getPriority() {
        return priority;
    }

    public final boolean isAvailable() {
        return available;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean a) {
        active = a;
    }

    /**
     * Reading starts at the device name, so the class-name string written first by writeToParcel
     * must already have been consumed. The remaining fields must match the write order exactly,
     * with booleans read back from ints.
     */
    public void readFromParcel(Parcel source) {
        deviceName = source.readString();
        available = (source.readInt() != 0);
        active = (source.readInt() != 0);
        priority = source.readInt();
    }

    public final void setDeviceName(String name) {
        deviceName = name;
    }

    public final void setIsAvailable(boolean a) {
        available = a;
    }

    public final void setPriority(int i) {
        priority = i;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // set class name, for differentiating
        dest.writeString(getClass().getName());

        // Booleans go out as 1 or 0, the form readFromParcel turns back into flags.
        dest.writeString(deviceName);
        dest.writeInt(available ? 1 : 0);
        dest.writeInt(active ? 1 : 0);
        dest.writeInt(priority);
    }

}
