/*
 * Dismiss handler that calls the static PlayToService.clearWifiDisableDialog for the stored
 * service, with null as the second argument.
 */
package com.teltario.playto;

import android.content.DialogInterface;

final class ClearPendingDismissListener
  implements DialogInterface.OnDismissListener
{
  private PlayToService mService;

  ClearPendingDismissListener(PlayToService service)
  {
    this.mService = service;
  }

  @Override
  public final void onDismiss(DialogInterface paramDialogInterface)
  {
    PlayToService.clearWifiDisableDialog(this.mService, null);
  }
}
