/*
 * Answers remote queries for media player binders from the service's multitask session. Command 10
 * creates a player, and command 11 looks one up from the request Bundle. Either way, a player that
 * is found is returned as a binder under key_bundle_binder.
 */
package com.teltario.playto;

import android.os.Bundle;
import android.util.Log;

import com.teltario.playto.export.MultitaskServiceStub;
import com.teltario.playto.export.RemoteMediaPlayerBase;

final class RemotePlayerCommandHandler extends MultitaskServiceStub
{
  private PlayToService mService;

  RemotePlayerCommandHandler(PlayToService playToService)
  {
    this.mService = playToService;
  }

  @Override
  public final Bundle queryState(int cmd, Bundle request)
  {
    // Stays null for other commands, a missing session or request, or no player, so callers must
    // handle a null Bundle.
    Bundle result = null;
    switch (cmd)
    {
    default:
      break;
    case 10:
      Log.v("PlayToService", "CMD_CREATE_REMOTEPLAYER");
      if (this.mService.multitaskSession != null)
      {
        RemoteMediaPlayerBase player = this.mService.multitaskSession.createRemotePlayer();
        if (player != null)
        {
          result = new Bundle();
          result.putBinder("key_bundle_binder", player);
        }
      }
      break;
    case 11:
      Log.v("PlayToService", "CMD_GET_REMOTEPLAYER");
      if ((request == null) || (this.mService.multitaskSession == null))
        break;
      RemoteMediaPlayerBase player = this.mService.multitaskSession.findRemoteStub(request);
      if (player != null)
      {
          result = new Bundle();
        result.putBinder("key_bundle_binder", player);
      }
    }
    return result;
  }
}
