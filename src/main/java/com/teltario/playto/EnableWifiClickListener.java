package com.teltario.playto;

import android.content.DialogInterface;
import android.net.wifi.WifiManager;

 /**
  * Turns Wi-Fi on and reopens the Play To dialog for the pending action.
  */
 final class EnableWifiClickListener
  implements DialogInterface.OnClickListener
{
  private String mPendingAction;
  private PlayToService mService;

  EnableWifiClickListener(PlayToService service, String pendingAction)
  {
    this.mService = service;
    this.mPendingAction = pendingAction;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    int apState = this.mService.mWifiManager.getWifiApState();
    // Turn off the hotspot if it is enabled or enabling before turning on Wi-Fi
    if ((apState == WifiManager.WIFI_AP_STATE_ENABLING) || (apState == WifiManager.WIFI_AP_STATE_ENABLED))
      this.mService.mWifiManager.stopSoftAp();
    this.mService.mWifiManager.setWifiEnabled(true);
    this.mService.startPlayToDialog(this.mPendingAction);
  }
}
