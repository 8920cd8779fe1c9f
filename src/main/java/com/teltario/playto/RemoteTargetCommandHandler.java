/*
 * Serves the PlayToServiceStub interface by forwarding calls to PlayToService's WFD and DMR
 * controllers, selected target and listener list. The stub's method names do not match what they
 * do here: play rescans DMRs, pause binds and stop unbinds the DLNA service, getVolume returns the
 * WFD feature state, playUrl renames a Wfd and deselectTarget forgets a Wfd. Selecting a target is
 * skipped while the service has an active target, so disconnect must come first.
 */
package com.teltario.playto;


import android.util.Log;

import com.teltario.playto.export.Dmr;
import com.teltario.playto.export.PlayToServiceStub;
import com.teltario.playto.export.RemoteTarget;
import com.teltario.playto.export.RemoteTargetListener;
import com.teltario.playto.export.Wfd;

import java.util.List;

final class RemoteTargetCommandHandler extends PlayToServiceStub
{
  private PlayToService mService;

  RemoteTargetCommandHandler(PlayToService service)
  {
    this.mService = service;
  }

  @Override
  public final void startDiscovery()
  {
    Log.v("PlayToService", "scanRemoteTarget()");
    // Scans both kinds of target; stopDiscovery below stops only the WFD scan.
    this.mService.wfdController.startScan();
    this.mService.dmrController.scan();
  }

  @Override
  public final void stopDiscovery()
  {
    Log.v("PlayToService", "stopScanRemoteTarget()");
    this.mService.wfdController.stopScan();
  }

  @Override
  public final void play()
  {
    Log.v("PlayToService", "rescanRemoteTarget()");
    this.mService.dmrController.scan();
  }

  @Override
  public final void pause()
  {
    Log.v("PlayToService", "requestToBindDlnaService()");
    this.mService.dmrController.bindDlnaService();
  }

  @Override
  public final void stop()
  {
    // Keeps the DLNA binding while a Dmr is the selected target; in every other case it unbinds.
    if ((this.mService.selectedTarget instanceof Dmr))
    {
      Log.v("PlayToService", "Not allow unbind DlnaService because the type of select target is Dmr");
      return;
    }
    Log.v("PlayToService", "requestToUnbindDlnaService");
    this.mService.dmrController.unbindDlnaService();
  }

  @Override
  public final List getRemoteTargets()
  {
    // Only Wfd targets; the Dmr list is served by getAvailableTargets.
    return this.mService.wfdController.getWfdList();
  }

  @Override
  public final RemoteTarget getActiveTarget()
  {
    return this.mService.selectedTarget;
  }

  @Override
  public final int getVolume()
  {
    Log.v("PlayToService", "getWfdFeatureState(): " + this.mService.wfdController.getFeatureState());
    return this.mService.wfdController.getFeatureState();
  }

  @Override
  public final List getAvailableTargets()
  {
    // Returns DmrManager's live list, which refreshDmrList clears and refills, so later changes
    // show through this reference.
    return this.mService.dmrController.getDmrList();
  }

  @Override
  public final void playUrl(RemoteTarget remoteTarget, String url)
  {
    // Other target types are ignored, and the url argument is passed as the new name.
    if (remoteTarget instanceof Wfd)
      this.mService.wfdController.rename((Wfd)remoteTarget, url);
  }

  @Override
  public final void disconnect()
  {
    Log.v("PlayToService", "disconnectRemoteTarget()");
    this.mService.disconnectActiveTarget();
  }

  @Override
  public final void removeListener(RemoteTargetListener listener)
  {
    Log.v("PlayToService", "++ removeListener() listener = " + listener + " size = " + this.mService.callbacks.getRegisteredCallbackCount());
    // A null listener is ignored; the registered count is logged before and after.
    if (listener != null)
      this.mService.callbacks.unregister(listener);
    Log.v("PlayToService", "-- removeListener() listener = " + listener + " size = " + this.mService.callbacks.getRegisteredCallbackCount());
  }

  @Override
  public final void selectTarget(RemoteTarget remoteTarget)
  {
    Log.v("PlayToService", "connectRemoteTarget()");
    // A Wfd connects through the WFD controller. A Dmr becomes DmrManager's selection, which
    // reports back through onDmrChanged. Any other type, or any call while a target is active, is
    // skipped.
    if (((remoteTarget instanceof Wfd)) && (!this.mService.hasActiveTarget()))
    {
      Log.d("PlayToService", "remoteTarget is a Wfd instance. Try to connect to " + remoteTarget.getDeviceName());
      this.mService.wfdController.connect((Wfd)remoteTarget);
    }
    else if (((remoteTarget instanceof Dmr)) && (!this.mService.hasActiveTarget()))
    {
      Log.d("PlayToService", "remoteTarget is a Dmr instance. Try to connect to " + remoteTarget.getDeviceName());
      this.mService.dmrController.setSelectedDmr((Dmr)remoteTarget);
    }
    else
    {
      Log.d("PlayToService", "Skip this connect request");
    }
  }

  @Override
  public final int getStatus()
  {
    return this.mService.activeTargetStatus;
  }

  @Override
  public final void addListener(RemoteTargetListener listener)
  {
    Log.v("PlayToService", "++ setListener() listener = " + listener + " size = " + this.mService.callbacks.getRegisteredCallbackCount());

    // A null listener is ignored; the same listener object must be passed to removeListener to
    // unregister it.
    if (listener != null)
      this.mService.callbacks.register(listener);
    Log.v("PlayToService", "-- setListener() listener = " + listener + " size = " + this.mService.callbacks.getRegisteredCallbackCount());
  }

  @Override
  public final void deselectTarget(RemoteTarget remoteTarget)
  {
    // Only Wfd targets can be forgotten; other types are ignored.
    if (remoteTarget instanceof Wfd)
      this.mService.wfdController.forget((Wfd)remoteTarget);
  }
}
