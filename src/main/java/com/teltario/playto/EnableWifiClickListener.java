package com.teltario.playto;

import android.content.DialogInterface;

 /**
  * Turns Wi-Fi on and reopens the Play To dialog for the pending SSID.
  */
 final class EnableWifiClickListener
  implements DialogInterface.OnClickListener
{
  private String mPendingSsid;
  private PlayToService mService;

  EnableWifiClickListener(PlayToService paramPlayToService, String paramString)
  {
    this.mService = paramPlayToService;
    this.mPendingSsid = paramString;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // States 12 and 13 are the enabling and enabled hotspot states.
    int i = this.mService.mWifiManager.getWifiApState();
    // Turn off the hotspot if it is enabled or enabling before turning on Wi-Fi
    if ((i == 12) || (i == 13))
      this.mService.mWifiManager.stopSoftAp();
    this.mService.mWifiManager.setWifiEnabled(true);
    this.mService.startPlayToDialog(this.mPendingSsid);
  }
}
