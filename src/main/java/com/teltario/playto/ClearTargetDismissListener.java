/*
 * Dismiss handler that calls the static PlayToService.clearDisconnectDialog for the stored
 * service, with null as the second argument.
 */
package com.teltario.playto;

import android.content.DialogInterface;

final class ClearTargetDismissListener
  implements DialogInterface.OnDismissListener
{
  private PlayToService mService;

  ClearTargetDismissListener(PlayToService service)
  {
    this.mService = service;
  }

  @Override
  public final void onDismiss(DialogInterface paramDialogInterface)
  {
    PlayToService.clearDisconnectDialog(this.mService, null);
  }
}
