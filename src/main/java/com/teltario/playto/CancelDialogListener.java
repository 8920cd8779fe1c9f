/*
 * Forwards a dialog's cancel event to the PlayToService given at construction by calling its
 * stopServiceIfIdle method.
 */
package com.teltario.playto;

import android.content.DialogInterface;

final class CancelDialogListener
  implements DialogInterface.OnCancelListener
{
  private PlayToService mService;

  CancelDialogListener(PlayToService service)
  {
    this.mService = service;
  }

  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    this.mService.stopServiceIfIdle();
  }
}
