/*
 * Forwards WfdManager events to PlayToService. An added display becomes the selected target and a
 * removal clears it. A status change updates the foreground service before the status text is
 * broadcast.
 */
package com.teltario.playto;

import com.teltario.playto.export.Wfd;

final class WfdCallbackAdapter
  implements WfdManager.WfdManagerCallback
{
  private PlayToService mService;

  WfdCallbackAdapter(PlayToService service)
  {
    this.mService = service;
  }

  @Override
  public final void onDisplayAdded(Wfd paramWfd)
  {
    this.mService.setSelectedTarget(paramWfd);
  }

  @Override
  public final void onDisplayStatusChanged(String paramString)
  {
    this.mService.updateForegroundService();
    this.mService.broadcastMessage(paramString);
  }

  @Override
  public final void onDisplayRemoved()
  {
    this.mService.setSelectedTarget(null);
  }
}
