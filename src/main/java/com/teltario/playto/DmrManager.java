/*
 * Tracks the DLNA renderers (DMRs) reported by the separate com.teltario.DLNA service and which of
 * them is selected. bindDlnaService binds to that service. DmrServiceConnection then sends
 * requests, and DmrMessageHandler writes the returned binder and the name and uuid lists into this
 * object's package fields. refreshDmrList rebuilds mDmrList from those lists. setSelectedDmr and
 * disconnect change the selection, rebuild the list and report through mCallback. release unbinds
 * and nulls every field, so methods that read mDmrList must not be called after it.
 */
package com.teltario.playto;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.DLNA.DMC.DMCConstData;
import com.teltario.DLNA.DMC.IDMCService;
import com.teltario.playto.export.Dmr;
import com.teltario.playto.export.RemoteTarget;
import com.teltario.playto.multitask.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class DmrManager
{
  /**
   * Stays true unless the constructor's check on the "com.teltario.DLNA" package says otherwise; when
   * false, bind and unbind do nothing.
   */
  private boolean mIsDLNAEnable = true;

  /**
   * The same instance is passed to bindService and to unbindService; Android requires the
   * connection object used to bind when unbinding.
   */
  private ServiceConnection mDmcConnection = new DmrServiceConnection(this);
  /**
   * Null until setCallback and after clearCallback or release; every use in this class, the
   * handler and the connection checks for null first.
   */
  DmrManagerCallback mCallback;
  /**
   * Set by setSelectedDmr; refreshDmrList marks the rebuilt entry whose device name equals this
   * one's as connected.
   */
  private Dmr mSelectedDmr;
  Context mContext;
  /**
   * First connected entry found by the last setSelectedDmr; DmrMessageHandler checks it against
   * each new list to detect a vanished renderer.
   */
  Dmr mConnectedDmr;
  /**
   * Set in DmrServiceConnection.onServiceConnected and null before that, after unbind and after a
   * service disconnect.
   */
  Messenger mServiceMessenger;
  /**
   * Arrives later than the messenger, in the binder reply handled by DmrMessageHandler;
   * isConnected needs both.
   */
  IDMCService mRemoteService;
  /**
   * Attached as replyTo on every request, so the service's answers reach DmrMessageHandler.
   */
  Messenger mMessenger = new Messenger(new DmrMessageHandler(this));
  /**
   * Cleared and refilled in place rather than replaced, so a reference returned by getDmrList
   * keeps showing the current contents.
   */
  private List mDmrList = new ArrayList();
  /**
   * Parallel to mDmrUuids: index i of each list describes one renderer; both stay null until the
   * first list reply.
   */
  ArrayList mDmrFriendlyNames = null;
  ArrayList mDmrUuids = null;
  /**
   * Set before the system answers the bind, so unbind works even if onServiceConnected never ran;
   * cleared on unbind and on service disconnect.
   */
  boolean mIsBound = false;

  public DmrManager(Context context)
  {
    this.mContext = context;
    this.mIsDLNAEnable = Utils.isPackageExist(this.mContext, "com.teltario.DLNA");
  }

  /**
   * Does nothing until both lists have arrived. It walks the pairs up to the shorter list, so 3
   * names and 2 uuids give 2 candidates, and drops filtered dongle names. Each remaining pair
   * becomes a Dmr that stores the uuid as its description URL, and the list is then sorted with
   * the comparator in descending order.
   */
  final void refreshDmrList()
  {
    if ((this.mDmrFriendlyNames != null) && (this.mDmrUuids != null))
    {
      Log.v("DmrManager", "refreshDmrList() size:" + this.mDmrFriendlyNames.size());
      if (this.mDmrList != null)
        this.mDmrList.clear();
      for (int i = 0; (i < this.mDmrFriendlyNames.size()) && (i < this.mDmrUuids.size()); i++)
      {
        String name = (String)this.mDmrFriendlyNames.get(i);
        String uuid = (String)this.mDmrUuids.get(i);
        // Exact match, trailing space included; any other spelling is kept.
        if (name.equals("ASUS:DMR "))
        {
          Log.w("DmrManager", "Filter out Acme Miracast Dongle V1 from DMR List, uuid = " + uuid);
          continue;
        }
        // Names made of five "_"-separated parts in this pattern belong to the V2 dongle
        String[] parts = name.split("_");
        // A name such as AB_1.2.3_4.5.6_1234_x meets every check and is dropped, while
        // AB_1.2.3_4.5.6_123_x is kept because its fourth part has three digits; the fifth part is
        // never checked.
        if ((parts.length == 5) && (parts[0].matches("[A-Z]{2}")) && (parts[1].matches("[0-9]+\\.[0-9]+\\.[0-9]+")) && (parts[2].matches("[0-9]+\\.[0-9]+\\.[0-9]+")) && (parts[3].matches("[0-9]{4,}")))
        {
          Log.w("DmrManager", "Filter out Acme Miracast Dongle V2 from DMR List, name = " + name + "\nuuid = " + uuid);
          continue;
        }
        Dmr dmr = new Dmr();
        dmr.setDeviceName(name);
        dmr.setIsAvailable(true);
        dmr.setActive(false);
        dmr.setDescriptionUrl(uuid);
        // Matching is by device name alone, so every entry with the selected name gets the
        // connected priority.
        if ((this.mSelectedDmr != null) && (this.mSelectedDmr.getDeviceName().equals(name)))
          dmr.setPriority(PlayToConstantData.REMOTE_TARGET_STATE_CONNECTED);
        this.mDmrList.add(dmr);
      }
      Collections.sort(this.mDmrList, SortTargetList.RemoteTargetComparator.decending(SortTargetList.RemoteTargetComparator.getComparator(SortTargetList.RemoteTargetComparator.STATUS_SORT, SortTargetList.RemoteTargetComparator.AVAILABLE_SORT, SortTargetList.RemoteTargetComparator.CAN_CONNECT_SORT, SortTargetList.RemoteTargetComparator.REMEMBER_SORT, SortTargetList.RemoteTargetComparator.NAME_SORT)));
    }
  }

  /**
   * Records the choice and rebuilds the list so the chosen name carries the connected priority. It
   * then takes the first connected Dmr in sorted order as mConnectedDmr and reports it through
   * onDmrChanged. Passing null, or a renderer whose name is not in the current lists, reports
   * null.
   */
  public final void setSelectedDmr(Dmr targetDmr)
  {
    this.mSelectedDmr = targetDmr;
    refreshDmrList();
    Dmr connectedDmr = null;

    Iterator it = this.mDmrList.iterator();
    while (it.hasNext())
    {
      RemoteTarget target = (RemoteTarget) it.next();
      if ((target instanceof Dmr) && (target.getPriority() == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTED))
      {
        Log.v("DmrManager", "getConnectedDmr(): find connected dmr target, name = " + target.getDeviceName() + " uuid = " + ((Dmr)target).getDescriptionUrl());
        connectedDmr = (Dmr) target;
        break;
      }
    }

    this.mConnectedDmr = connectedDmr;
    if (this.mCallback != null)
      this.mCallback.onDmrChanged(this.mConnectedDmr);
  }

  public final void setCallback(DmrManagerCallback callback)
  {
    this.mCallback = callback;
  }

  /**
   * Binding with BIND_AUTO_CREATE starts the DLNA service if it is not running; the result arrives
   * later in DmrServiceConnection.
   */
  public final void bindDlnaService()
  {
    Log.v("DmrManager", "bindDLNAservice");
    if (!this.mIsDLNAEnable)
    {
      Log.v("DmrManager", "mIsDLNAEnable is false, we won't bindDLNAservice");
    }
    else
    {
      this.mIsBound = true;
      Intent intent = new Intent();
      intent.setClassName("com.teltario.DLNA", "com.teltario.DLNA.DMC.DMCService");
      intent.setPackage("com.teltario.DLNA");
      this.mContext.bindService(intent, this.mDmcConnection, Context.BIND_AUTO_CREATE);
    }
  }

  public final void clearCallback()
  {
    this.mCallback = null;
  }

  /**
   * True only after both handshake steps: the connection callback set the messenger and the
   * handler set the binder.
   */
  public final boolean isConnected()
  {
    return (this.mServiceMessenger != null) && (this.mRemoteService != null);
  }

  public final Messenger getMessenger()
  {
    return this.mServiceMessenger;
  }

  public final IDMCService getRemoteService()
  {
    return this.mRemoteService;
  }

  /**
   * Returns the first Dmr in list order whose priority is connected or connecting, or null if
   * there is none.
   */
  public final Dmr getActiveDmr()
  {
    Iterator it = this.mDmrList.iterator();
    while (it.hasNext())
    {
      RemoteTarget target = (RemoteTarget) it.next();
      if ((target instanceof Dmr) && ((target.getPriority() == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTED) || (target.getPriority() == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTING)))
      {
        Log.v("DmrManager", "getActiveTarget(): find active dmr target, name = " + target.getDeviceName() + " uuid = " + ((Dmr)target).getDescriptionUrl() + " status = " + target.getPriority());
        return (Dmr) target;
      }
    }

    return null;
  }

  public final boolean hasConnectedDmr()
  {
    return this.mConnectedDmr != null;
  }

  /**
   * Tells the service to drop this client before unbinding. A failed send is only logged and the
   * unbind still happens. Clearing mIsBound first makes a second call do nothing.
   */
  public final void unbindDlnaService()
  {
    Log.v("DmrManager", "unbindService");
    if (!this.mIsDLNAEnable)
    {
      Log.v("DmrManager", "mIsDLNAEnable is false, we won't unbindDLNAservice");
    }
    else if (this.mIsBound)
    {
      Message message;
      this.mIsBound = false;
      try
      {
        if (this.mServiceMessenger != null)
        {
          message = Message.obtain();
          message.what = DMCConstData.CLIENT_CMD_UNREGISTER_CLIENT;
          message.replyTo = this.mMessenger;
          this.mServiceMessenger.send(message);
        }
      }
      catch (RemoteException e)
      {
        Log.e("DmrManager", new StringBuilder("cmd failed!, cmd =").append(DMCConstData.CLIENT_CMD_UNREGISTER_CLIENT).toString());
        e.printStackTrace();
      }
      this.mServiceMessenger = null;
      this.mRemoteService = null;
      this.mContext.unbindService(this.mDmcConnection);
    }
  }

  public final List getDmrList()
  {
    Log.v("DmrManager", "getDmrList() size = " + this.mDmrList.size());
    return this.mDmrList;
  }

  /**
   * Clearing the selection and rebuilding leaves no entry marked connected. The callbacks fire
   * only if a DMR was connected, so repeated calls notify once.
   */
  public final void disconnect()
  {
    this.mSelectedDmr = null;
    refreshDmrList();
    if (this.mConnectedDmr != null)
    {
      this.mConnectedDmr = null;
      if (this.mCallback != null)
      {
        this.mCallback.onDisplayRemoved();
        this.mCallback.onStatusMessage("DISCONNECT FROM DMR");
      }
    }
  }

  public final void release()
  {
    Log.v("DmrManager", "Release DmrManager");

    // Unbinding needs mContext, so it runs before the context is cleared.
    unbindDlnaService();
    // With mContext null, DmrMessageHandler drops any reply that is still queued.
    this.mContext = null;
    this.mSelectedDmr = null;
    this.mConnectedDmr = null;
    this.mCallback = null;
    this.mServiceMessenger = null;
    this.mRemoteService = null;
    this.mDmrList = null;
    this.mDmrFriendlyNames = null;
    this.mDmrUuids = null;
    this.mMessenger = null;
  }

  /**
   * Does nothing before the connection callback has set the messenger; any reply goes to
   * mMessenger and so to DmrMessageHandler.
   */
  public final void scan()
  {
    Log.v("DmrManager", "scan()");
    Log.v("DmrManager", "doGetAllSourceDevices()");
    try
    {
      if (this.mServiceMessenger != null)
      {
        Message message = Message.obtain();
        message.what = DMCConstData.DEVICES_CMD_REFRESH_ALL_DEVICES;
        message.replyTo = this.mMessenger;
        this.mServiceMessenger.send(message);
      }
    }
    catch (RemoteException e)
    {
      Log.e("DmrManager", new StringBuilder("cmd failed!, cmd =").append(DMCConstData.DEVICES_CMD_REFRESH_ALL_DEVICES).toString());
      e.printStackTrace();
    }
  }
}
