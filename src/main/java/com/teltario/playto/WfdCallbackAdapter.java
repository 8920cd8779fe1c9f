package com.teltario.playto;

import com.teltario.playto.export.Wfd;

/**
 * Passes Wi-Fi Display events on to PlayToService.
 */
final class WfdCallbackAdapter
  implements WfdListener
{
  private PlayToService mService;

  WfdCallbackAdapter(PlayToService paramPlayToService)
  {
    this.mService = paramPlayToService;
  }

  @Override
  public final void onWfdChanged(Wfd paramWfd)
  {
    this.mService.setSelectedTarget2(paramWfd);
  }

  @Override
  public final void onStatusMessage(String paramString)
  {
    // The foreground service state is updated before listeners hear the message.
    this.mService.updateForegroundService2();
    this.mService.broadcastMessage(paramString);
  }

  @Override
  public final void onDisplayRemoved()
  {
    this.mService.setSelectedTarget2(null);
  }
}
