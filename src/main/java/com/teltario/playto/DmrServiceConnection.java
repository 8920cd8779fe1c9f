/*
 * Receives bind results for the DLNA service on behalf of DmrManager. On connect it wraps the
 * binder in a Messenger and sends two requests, both carrying the manager's reply messenger: first
 * for the AIDL binder, then to register as a client. On disconnect it clears the manager's
 * connection fields, disconnects any renderer, notifies the callback and binds again.
 */
package com.teltario.playto;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.DLNA.DMC.DMCConstData;

final class DmrServiceConnection
  implements ServiceConnection
{
  private DmrManager mDmrManager;

  DmrServiceConnection(DmrManager dmrManager)
  {
    this.mDmrManager = dmrManager;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service)
  {
    Log.i("DmrManager", "mDMCConnection - onServiceConnected !");
    this.mDmrManager.mServiceMessenger = new Messenger(service);
    Log.v("DmrManager", "doGetAIDLBinder()");
    try
    {
      if (this.mDmrManager.mServiceMessenger != null)
      {
        Message message = Message.obtain();
        message.what = DMCConstData.CLIENT_CMD_GET_AIDL_BINDER;
        message.replyTo = this.mDmrManager.mMessenger;
        this.mDmrManager.mServiceMessenger.send(message);
      }
    }
    catch (RemoteException e)
    {
      Log.e("DmrManager", new StringBuilder("cmd failed!, cmd =").append(DMCConstData.CLIENT_CMD_GET_AIDL_BINDER).toString());
      e.printStackTrace();
    }
    // The register request is sent even if the binder request failed, because each send has its
    // own try block.
    try
    {
      if (this.mDmrManager.mServiceMessenger != null)
      {
        Message message = Message.obtain();
        message.what = DMCConstData.CLIENT_CMD_REGISTER_CLIENT;
        message.replyTo = this.mDmrManager.mMessenger;
        this.mDmrManager.mServiceMessenger.send(message);
      }
    }
    catch (RemoteException e)
    {
      Log.e("DmrManager", new StringBuilder("cmd failed!, cmd =").append(DMCConstData.CLIENT_CMD_REGISTER_CLIENT).toString());
      e.printStackTrace();
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    Log.i("DmrManager", "mDMCConnection - onServiceDisconnected !");
    this.mDmrManager.mIsBound = false;
    this.mDmrManager.mServiceMessenger = null;
    this.mDmrManager.mRemoteService = null;
    // Runs before onServiceDisconnected, so the callback sees the renderer already cleared and has
    // already had onDisplayRemoved if one was connected.
    this.mDmrManager.disconnect();
    Log.d("DmrManager", "notifyServiceDisconnected(): Notify PlayTo Service DLNA service has disconnected");
    if (this.mDmrManager.mCallback != null)
      this.mDmrManager.mCallback.onServiceDisconnected();
    // Rebinds at once; bindDlnaService sets mIsBound again and does nothing if the DLNA package is
    // absent.
    this.mDmrManager.bindDlnaService();
  }
}
