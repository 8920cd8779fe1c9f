/*
 * Dialog button handler that ignores which button was pressed and cancels the dialog, so that
 * dialog's cancel listener runs.
 */
package com.teltario.playto;

import android.content.DialogInterface;

final class CancelDialogClickListener
  implements DialogInterface.OnClickListener
{
  CancelDialogClickListener(PlayToService service)
  {
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.cancel();
  }
}
