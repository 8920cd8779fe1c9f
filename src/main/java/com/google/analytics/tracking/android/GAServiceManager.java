/*
 * Singleton that coordinates hit dispatch. initialize stores the application context and the
 * dispatcher, then dispatches at once if a dispatch was requested. getStore must follow
 * initialize: on its first call it builds the local hit store, the Handler that carries the
 * repeating DISPATCH_TOKEN message, and a connectivity receiver. PeriodicDispatchCallback reads
 * the handler, dispatchPeriod and powerSaveMode fields directly to repost that message, while
 * updatePowerSaveMode and updateConnectivityStatus cancel it when power saving or offline and post
 * it again when both clear.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

/**
 * Process-wide dispatch manager; periodic dispatch runs on the main-looper handler created in getStore.
 */
public final class GAServiceManager implements NetworkListener {
    // Token identifying the periodic dispatch message.
    static final Object DISPATCH_TOKEN;
    private static GAServiceManager gX;
    Handler handler;
    /**
     * Also read by PeriodicDispatchCallback, which stops reposting while this is set.
     */
    boolean powerSaveMode;
    private volatile AnalyticsThread gQ;
    private Context gO;
    boolean connected;
    private NetworkReceiver gV;
    /**
     * Seconds between periodic dispatches, starting at 1800; handler delays are this times 1000
     * ms, and a value of zero or less keeps getStore, updatePowerSaveMode and the callback from
     * scheduling.
     */
    int dispatchPeriod;
    /**
     * Pending-dispatch flag; it starts true, so the first initialize calls dispatch on the new
     * dispatcher.
     */
    private boolean gS;
    private PowerSaveModeListener gU;
    /**
     * Starts true; while set, getStore registers the connectivity receiver once.
     */
    private boolean gT;
    private HitStore gP;

    static {
        DISPATCH_TOKEN = new Object();
    }

    private GAServiceManager() {
        this.dispatchPeriod = 1800;
        this.gS = true;
        this.connected = true;
        this.gT = true;
        this.gU = new ManagerPowerSaveListener(this);
        this.powerSaveMode = false;
    }

    public static GAServiceManager getInstance() {
        if (gX == null) {
            gX = new GAServiceManager();
        }
        return gX;
    }

    // The argument is not applied; the period is always set to 14400 seconds.
    public final synchronized void setDispatchPeriod(int period) {
        if (this.handler == null) {
            Log.w("Need to call initialize() and be in fallback mode to start dispatch.");
            this.dispatchPeriod = 14400;
        } else {
            GAUsage.getInstance().setUsage(GAUsage.Field.SET_DISPATCH_PERIOD);
            // Removes only a message that could be pending: one exists only when not power saving,
            // connected and the old period was positive.
            if (!(this.powerSaveMode || !this.connected || this.dispatchPeriod <= 0)) {
                this.handler.removeMessages(1, DISPATCH_TOKEN);
            }
            this.dispatchPeriod = 14400;
            // The new message waits 14400 s × 1000 = 14400000 ms, matching the period just stored.
            if (!(this.powerSaveMode || !this.connected)) {
                Message obtainMessage = this.handler.obtainMessage(1, DISPATCH_TOKEN);
                this.handler.sendMessageDelayed(obtainMessage, 14400000L);
            }
        }
    }

    final synchronized void initialize(Context context, AnalyticsThread dispatcher) {
        // Only the first call has an effect; later calls keep the first context and dispatcher.
        if (this.gO == null) {
            // The application context is kept rather than the caller's, since this singleton
            // outlives any one component.
            this.gO = context.getApplicationContext();
            if (this.gQ == null) {
                this.gQ = dispatcher;
                if (this.gS) {
                    dispatcher.dispatch();
                }
            }
        }
    }

    final synchronized void updatePowerSaveMode(boolean powerSave, boolean isConnected) {
        // Nothing changes unless either flag differs; handler must already exist, so getStore has
        // to run first.
        if (!(this.powerSaveMode == powerSave && this.connected == isConnected)) {
            if ((powerSave || !isConnected) && this.dispatchPeriod > 0) {
                this.handler.removeMessages(1, DISPATCH_TOKEN);
            }
            // Example: period 1800, going from offline back to connected with power save off posts
            // a message 1800000 ms later; going offline instead only removes the pending one.
            if (!(powerSave || !isConnected || this.dispatchPeriod <= 0)) {
                Message obtainMessage = this.handler.obtainMessage(1, DISPATCH_TOKEN);
                this.handler.sendMessageDelayed(obtainMessage, (long) (this.dispatchPeriod * 1000));
            }
            StringBuilder stringBuilder = new StringBuilder("PowerSaveMode ");
            stringBuilder.append((powerSave || !isConnected) ? "initiated." : "terminated.");
            Log.d(stringBuilder.toString());
            this.powerSaveMode = powerSave;
            this.connected = isConnected;
        }
    }

    @Override
    public final synchronized void updateConnectivityStatus(boolean isConnected) {
        // Keeps the current power-save flag and changes only connectivity, so the same
        // cancel/repost rules apply.
        updatePowerSaveMode(this.powerSaveMode, isConnected);
    }

    public final synchronized void dispatch() {
        if (this.gQ == null) {
            Log.w("dispatch call queued.  Need to call GAServiceManager.getInstance().initialize().");
            // Remembered so that the dispatcher's dispatch runs as soon as initialize installs
            // it.
            this.gS = true;
        } else {
            GAUsage.getInstance().setUsage(GAUsage.Field.DISPATCH);
            this.gQ.dispatch();
        }
    }

    final synchronized HitStore getStore() {
        if (this.gP == null) {
            if (this.gO == null) {
                // The store needs the application context, so initialize must be called first.
                throw new IllegalStateException("Cant get a store unless we have a context");
            }
            this.gP = new LocalHitStore(this.gU, this.gO);
        }
        if (this.handler == null) {
            this.handler = new Handler(this.gO.getMainLooper(), new PeriodicDispatchCallback(this));
            if (this.dispatchPeriod > 0) {
                // First periodic message; with the default 1800 s it fires after 1800000 ms.
                this.handler.sendMessageDelayed(this.handler.obtainMessage(1, DISPATCH_TOKEN), (long) (this.dispatchPeriod * 1000));
            }
        }
        if (this.gV == null && this.gT) {
            this.gV = new NetworkReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            this.gO.registerReceiver(this.gV, intentFilter);
        }
        return this.gP;
    }
}
