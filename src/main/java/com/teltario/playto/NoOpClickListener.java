/*
 * Click handler that ignores both the click and the service passed to its constructor.
 */
package com.teltario.playto;

import android.content.DialogInterface;

final class NoOpClickListener
  implements DialogInterface.OnClickListener
{
  NoOpClickListener(PlayToService service)
  {
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
  }
}
