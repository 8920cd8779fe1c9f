/*
 * Remote target for a wireless display route. It adds a friendly name, display id, device address
 * and paired flag to the base fields, plus a MediaRouter route reference. It parcels the base
 * fields first and then its own four in a fixed order, and reads them back in that same order.
 * Through RemoteIdentify.WfdIdentify it exposes the base available and active flags and its own
 * paired flag under other names.
 */
package com.teltario.playto.export;

import android.media.MediaRouter;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class Wfd extends RemoteTarget implements RemoteIdentify.WfdIdentify {

    public static final Parcelable.Creator CREATOR = new WfdCreator();

    /**
     * Not written to the parcel, so a Wfd rebuilt from a parcel has a null route.
     */
    private MediaRouter.RouteInfo routeInfo;
    private int mDisplayId = 0;
    private String mDeviceAddress = null;
    private boolean paired = false;
    private String friendlyName = null;

    public Wfd() {
    }

    public Wfd(Parcel in) {
        readFromParcel(in);
    }

    public final void setRouteInfo(MediaRouter.RouteInfo r) {
        routeInfo = r;
    }

    public final void setDisplayId(int id) {
        mDisplayId = id;
    }

    public final void setDeviceAddress(String address) {
        mDeviceAddress = address;
    }

    public final boolean isPaired() {
        return paired;
    }

    public final MediaRouter.RouteInfo getRouteInfo() {
        return routeInfo;
    }

    @Override
    public final boolean isSameTarget(RemoteTarget other) {
        // A match requires the other target to be a Wfd and the device address, device name and
        // friendly name to all be equal. Objects.equals treats two nulls as equal, so fields unset
        // on both sides still match.
        if (other instanceof Wfd) {
            Wfd wfd = (Wfd) other;
            return Objects.equals(this.mDeviceAddress, wfd.mDeviceAddress) &&
                    Objects.equals(this.deviceName, wfd.getDeviceName()) &&
                    Objects.equals(this.friendlyName, wfd.friendlyName);
        }
        return false;
    }

    public final String getDeviceAddress() {
        return mDeviceAddress;
    }

    public final int getDisplayId() {
        return mDisplayId;
    }

    @Override
    public final String getFriendlyDisplayName() {
        // Falls back to the device name when no friendly name has been set.
        if (friendlyName != null) {
            return friendlyName;
        }
        return deviceName;
    }

    public final void setPaired(boolean p) {
        paired = p;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final void readFromParcel(Parcel source) {
        // super consumes the base fields. The four fields below follow in the order writeToParcel
        // appends them: friendly name, display id, address, and paired as an int.
        super.readFromParcel(source);

        friendlyName = source.readString();
        mDisplayId = source.readInt();
        mDeviceAddress = source.readString();
        paired = (source.readInt() != 0);
    }

    public final void setFriendlyName(String name) {
        friendlyName = name;
    }

    // RemoteIdentify.WfdIdentify: remembered is the active flag, can-connect the paired flag.
    @Override
    public final boolean getIsAvailable() {
        return isAvailable();
    }

    @Override
    public final void setIsRemembered(boolean isRemembered) {
        setActive(isRemembered);
    }

    @Override
    public final boolean getIsRemembered() {
        return isActive();
    }

    @Override
    public final void setCanConnect(boolean canConnect) {
        setPaired(canConnect);
    }

    @Override
    public final boolean getCanConnect() {
        return isPaired();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These fields are appended after the base fields; any change here needs the same change
        // in readFromParcel.
        super.writeToParcel(dest, flags);

        dest.writeString(friendlyName);
        dest.writeInt(mDisplayId);
        dest.writeString(mDeviceAddress);
        dest.writeInt(paired ? 1 : 0);
    }
}
