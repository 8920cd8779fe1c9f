/*
 * Keeps a sorted list of Wi-Fi Display sinks built from the cached WifiDisplayStatus. It also
 * forwards scan, connect, disconnect, rename and forget requests to DisplayManager by device
 * address. The constructor registers a display listener and a status-change receiver; both refresh
 * the status, rebuild the list in place and notify the one optional callback set with setListener.
 * The active display becomes an Amd instead of a plain Wfd when AMD is enabled and a non-empty
 * UUID is available. release() unregisters both hooks and nulls the fields, after which the other
 * methods cannot be used.
 */
package com.teltario.playto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.display.WifiDisplay;
import android.hardware.display.WifiDisplayStatus;
import android.view.Display;

import com.teltario.playto.export.Amd;
import com.teltario.playto.export.RemoteTarget;
import com.teltario.playto.export.Wfd;
import com.teltario.playto.multitask.AsusDisplayManagerHelper;
import com.teltario.playto.multitask.Configure;
import com.teltario.playto.multitask.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WfdManager {

    private final static String TAG = "WfdManager";
    private Context mContext;
    private DisplayManager mDisplayManager;
    private WifiDisplayStatus mWifiDisplayStatus;
    private WifiDisplayListener mDisplayListener;
    /**
     * This is the connected target as of construction or the last wifi display addition.
     * onDisplayRemoved matches its display id, and status broadcasts alone do not update it.
     */
    private Wfd mConnectedWfd;
    private Wfd mConnectingTarget;
    /**
     * The list is cleared and refilled in place. Because getWfdList can return this same object,
     * callers holding it see later rebuilds and clears.
     */
    private List<RemoteTarget> mWfdTargetList = new ArrayList<RemoteTarget>();
    private WfdManagerCallback mWfdManagerCallback;
    /**
     * This flag is read once at construction and used by getWfdUuid. isAmd checks Configure again
     * on every call.
     */
    private boolean mIsAMDEnable = true;

    /**
     * The order matters. The status must be fetched before refreshWfdList reads it, and the list
     * must be built before getConnectedTarget scans it. A null handler makes display callbacks run
     * on the calling thread's looper.
     */
    public WfdManager(Context context){
        Log.v(TAG, "Create WfdManager");
        mContext = context;
        mIsAMDEnable = Configure.isAMDEnable(context);
        mDisplayManager = (DisplayManager)mContext.getSystemService(Context.DISPLAY_SERVICE);
        mWifiDisplayStatus = mDisplayManager.getWifiDisplayStatus();
        mDisplayListener = new WifiDisplayListener();
        mDisplayManager.registerDisplayListener(mDisplayListener, null);
        refreshWfdList();
        mConnectedWfd=getConnectedTarget();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(DisplayManager.ACTION_WIFI_DISPLAY_STATUS_CHANGED);
        context.registerReceiver(mWfdReceiver, filter);
    }

    /**
     * onDisplayAdded receives the connected target, or null if none was found after the rebuild.
     */
    public interface WfdManagerCallback {
        void onDisplayAdded(Wfd activeWfd);
        void onDisplayRemoved();
        void onDisplayStatusChanged(String message);
    }

    public void setListener(WfdManagerCallback cb){
        mWfdManagerCallback=cb;
    }

    public void removeListener(){
        mWfdManagerCallback=null;
    }

    /**
     * This also replaces the cached status, but it does not rebuild the target list.
     */
    public int getFeatureState(){
        mWifiDisplayStatus = mDisplayManager.getWifiDisplayStatus();
        return mWifiDisplayStatus.getFeatureState();
    }

    public void startScan(){
        Log.v(TAG, "startScan()");
        mDisplayManager.startWifiDisplayScan();
    }

    public void stopScan(){
        Log.v(TAG, "stopScan()");
        mDisplayManager.stopWifiDisplayScan();
    }

    /**
     * The request is made by device address only. The list changes only when a later status
     * broadcast or display callback rebuilds it.
     */
    public void connect(Wfd wfd){
        mDisplayManager.connectWifiDisplay(wfd.getDeviceAddress()); 
    }

    public void disconnect(){
        mDisplayManager.disconnectWifiDisplay();
    }

    public void rename(Wfd wfd, String alias){
        mDisplayManager.renameWifiDisplay(wfd.getDeviceAddress(), alias);
    }

    public void forget(Wfd wfd){
        mDisplayManager.forgetWifiDisplay(wfd.getDeviceAddress());
    }

    /**
     * This returns null when AMD is disabled, when the helper does not support the UUID call, or
     * when the UUID is null or empty. The empty case is normalised to null so that isAmd's
     * non-null test rejects it.
     */
    private String getWfdUuid(){
        String uuid = null;
        if (mIsAMDEnable && AsusDisplayManagerHelper.sIsSupportUUIDMethod) {
            uuid = AsusDisplayManagerHelper.getWifiDisplayUuid(mDisplayManager);
            if (uuid != null) {
                if (uuid.isEmpty()) {
                    Log.v(TAG,"uuid.isEmpty, reset uuid = null");
                    uuid = null;
                }
            }
        }
        Log.v(TAG, "getWfdUuid: " + uuid);
        return uuid;
    }
    
    private Display getDisplayById(int id){
        return mDisplayManager.getDisplay(id);
    }

    /**
     * The list is sorted by descending priority, so a connected target (2) is found before a
     * connecting one (1) when both exist. Null means neither state is present.
     */
    public Wfd getActiveTarget()
    {
        Wfd wfd = null;
        for (RemoteTarget target : mWfdTargetList) {
            if (target instanceof Wfd
                    && (target.getPriority() == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTED
                    || target.getPriority() == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTING)) {
                Log.d(TAG,"getActiveTarget(): find active wfd target, name = " + target.getDeviceName() + " status = " + target.getPriority());
                wfd = (Wfd)target;
                break;
            }
        }
        return wfd;
    }

    public boolean hasActiveWfdTarget()
    {
        for (RemoteTarget target : mWfdTargetList) {
            if (target instanceof Wfd
                    && (target.getPriority() == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTED || target.getPriority() == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTING)) {
                Log.d(TAG,"hasActiveWfd(): find active wfd target, name = " + target.getDeviceName());
                return true;
            }
        }
        return false;
    }
    
    /**
     * This matches only the connecting state (1), and it returns the first such Wfd in sorted
     * order.
     */
    private Wfd getConnectingTarget() {
        Wfd wfd = null;
        for (RemoteTarget target : mWfdTargetList) {
            if (target instanceof Wfd
                    && target.getPriority() == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTING) {
                Log.d(TAG,"getConnectingTarget(): find connecting wfd target, name = " + target.getDeviceName());
                wfd = (Wfd)target;
                break;
            }
        }
        return wfd;
    }

    /**
     * Because connected targets sort first, this finds a connected Wfd at the head of the list, or
     * returns null if none exists.
     */
    public Wfd getConnectedTarget() {
        Wfd wfd = null;
        for (RemoteTarget target : mWfdTargetList) {
            if (target instanceof Wfd
                    && target.getPriority() == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTED) {
                Log.d(TAG,"getConnectedWfd(): find connected wfd target, name = " + target.getDeviceName() + " displayId = "+ ((Wfd)target).getDisplayId());
                wfd = (Wfd)target;
                break;
            }
        }
        return wfd;
    }

    /**
     * Only the active display can qualify, and only while it is connected, has a UUID and AMD is
     * enabled in Configure. Every other entry becomes a plain Wfd.
     */
    private boolean isAmd(WifiDisplay wifiDisplay) {
        return (mWifiDisplayStatus.getActiveDisplayState() == WifiDisplayStatus.DISPLAY_STATE_CONNECTED)
                && wifiDisplay.equals(mWifiDisplayStatus.getActiveDisplay())
                && getWfdUuid() != null
                && Configure.isAMDEnable(mContext);
    }
   
    
    /**
     * The disconnect check runs first because hasActiveWfdTarget still needs mWfdTargetList and
     * mDisplayManager. Both are nulled afterwards.
     */
    public void release(){
        Log.v(TAG, "Release WfdManager");
        if(hasActiveWfdTarget()) disconnect();
        mContext.unregisterReceiver(mWfdReceiver);
        mDisplayManager.unregisterDisplayListener(mDisplayListener);
        mContext = null;
        mConnectedWfd=null;
        mWfdManagerCallback=null;
        mDisplayManager = null;
        mDisplayListener = null;
        mWifiDisplayStatus = null;
        mWfdTargetList = null;
    }
   
    /**
     * The null guard keeps clearing harmless after release() has set the list to null.
     */
    private void clearList(List<RemoteTarget> list){
        if (list != null)  list.clear();
    }

    /**
     * This reads mWifiDisplayStatus, so callers refresh the status before calling it. If
     * getDisplays() returns null, the list stays empty and no sort happens.
     */
    private void refreshWfdList()
    {
        Log.v(TAG, "refreshWfdList()");
        clearList(mWfdTargetList);
        WifiDisplay[] displays = mWifiDisplayStatus.getDisplays();
        if (displays != null)
        {
            for (WifiDisplay d : displays)
            {
                Wfd wfd;
                if (isAmd(d)) {
                    wfd = new Amd();
                } else {
                    wfd = new Wfd();
                }
                wfd.setDeviceName(d.getDeviceName());
                wfd.setDeviceAddress(d.getDeviceAddress());
                wfd.setFriendlyName(d.getDeviceAlias());
                wfd.setCanConnect(d.canConnect());
                wfd.setIsRemembered(d.isRemembered());
                wfd.setIsAvailable(d.isAvailable());
                // Only the active display gets a priority; it is set to the active state whether
                // that is connecting or connected. A display id is attached only when the display
                // is connected and a wifi-type Display exists, because getDisplayId returns -1
                // otherwise.
                if (d.equals(mWifiDisplayStatus.getActiveDisplay()))
                {
                    int displayState = mWifiDisplayStatus.getActiveDisplayState();
                    int displayId = getDisplayId();
                    if (displayState==WifiDisplayStatus.DISPLAY_STATE_CONNECTED && displayId != -1) {
                        wfd.setDisplayId(displayId);
                    }
                    wfd.setPriority(displayState);
                }
                if (wfd instanceof Amd) {
                    ((Amd)wfd).setDmrUuid(getWfdUuid());
                }
                mWfdTargetList.add(wfd);
            }
            // The keys apply in order: status high to low, then available first, then can-connect
            // first, then remembered first, then name. For example, two unconnected, available
            // sinks where only A can connect end up with A first, and the name is never compared.
            Collections.sort(mWfdTargetList, SortTargetList.RemoteTargetComparator.decending(SortTargetList.RemoteTargetComparator.getComparator(
                    SortTargetList.RemoteTargetComparator.STATUS_SORT,
                    SortTargetList.RemoteTargetComparator.AVAILABLE_SORT,
                    SortTargetList.RemoteTargetComparator.CAN_CONNECT_SORT,
                    SortTargetList.RemoteTargetComparator.REMEMBER_SORT,
                    SortTargetList.RemoteTargetComparator.NAME_SORT)));
        }
    }
      
    /**
     * This returns the id of the first TYPE_WIFI display that DisplayManager reports, or -1 when
     * there is none.
     */
    private int getDisplayId() {
        Display[] validDisplays = mDisplayManager.getDisplays();
        for (Display d : validDisplays) {
            if (d.getType() == Display.TYPE_WIFI)
            {
                Log.d(TAG, "find connected wfd target, id = " + d.getDisplayId());
                return d.getDisplayId();
            }
        }
        return -1;
    }

    /**
     * There are three outcomes. With the feature off, the shared list is cleared and returned
     * empty. With a target connected, a new one-element list holding only that target is returned.
     * Otherwise the shared list itself is returned.
     */
    public List<RemoteTarget> getWfdList(){
        Log.v(TAG, "getWfdList() size = " + mWfdTargetList.size()+"");
        int featureState = mWifiDisplayStatus.getFeatureState();
        if (featureState != WifiDisplayStatus.FEATURE_STATE_ON) {
            Log.w(TAG, "Return an empty list since featureState = " + featureState);
            clearList(mWfdTargetList);
            return mWfdTargetList;
        }
        if (getConnectedTarget()!=null){
            Wfd connectedWfd=getConnectedTarget();
            List<RemoteTarget> connectedList= new ArrayList<RemoteTarget>();
            connectedList.add(connectedWfd);
            return connectedList;
        }
        return mWfdTargetList;
    }

    /**
     * Callbacks arrive on the looper of the thread that constructed the manager, and they share
     * the manager's fields with the broadcast receiver.
     */
    public class WifiDisplayListener implements DisplayManager.DisplayListener{

        @Override
        public void onDisplayAdded(int displayId) {
            Log.i(TAG, "onDisplayAdded displayId = " + displayId);
            // getDisplay returns null if the display is already gone.
            Display display = getDisplayById(displayId);
            // Non-wifi displays are ignored. The status is read again from DisplayManager so that
            // the rebuilt list, and the display id it attaches, include the newly added display.
            if (display != null && display.getType() == Display.TYPE_WIFI)
            {
                mWifiDisplayStatus = mDisplayManager.getWifiDisplayStatus();
                refreshWfdList();
                mConnectedWfd=getConnectedTarget();
                if (mWfdManagerCallback != null)
                {
                    mWfdManagerCallback.onDisplayAdded(mConnectedWfd);
                }
            }
        }

        @Override
        public void onDisplayChanged(int displayId) {
        }

        /**
         * The callback fires only when the removed id matches the cached connected target. The
         * list and mConnectedWfd are left unchanged here.
         */
        @Override
        public void onDisplayRemoved(int displayId) {
            Log.i(TAG, "onDisplayRemoved displayId = " + displayId);
            if (mConnectedWfd != null
                    && displayId == mConnectedWfd.getDisplayId()){
                if (mWfdManagerCallback != null)
                {
                    mWfdManagerCallback.onDisplayRemoved();
                }
            }
        }

    }

    /**
     * The status is taken from the broadcast extra rather than queried. The list is rebuilt before
     * the callback runs, so the callback can read the new list; mConnectedWfd is not updated here.
     */
    private final BroadcastReceiver mWfdReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive(): intent = " + intent);
            if(intent.getAction()
                    .equals(DisplayManager.ACTION_WIFI_DISPLAY_STATUS_CHANGED)){
                mWifiDisplayStatus =
                        intent.getParcelableExtra(DisplayManager.EXTRA_WIFI_DISPLAY_STATUS);
                Log.v(TAG, mWifiDisplayStatus.toString());
                refreshWfdList();
                if (mWfdManagerCallback!=null){
                    mWfdManagerCallback.onDisplayStatusChanged("WIFI DISPLAY STATUS CHANGED");
                }
            }
        }
    };
}
