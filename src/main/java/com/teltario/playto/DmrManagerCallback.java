/*
 * Receives DmrManager's events: renderer change or removal, status text, and the DLNA service
 * connecting or disconnecting.
 */
package com.teltario.playto;

import com.teltario.playto.export.Dmr;

public abstract interface DmrManagerCallback
{
  public abstract void onDmrChanged(Dmr paramDmr);

  public abstract void onDisplayRemoved();

  public abstract void onStatusMessage(String paramString);

  public abstract void onServiceConnected();

  public abstract void onServiceDisconnected();
}
