/*
 * Routes DmrManager events to PlayToService. A renderer change or a display removal updates the
 * service's selected target, and status text is broadcast. Service connect updates multitask
 * state, and service disconnect clears the target when it is a DMR.
 */
package com.teltario.playto;


import android.util.Log;

import com.teltario.playto.export.Dmr;

final class DmrCallbackAdapter
  implements DmrManagerCallback
{
  private PlayToService mService;

  DmrCallbackAdapter(PlayToService service)
  {
    this.mService = service;
  }

  @Override
  public final void onDmrChanged(Dmr paramDmr)
  {
    this.mService.setSelectedTarget(paramDmr);
  }

  @Override
  public final void onStatusMessage(String msg)
  {
    this.mService.broadcastMessage(msg);
  }

  @Override
  public final void onDisplayRemoved()
  {
    this.mService.setSelectedTarget(null);
  }

  @Override
  public final void onServiceConnected()
  {
    Log.i("PlayToService", "mDmrManagerCallback(): onServiceConnected()");
    this.mService.updateMultitask();
  }

  @Override
  public final void onServiceDisconnected()
  {
    Log.i("PlayToService", "mDmrManagerCallback(): onServiceDisconnected()");
    // Clears only a Dmr selection, so a target of another type, such as a Wfd, stays selected when
    // the DLNA service goes away.
    if ((this.mService.selectedTarget instanceof Dmr))
      this.mService.setSelectedTarget(null);
  }
}
