/*
 * Android service that owns the current PlayTo connection to a Wfd or Dmr target through a
 * WfdManager and a DmrManager, whose listeners are adapters built around this service.
 * setSelectedTarget is the hub: it sends analytics, shows a toast, starts or stops the multitask
 * session, refreshes the foreground notification and sticky status broadcast, and notifies
 * registered RemoteTargetListener callbacks. Clients bind through a Messenger and get stub binders
 * or status in reply messages. onStartCommand turns intent actions into disconnects, system-alert
 * dialogs or the PlayTo dialog. The service stops itself once no target is connected and no
 * callback is registered.
 */
package com.teltario.playto;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteCallbackList;
import android.text.Html;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltario.playto.export.Dmr;
import com.teltario.playto.export.MultitaskServiceStub;
import com.teltario.playto.export.PlayToServiceStub;
import com.teltario.playto.export.RemoteTarget;
import com.teltario.playto.export.RemoteTargetListener;
import com.teltario.playto.export.Wfd;
import com.teltario.playto.notification.MultitaskService;
import com.teltario.playto.notification.PlaybackCallback;

public class PlayToService
    extends Service
{

    /**
     * The target treated as connected; only setSelectedTarget assigns it, apart from onDestroy
     * nulling it.
     */
    RemoteTarget selectedTarget;
    /**
     * Priority of the target shown in the foreground notification, or
     * REMOTE_TARGET_STATE_NOT_CONNECTED after stopForegroundState; stopServiceIfIdle decides from
     * it.
     */
    int activeTargetStatus;
    PlayToMessageHandler messageHandler;
    /**
     * Destination of the bare photo feedback messages sent by sendClientEvent102, 103 and 104.
     */
    Messenger mPlayToClientMessenger;
    WfdManager wfdController;
    DmrManager dmrController;
    private Notification.Builder mNotificationBuilder;
    /**
     * Together with wifiDisableDialog, lets at most one dialog of each kind show: onStartCommand
     * checks them before building one, and clearDisconnectDialog, clearWifiDisableDialog and
     * onDestroy reset them.
     */
    AlertDialog disconnectDialog;
    AlertDialog wifiDisableDialog;
    /**
     * Created in onCreate; setSelectedTarget and the multitask session send their analytics
     * through it.
     */
    private PlayToAnalyticsTracker mAnalyticsTracker;
    Context mContext;
    private Messenger mMessenger;
    WifiManager mWifiManager;
    /**
     * Registered RemoteTargetListener callbacks; together with activeTargetStatus, their count
     * decides whether the service stops itself.
     */
    RemoteCallbackList callbacks;
    /**
     * Created by updateMultitask for a connected Dmr target and released by stopMultitask.
     */
    MultitaskService multitaskSession;
    final PlayToServiceStub playToStub;
    final MultitaskServiceStub clientStub;
    private WfdManager.WfdManagerCallback mWfdListener;
    private DmrManagerCallback mDmrListener;
    private PlaybackCallback mMultitaskCallbackAdapter;
    /**
     * Wall-clock time when the current connection started, or 0 when none is being timed.
     */
    private long connectStartTimeMs;

    public PlayToService()
    {
        callbacks = new RemoteCallbackList();
        multitaskSession = null;
        playToStub = new RemoteTargetCommandHandler(this);
        clientStub = new RemotePlayerCommandHandler(this);
        mWfdListener = new WfdCallbackAdapter(this);
        mDmrListener = new DmrCallbackAdapter(this);
        mMultitaskCallbackAdapter = new MediaEventAdapter(this);
        connectStartTimeMs = 0L;
    }

    static AlertDialog clearDisconnectDialog(PlayToService playtoservice, AlertDialog alertdialog)
    {
        // Clearing the reference lets onStartCommand build a new disconnect dialog; the method
        // always returns null.
        playtoservice.disconnectDialog = null;
        return null;
    }

    // Hands the multitask client binder to the given messenger.
    static void sendClientBinder(PlayToService playtoservice, Messenger messenger)
    {
        Message message = Message.obtain();
        message.what = PlayToConstantData.CMD_FEEDBACK_AIDL_BINDER;
        Bundle bundle = new Bundle();
        // Both binder replies use the same what code and bundle key and differ only in which
        // stub's binder is packed.
        bundle.putBinder("key.aidl.binder", playtoservice.clientStub.asBinder());
        message.setData(bundle);
        try
        {
            messenger.send(message);
        }
        catch(Exception exception)
        {
            // A failed send is only logged; the caller gets no signal.
            exception.printStackTrace();
        }
    }

    /**
     * Moves to a new selected target, or to none when remotetarget is null, in three passes. First
     * comes a prefer_sink analytics event, then a connectivity_time timing, then the state change
     * itself. Analytics fire only on a real transition between no target and some target.
     * Switching from one target to another, or repeating the current state, logs "ignore duplicate
     * event" instead. The analytics passes read the old selectedTarget, so they must run before it
     * is reassigned below.
     */
    final void setSelectedTarget(RemoteTarget remotetarget)
    {
        Log.v("PlayToService", String.format("currentTarget: %s, newTarget: %s", new Object[] {
            selectedTarget, remotetarget
        }));
        String s;
        if(remotetarget == null)
        {
            s = "disconnect";
        } else
        {
            s = "connect";
        }
        Log.v("PlayToService", (new StringBuilder()).append("analyticsPerferSink: ").append(s).toString());
        if(selectedTarget == null && remotetarget != null)
        {
            if(remotetarget instanceof Wfd)
            {
                mAnalyticsTracker.sendEvent("prefer_sink", "connected", "wfd", null);
            } else
            if(remotetarget instanceof Dmr)
            {
                mAnalyticsTracker.sendEvent("prefer_sink", "connected", "dmr", null);
            } else
            {
                Log.e("PlayToService", "Failed to analyticsPerferSink: connect to unknown sink");
            }
        } else
        if(selectedTarget != null && remotetarget == null)
        {
            if(selectedTarget instanceof Wfd)
            {
                mAnalyticsTracker.sendEvent("prefer_sink", "disconnected", "wfd", null);
            } else
            if(selectedTarget instanceof Dmr)
            {
                mAnalyticsTracker.sendEvent("prefer_sink", "disconnected", "dmr", null);
            } else
            {
                Log.e("PlayToService", "Failed to analyticsPerferSink: disconnect to unknown sink");
            }
        } else
        {
            Log.v("PlayToService", "ignore duplicate event");
        }
        Log.v("PlayToService", (new StringBuilder()).append("analyticsConnectivityTime: ").append(s).toString());
        long l = System.currentTimeMillis();
        // A connect stamps the start time, and the matching disconnect sends the elapsed
        // milliseconds and resets the stamp. Example: a connect at 1000 and a disconnect at 61000
        // send 60000, labelled miracast or dmr.
        if(selectedTarget == null && remotetarget != null)
        {
            connectStartTimeMs = l;
        } else
        if(selectedTarget != null && remotetarget == null)
        {
            long diff;
            // Without a recorded start, the timing is sent as 0 rather than as a span counted from
            // the epoch.
            if(connectStartTimeMs != 0L)
            {
                diff = l - connectStartTimeMs;
                connectStartTimeMs = 0L;
            } else
            {
                diff = 0L;
            }
            Log.v("PlayToService", (new StringBuilder()).append("diffTimeMs: ").append(diff).toString());
            if(selectedTarget instanceof Wfd)
            {
                mAnalyticsTracker.sendTiming("connectivity_time", Long.valueOf(diff), "miracast", "multitask_unchecked");
            } else
            if(selectedTarget instanceof Dmr)
            {
                mAnalyticsTracker.sendTiming("connectivity_time", Long.valueOf(diff), "dmr", null);
            } else
            {
                Log.e("PlayToService", "Failed to analyticsPerferSink: disconnect to unknown sink");
            }
        } else
        {
            Log.v("PlayToService", "ignore duplicate event");
        }
        if(remotetarget == null)
        {
            Log.d("PlayToService", "setSelectedTarget(): set selected target as null");
            // The toast appears only when something was actually connected, but the multitask
            // session, the foreground state and then the clients are refreshed on every null call.
            if(selectedTarget != null)
            {
                selectedTarget = null;
                showConnectionToast();
            }
            updateMultitask();
            updateForegroundService();
            broadcastStatusToClients();
            // Only the null path ends here: after a disconnect, the service may have nothing left
            // to serve.
            stopServiceIfIdle();
            return;
        }

        if (remotetarget instanceof Wfd) {
            Log.v("PlayToService", "setSelectedTarget is Wfd");
            // Selecting a Wfd calls unbindDlnaService before the same-target check, so it happens
            // even when that Wfd is already selected.
            dmrController.unbindDlnaService();
        } else if (remotetarget instanceof Dmr) {
            Log.v("PlayToService", "setSelectedTarget is Dmr");
        } else {
            Log.e("PlayToService", "setSelectedTarget is Unknown");
        }

        // A first or different target triggers the full refresh; reselecting the same target per
        // isSameTarget changes nothing, so repeated connect reports do not repeat the toast or
        // broadcasts.
        if (selectedTarget == null || !selectedTarget.isSameTarget(remotetarget))
        {
            Log.d("PlayToService", (new StringBuilder()).append("setSelectedTarget(): set ").append(remotetarget.getDeviceName()).append(" as selected target").toString());
            selectedTarget = remotetarget;
            showConnectionToast();
            updateMultitask();
            updateForegroundService();
            broadcastStatusToClients();
            // Each listener gets this text through onMessage after onConnected has already been
            // delivered.
            broadcastMessage((new StringBuilder()).append("CONNECTED TO ").append(remotetarget.getDeviceName()).toString());
        }
    }

    private boolean hasActiveDmrTarget()
    {
        Log.v("PlayToService", (new StringBuilder()).append("hasActiveDmrTarget(): ").append(dmrController.hasConnectedDmr()).toString());
        return dmrController.hasConnectedDmr();
    }

    private boolean hasActiveWfdTarget()
    {
        Log.v("PlayToService", (new StringBuilder()).append("hasActiveWfdTarget(): ").append(wfdController.hasActiveWfdTarget()).toString());
        return wfdController.hasActiveWfdTarget();
    }

    final boolean hasActiveTarget()
    {
        Log.v("PlayToService", (new StringBuilder()).append("hasActiveTarget(): ").append(hasActiveWfdTarget()).append(" || ").append(hasActiveDmrTarget()).toString());
        // True when either controller reports an active target. In the return, a true Wfd answer
        // skips the Dmr query, though the log line above queries both.
        return hasActiveWfdTarget() || hasActiveDmrTarget();
    }

    private void showConnectionToast()
    {
        // Reads selectedTarget, so callers set or clear it first and the toast reflects the state
        // after the change.
        Toast.makeText(mContext, selectedTarget != null ? R.string.play_to_is_connected : R.string.play_to_is_disconnected, Toast.LENGTH_LONG).show();
    }

    /**
     * Keeps the multitask session in line with the selection. No target or a Wfd target stops it.
     * A Dmr target starts one only once dmrController.isConnected() is true, and an existing
     * session is kept rather than rebuilt. A Dmr selected before that point gets no session here,
     * and a later call must start it.
     */
    final void updateMultitask()
    {
        Log.v("PlayToService", "updateMultitask");
        if(selectedTarget == null)
        {
            Log.v("PlayToService", "null mSelectedTarget, stopMultitask");
            stopMultitask();
        } else
        if(selectedTarget instanceof Wfd)
        {
            Log.v("PlayToService", "mSelectedTarget is Wfd, stopMultitask");
            stopMultitask();
        } else
        if(selectedTarget instanceof Dmr)
        {
            Log.v("PlayToService", "mSelectedTarget is Dmr");
            if(!dmrController.isConnected())
            {
                Log.v("PlayToService", "Not bind DLNAService yet, waiting for DLNAService feedback");
            } else
            {
                Log.v("PlayToService", "ready to startMultitask");
                RemoteTarget remotetarget = selectedTarget;
                if(multitaskSession == null)
                {
                    Log.d("PlayToService", (new StringBuilder()).append("startMultitask(").append(remotetarget.getFriendlyDisplayName()).append(")").toString());
                    multitaskSession = new MultitaskService();
                    // The session takes the controller's messenger and remote service, which is
                    // why it is built only after isConnected is true.
                    multitaskSession.initialize(mContext, mMultitaskCallbackAdapter, remotetarget, dmrController.getMessenger(), dmrController.getRemoteService(), mAnalyticsTracker);
                }
            }
        } else
        {
            Log.e("PlayToService", "unknown mSelectedTarget");
        }
    }

    private void stopMultitask()
    {
        if(multitaskSession != null)
        {
            Log.d("PlayToService", "stopMultitask()");
            multitaskSession.release();
            multitaskSession = null;
        }
    }

    final void stopServiceIfIdle()
    {
        // Both conditions are needed: a connected target or any registered listener keeps the
        // service alive. activeTargetStatus comes from the last foreground update, so
        // setSelectedTarget calls updateForegroundService before this.
        if(activeTargetStatus == PlayToConstantData.REMOTE_TARGET_STATE_NOT_CONNECTED && callbacks.getRegisteredCallbackCount() == 0)
        {
            Log.w("PlayToService", "Stop PlayTo Service since there has no register client and active target");
            stopSelf();
        }
    }

    /**
     * Picks the target from the controllers, not from selectedTarget, with Wfd taking precedence
     * over Dmr. Either target puts the service in the foreground, and no target takes it out. It
     * then sends a sticky PLAYTO_STATUS_CHANGED broadcast with the same extras as
     * sendActiveTargetStatus, so receivers registered later still get the last status.
     */
    final void updateForegroundService()
    {
        Log.v("PlayToService", "updateForegroundService()");
        RemoteTarget wfd = wfdController.getActiveTarget();
        RemoteTarget dmr = dmrController.getActiveDmr();
        RemoteTarget obj;
        if(wfd != null)
        {
            startForegroundWithNotification(wfd);
            obj = wfd;
        } else
        if(dmr != null)
        {
            startForegroundWithNotification(dmr);
            obj = dmr;
        } else
        {
            stopForegroundState();
            obj = null;
        }
        Log.d("PlayToService", (new StringBuilder()).append("updateStickyBroadcastStatus(").append(obj).append(")").toString());
        Intent intent = new Intent("com.teltario.playto.action.PLAYTO_STATUS_CHANGED");
        Bundle bundle = new Bundle();
        if(obj != null)
        {
            // getPriority is read as the connection state; startForegroundWithNotification and
            // onCreate compare it against the same REMOTE_TARGET_STATE constants.
            bundle.putInt("active_target_status", obj.getPriority());
            int i;
            if(obj instanceof Wfd)
                i = PlayToConstantData.REMOTE_TARGET_TYPE_WFD;
            else
                i = PlayToConstantData.REMOTE_TARGET_TYPE_DMR;
            bundle.putInt("active_target_type", i);
            bundle.putString("active_target_friendly_name", obj.getFriendlyDisplayName());
        } else
        {
            // With no target only the status extra is set; the type and name extras are absent.
            bundle.putInt("active_target_status", PlayToConstantData.REMOTE_TARGET_STATE_NOT_CONNECTED);
        }
        intent.putExtras(bundle);
        mContext.sendStickyBroadcast(intent);
    }

    private void stopForegroundState()
    {
        Log.v("PlayToService", "stopForeground()");
        // Resetting the status here is what lets stopServiceIfIdle treat the service as idle;
        // stopForeground(true) also removes the notification.
        activeTargetStatus = PlayToConstantData.REMOTE_TARGET_STATE_NOT_CONNECTED;
        stopForeground(true);
    }

    /**
     * A Wfd is disconnected whenever it is selected or still connected; a Dmr only when it is the
     * selection. A Wfd selection is cleared before the controller is told to disconnect; a Dmr's
     * controller goes first, so clients already read status 0 when the selection is cleared.
     */
    final void disconnectActiveTarget()
    {
        if(!(selectedTarget instanceof Wfd) && !hasActiveWfdTarget()){
            if(selectedTarget instanceof Dmr){
                dmrController.disconnect();
                setSelectedTarget(null);
            }else{
                Log.d("PlayToService", "Skip this disconnect request");
            }
        }else{
            setSelectedTarget(null);
            wfdController.disconnect();
        }
    }

    /**
     * Calls onConnected on every listener, whatever the new state, walking from the last index
     * down. beginBroadcast and finishBroadcast are paired, and a listener that throws is logged
     * while the rest still run.
     */
    private void broadcastStatusToClients()
    {
        if(callbacks != null)
        {
            for(int i = callbacks.beginBroadcast(); i > 0; i--)
            {
                int j = i - 1;
                try
                {
                    ((RemoteTargetListener)callbacks.getBroadcastItem(j)).onConnected();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }

            callbacks.finishBroadcast();
        }
    }

    static AlertDialog clearWifiDisableDialog(PlayToService playtoservice, AlertDialog alertdialog)
    {
        // Clearing the reference lets a later start command show the Wi-Fi dialog again; the
        // method always returns null.
        playtoservice.wifiDisableDialog = null;
        return null;
    }

    // Hands the PlayTo service binder to the given messenger.
    static void sendPlayToBinder(PlayToService playtoservice, Messenger messenger)
    {
        Message message = Message.obtain();
        message.what = PlayToConstantData.CMD_FEEDBACK_AIDL_BINDER;
        Bundle bundle = new Bundle();
        bundle.putBinder("key.aidl.binder", playtoservice.playToStub.asBinder());
        message.setData(bundle);
        try
        {
            messenger.send(message);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Records the target's priority as activeTargetStatus and fills one reused notification
     * builder. The text reads connecting only for REMOTE_TARGET_STATE_CONNECTING and connected
     * otherwise. Tapping the notification starts a service intent with the PLAYTO_SETTINGS action,
     * the action startPlayToDialog maps to its settings dialog.
     */
    private void startForegroundWithNotification(RemoteTarget remotetarget)
    {
        Log.v("PlayToService", "startForeground()");
        Intent intent = new Intent("com.teltario.playto.action.PLAYTO_SETTINGS");
        PendingIntent pendingintent = PendingIntent.getService(mContext, 0, intent, 0);
        Resources resources = mContext.getResources();
        activeTargetStatus = remotetarget.getPriority();
        if(mNotificationBuilder == null)
            mNotificationBuilder = new android.app.Notification.Builder(mContext);
        mNotificationBuilder.setContentTitle(resources.getString(R.string.app_name));
        int i;
        if(activeTargetStatus == PlayToConstantData.REMOTE_TARGET_STATE_CONNECTING)
            i = R.string.play_to_notification_connecting_message;
        else
            i = R.string.play_to_notification_connected_message;
        mNotificationBuilder.setContentText(resources.getString(i, remotetarget.getFriendlyDisplayName()));
        mNotificationBuilder.setContentIntent(pendingintent);
        mNotificationBuilder.setSmallIcon(R.drawable.notification_playto_icon);
        mNotificationBuilder.setOngoing(true);
        mNotificationBuilder.setShowWhen(false);
        // The icon id doubles as the notification id, so each call replaces the same ongoing
        // notification.
        startForeground(R.drawable.notification_playto_icon, mNotificationBuilder.build());
    }

    // Replies to the given messenger with the current active target status.
    static void sendActiveTargetStatus(PlayToService playtoservice, Messenger messenger)
    {
        RemoteTarget wfd = playtoservice.wfdController.getActiveTarget();
        RemoteTarget dmr = playtoservice.dmrController.getActiveDmr();
        RemoteTarget obj;
        if(wfd != null)
            obj = wfd;
        else
        if(dmr != null)
            obj = dmr;
        else
            obj = null;
        Bundle bundle = new Bundle();
        if(obj != null)
        {
            bundle.putInt("active_target_status", obj.getPriority());
            int i;
            if(obj instanceof Wfd)
                i = PlayToConstantData.REMOTE_TARGET_TYPE_WFD;
            else
                i = PlayToConstantData.REMOTE_TARGET_TYPE_DMR;
            bundle.putInt("active_target_type", i);
            bundle.putString("active_target_friendly_name", obj.getFriendlyDisplayName());
        } else
        {
            bundle.putInt("active_target_status", PlayToConstantData.REMOTE_TARGET_STATE_NOT_CONNECTED);
        }
        Message message = Message.obtain();
        // The reply uses what 105 and carries the same extras as the sticky status broadcast in
        // updateForegroundService.
        message.what = 105;
        message.setData(bundle);
        try
        {
            messenger.send(message);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * PLAYTO_SETTINGS opens the settings variant of the dialog activity and any other action opens
     * the plain one. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
     */
    final void startPlayToDialog(String s)
    {
        String s1;

        if (s.equals("com.teltario.playto.action.PLAYTO_SETTINGS"))
        {
            s1 = "com.teltario.playto.action.START_PLAYTO_DIALOG_SETTINGS";
        } else
        {
            s1 = "com.teltario.playto.action.START_PLAYTO_DIALOG";
        }

        Intent intent = new Intent(s1);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        mContext.startActivity(intent);
    }

    /**
     * Sends a bare message with no data to mPlayToClientMessenger; sendClientEvent103 and 104
     * differ only in the what code.
     */
    static void sendClientEvent102(PlayToService playtoservice)
    {
        Message message = Message.obtain();
        message.what = PlayToConstantData.CMD_FEEDBACK_PHOTO_ERROR;
        try
        {
            playtoservice.mPlayToClientMessenger.send(message);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Uses the same reverse-order broadcast as broadcastStatusToClients but delivers text to
     * onMessage; the null check covers calls after onDestroy has cleared callbacks.
     */
    final void broadcastMessage(String s)
    {
        if(callbacks != null)
        {
            for(int i = callbacks.beginBroadcast(); i > 0; i--)
            {
                int j = i - 1;
                try
                {
                    ((RemoteTargetListener)callbacks.getBroadcastItem(j)).onMessage(s);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }

            callbacks.finishBroadcast();
        }
    }

    static void sendClientEvent103(PlayToService playtoservice)
    {
        Message message = Message.obtain();
        message.what = PlayToConstantData.CMD_FEEDBACK_PHOTO_PLAYED;
        try
        {
            playtoservice.mPlayToClientMessenger.send(message);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    static void sendClientEvent104(PlayToService playtoservice)
    {
        Message message = Message.obtain();
        message.what = PlayToConstantData.CMD_FEEDBACK_PHOTO_STOPPED;
        try
        {
            playtoservice.mPlayToClientMessenger.send(message);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public IBinder onBind(Intent intent)
    {
        Log.i("PlayToService", "onBind()");
        // Every bind returns the same Messenger binder, so client requests all arrive in
        // PlayToMessageHandler.
        return mMessenger.getBinder();
    }

    /**
     * Builds the controllers, then restores a Wfd connection that already exists. A connecting Wfd
     * only refreshes the foreground state and sticky broadcast. A connected Wfd goes through
     * setSelectedTarget, so the toast, analytics and listeners all see it. Any other Wfd state
     * changes nothing, and with no Wfd the foreground state and sticky broadcast are reset to not
     * connected.
     */
    public void onCreate()
    {
        super.onCreate();
        Log.i("PlayToService", "onCreate()");
        mContext = this;
        mContext.setTheme(android.R.style.Theme_DeviceDefault_Light);
        mAnalyticsTracker = new PlayToAnalyticsTracker(mContext);
        messageHandler = new PlayToMessageHandler(this);
        mMessenger = new Messenger(messageHandler);
        // Sets activeTargetStatus to not connected before any target is restored.
        stopForegroundState();
        mWifiManager = (WifiManager)mContext.getSystemService("wifi");
        wfdController = new WfdManager(mContext);
        wfdController.setListener(mWfdListener);
        dmrController = new DmrManager(mContext);
        dmrController.setCallback(mDmrListener);
        Wfd wfd = wfdController.getActiveTarget();
        if(wfd != null)
            switch(wfd.getPriority())
            {
            default:
                break;

            case PlayToConstantData.REMOTE_TARGET_STATE_CONNECTING:
                Log.d("PlayToService", "initState(): Try to restore current Wfd connection status: Connecting");
                updateForegroundService();
                break;

            case PlayToConstantData.REMOTE_TARGET_STATE_CONNECTED:
                Log.d("PlayToService", "initState(): Try to restore current Wfd connection status: Connected");
                setSelectedTarget(wfd);
                break;
            }
        else
            updateForegroundService();
        wifiDisableDialog = null;
        disconnectDialog = null;
    }

    /**
     * Stops the multitask session, then detaches each controller's listener before releasing that
     * controller. It kills the callback list, releases the tracker (which unregisters its
     * observer) and dismisses any showing dialog. Fields are nulled last.
     */
    public void onDestroy()
    {
        super.onDestroy();
        Log.i("PlayToService", "onDestroy()");
        stopMultitask();
        wfdController.removeListener();
        wfdController.release();
        dmrController.clearCallback();
        dmrController.release();
        stopForegroundState();
        // kill unregisters every callback before the list itself is nulled below.
        callbacks.kill();
        mAnalyticsTracker.release(mContext);
        if(disconnectDialog != null && disconnectDialog.isShowing())
            disconnectDialog.dismiss();
        disconnectDialog = null;
        if(wifiDisableDialog != null && wifiDisableDialog.isShowing())
            wifiDisableDialog.dismiss();
        wifiDisableDialog = null;
        mContext = null;
        mWifiManager = null;
        callbacks = null;
        selectedTarget = null;
        multitaskSession = null;
        wfdController = null;
        dmrController = null;
        mNotificationBuilder = null;
    }

    public void onRebind(Intent intent)
    {
        Log.i("PlayToService", "onRebind()");
    }

    public int onStartCommand(Intent intent, int i, int j)
    {
        // A null intent means the system restarted the sticky service; it stops again only if no
        // target is active and no listener is registered.
        if(intent == null)
        {
            Log.i("PlayToService", "onStartCommand(): Restart PlayTo Service, intent = null");
            Log.v("PlayToService", "handleServiceLifeCycle()");
            if(!hasActiveTarget())
            {
                Log.v("PlayToService", "handleServiceLifeCycle(): no active target, try to stop PlayTo Service");
                stopServiceIfIdle();
            }
        } else
        {
            String s = intent.getAction();
            Log.i("PlayToService", (new StringBuilder()).append("onStartCommand(): ").append(intent).append(" action = ").append(s).toString());
            String action = intent.getAction();
            // START_PLAYTO_SERVICE with playto_command user_switch_background disconnects and may
            // stop the service; without that command it only keeps the service started.
            if(action.equals("com.teltario.playto.action.START_PLAYTO_SERVICE"))
            {
                if(intent.getExtras() != null)
                {
                    String command = intent.getExtras().getString("playto_command");
                    if(command != null && command.equals("user_switch_background"))
                    {
                        disconnectActiveTarget();
                        stopServiceIfIdle();
                    }
                }
            } else
            if(selectedTarget != null)
            {
                if(action.equals("com.teltario.playto.action.DISCONNECT_FROM_PLAYTO"))
                {
                    disconnectActiveTarget();
                } else
                if(disconnectDialog != null)
                {
                    Log.v("PlayToService", "mDisconnectDialog should be single instance");
                } else
                {
                    boolean isWfd = selectedTarget instanceof Wfd;
                    DisconnectClickListener disconnectClickListener = new DisconnectClickListener(this);
                    NoOpClickListener noOpClickListener = new NoOpClickListener(this);
                    // A Wfd selection gets the mirroring title and text; the friendly name fills
                    // the string, which is then parsed as HTML.
                    disconnectDialog = (new android.app.AlertDialog.Builder(mContext)).setCancelable(true).setTitle(isWfd ? R.string.play_to_connection_established_dialog_title_wfd : R.string.play_to_connection_established_dialog_title).setMessage(Html.fromHtml(mContext.getResources().getString(isWfd ? R.string.screen_is_mirroring_to_specific_device : R.string.play_to_connection_established_dialog_message, new Object[] {
        selectedTarget.getFriendlyDisplayName()
    }))).setPositiveButton(android.R.string.ok, noOpClickListener).setNegativeButton(R.string.play_to_connection_established_dialog_disconnect_text, disconnectClickListener).setOnDismissListener(new ClearTargetDismissListener(this)).create();
                    // A system alert window lets a service, having no
                    // activity, show the dialog.
                    disconnectDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    disconnectDialog.show();
                }
            } else
            {
                boolean flag2;
                // flag2 is true when a Wi-Fi dialog is already showing or has just been shown,
                // which holds back the PlayTo dialog.
                if(wifiDisableDialog != null)
                {
                    Log.v("PlayToService", "mWifiDisableDialog should be single instance");
                    flag2 = true;
                } else
                if(!mWifiManager.isWifiEnabled())
                {
                    // China region builds use the WLAN wording; the Yes listener is handed the
                    // action that arrived with this intent.
                    wifiDisableDialog = (new android.app.AlertDialog.Builder(mContext)).setTitle(PlayToConfig.isChinaRegion ? R.string.turn_on_wlan_dialog_title : R.string.turn_on_wifi_dialog_title).setMessage(PlayToConfig.isChinaRegion ? R.string.turn_on_wlan_dialog_message : R.string.turn_on_wifi_dialog_message).setPositiveButton(R.string.yes, new EnableWifiClickListener(this, action)).setNegativeButton(R.string.no, new CancelDialogClickListener(this)).setOnCancelListener(new CancelDialogListener(this)).setOnDismissListener(new ClearPendingDismissListener(this)).create();
                    wifiDisableDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    wifiDisableDialog.show();
                    flag2 = true;
                } else
                {
                    flag2 = false;
                }
                if(!flag2)
                    startPlayToDialog(action);
            }
        }
        // START_STICKY asks the system to restart the service after it is killed, delivering the
        // null intent handled above.
        return START_STICKY;
    }

    public boolean onUnbind(Intent intent)
    {
        Log.i("PlayToService", "onUnbind()");
        stopServiceIfIdle();
        // Returning true makes later binds go through onRebind; unbinding a client may leave the
        // service idle, hence the check first.
        return true;
    }

}
