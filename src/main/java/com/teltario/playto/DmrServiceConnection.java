package com.teltario.playto;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Handles the binding to the DMC service for one DmrManager.
 */
final class DmrServiceConnection
  implements ServiceConnection
{
  private DmrManager mDmrManager;

  DmrServiceConnection(DmrManager dmgManger)
  {
    this.mDmrManager = dmgManger;
  }

  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    Log.i("DmrManager", "mDMCConnection - onServiceConnected !");
    this.mDmrManager.mServiceMessenger = new Messenger(paramIBinder);
    Log.v("DmrManager", "doGetAIDLBinder()");
    // Message 10 asks for the AIDL binder, which comes back as message 11. Message 1 follows it,
    // and each send fails on its own without blocking the other.
    try
    {
      if (this.mDmrManager.mServiceMessenger != null)
      {
        Message localMessage2 = Message.obtain();
        localMessage2.what = 10;
        localMessage2.replyTo = this.mDmrManager.mMessenger;
        this.mDmrManager.mServiceMessenger.send(localMessage2);
      }
    }
    catch (RemoteException localRemoteException1)
    {
      Log.e("DmrManager", new StringBuilder("cmd failed!, cmd =").append(10).toString());
      localRemoteException1.printStackTrace();
    }
    try
    {
      if (this.mDmrManager.mServiceMessenger != null)
      {
        Message localMessage1 = Message.obtain();
        localMessage1.what = 1;
        localMessage1.replyTo = this.mDmrManager.mMessenger;
        this.mDmrManager.mServiceMessenger.send(localMessage1);
      }
    }
    catch (RemoteException localRemoteException2)
    {
      Log.e("DmrManager", new StringBuilder("cmd failed!, cmd =").append(1).toString());
      localRemoteException2.printStackTrace();
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    Log.i("DmrManager", "mDMCConnection - onServiceDisconnected !");
    // Clearing mIsBound first keeps the rebind below from unbinding again. The state is reset
    // before the callbacks run, so they see the manager as disconnected.
    this.mDmrManager.mIsBound = false;
    this.mDmrManager.mServiceMessenger = null;
    this.mDmrManager.mRemoteService = null;
    this.mDmrManager.disconnect();
    Log.d("DmrManager", "notifyServiceDisconnected(): Notify PlayTo Service DLNA service has disconnected");
    if (this.mDmrManager.mCallback != null)
      this.mDmrManager.mCallback.onServiceDisconnected();
    // Rebinds at once so the manager reconnects when the service comes back.
    this.mDmrManager.bindDlnaService();
  }
}
