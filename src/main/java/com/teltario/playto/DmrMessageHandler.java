/*
 * Handles replies from the DLNA service and writes their results into the package fields of the
 * DmrManager it holds. A binder reply completes the handshake begun by DmrServiceConnection and
 * starts a device scan. A list reply replaces the name and uuid lists, rebuilds the renderer list,
 * and disconnects if the connected renderer is gone. Messages that carry no data Bundle are
 * ignored.
 */
package com.teltario.playto;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.teltario.DLNA.DMC.DMCConstData;
import com.teltario.DLNA.DMC.IDMCService;

import java.util.ArrayList;

public final class DmrMessageHandler extends Handler
{
  private DmrManager mDmrManager;

  public DmrMessageHandler(DmrManager dmrManager)
  {
    this.mDmrManager = dmrManager;
  }

  @Override
  public final void handleMessage(Message message)
  {
    // DmrManager.release sets mContext to null, so late replies stop here instead of touching
    // cleared fields.
    if (this.mDmrManager.mContext == null)
    {
      Log.e("DmrManager", "null mContext, can not handleMessage");
    }
    else
    {
      Bundle data = message.getData();

      if (data != null)
      {
        switch (message.what)
        {
          case DMCConstData.DLNA_CMD_FEEDBACK_AIDL_BINDER:
          {
            Log.i("DmrManager", "RECEIVE: DLNA_CMD_FEEDBACK_AIDL_BINDER");

            IBinder iBinder = data.getBinder("key_aidl_binder");
            this.mDmrManager.mRemoteService = IDMCService.Stub.asInterface(iBinder);
            // Reported only once the messenger is also set, so the callback never sees a half-made
            // connection.
            if ((this.mDmrManager.mServiceMessenger != null) && (this.mDmrManager.mRemoteService != null) && (this.mDmrManager.mCallback != null))
            {
              Log.d("DmrManager", "notifyServiceConnected(): Notify PlayTo Service DLNA service has connected");
              this.mDmrManager.mCallback.onServiceConnected();
            }
            // Scans whether or not a callback is registered, so the list fills as soon as the
            // binder arrives.
            this.mDmrManager.scan();
          }
          break;
          case DMCConstData.DMC_FEEDBACK_UPDATE_DMR_LIST:
          {
            Log.i("DmrManager", "RECEIVE: DMC_FEEDBACK_UPDATE_DMR_LIST");
            if (this.mDmrManager.mDmrFriendlyNames != null)
              this.mDmrManager.mDmrFriendlyNames.clear();
            if (this.mDmrManager.mDmrUuids != null)
              this.mDmrManager.mDmrUuids.clear();
            // The manager keeps clones of the Bundle's lists rather than the lists themselves.
            this.mDmrManager.mDmrFriendlyNames = ((ArrayList)data.getStringArrayList("key_dmr_friendlyname_list").clone());
            this.mDmrManager.mDmrUuids = ((ArrayList)data.getStringArrayList("key_dmr_uuid_list").clone());

            this.mDmrManager.refreshDmrList();

            // Name and uuid are looked up separately. If the connected renderer has name "Hall"
            // and uuid "u1" and the new uuid list lacks "u1", disconnect runs even though "Hall"
            // is still listed.
            if ((this.mDmrManager.mConnectedDmr != null) && ((this.mDmrManager.mDmrFriendlyNames == null) || (this.mDmrManager.mDmrUuids == null) || (!this.mDmrManager.mDmrFriendlyNames.contains(this.mDmrManager.mConnectedDmr.getDeviceName())) || (!this.mDmrManager.mDmrUuids.contains(this.mDmrManager.mConnectedDmr.getDescriptionUrl()))))
            {
              Log.w("DmrManager", this.mDmrManager.mConnectedDmr.getFriendlyDisplayName() + " doesn't exist in DMR List, try to disconnect from this target");
              this.mDmrManager.disconnect();
            }
            // Sent after the rebuild and any disconnect, so listeners see the final state.
            if (this.mDmrManager.mCallback != null)
              this.mDmrManager.mCallback.onStatusMessage("DMR LIST HAS BEEN UPDATE");
            break;
          }
          default:
            Log.w("DmrManager", "Not handle this message, msg.what = " + message.what);
            break;
        }
      }
    }
  }
}
