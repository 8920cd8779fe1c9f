/*
 * Dialog button handler that calls disconnectActiveTarget on the stored PlayToService, whichever
 * button or dialog raised the click.
 */
package com.teltario.playto;

import android.content.DialogInterface;

final class DisconnectClickListener
  implements DialogInterface.OnClickListener
{
  private PlayToService mService;

  DisconnectClickListener(PlayToService service)
  {
    this.mService = service;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.mService.disconnectActiveTarget();
  }
}
