/*
 * Declares two accessor contracts with no behavior of their own: one carries a wireless display's
 * name, address, availability, connectability, display id and remembered flag, and the other
 * carries a single renderer identifier string.
 */
package com.teltario.playto.export;

public class RemoteIdentify {
  public static interface WfdIdentify {
    public void setDeviceName(String deviceName);
    public void setDeviceAddress(String deviceUUID);
    public void setIsAvailable(boolean isAvailable);
    public void setCanConnect(boolean canConnect);
    public void setDisplayId(int id);
    public void setIsRemembered(boolean isRemembered);

    public String getDeviceName();
    public String getDeviceAddress();
    public boolean getIsAvailable();
    public boolean getCanConnect();
    public int getDisplayId();
    public boolean getIsRemembered();
  }

  public static interface DmrIdentify {
    public void setDmrUuid(String uuid);
    public String getDmrUuid();
  }
}
