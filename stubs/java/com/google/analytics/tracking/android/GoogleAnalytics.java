package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Map;

/**
 * Stands in for the analytics SDK's GoogleAnalytics (its missing internal): the process-wide entry that
 * makes trackers and holds the hit thread.
 */
public final class GoogleAnalytics implements HitSender {
    private static GoogleAnalytics instance;
    final AnalyticsThread thread;
    /** The opt-out and client id as the hit thread reports them (AppOptOutSaver, ClientIdSaver). */
    volatile boolean appOptOut;
    volatile String clientId;
    private volatile boolean debug;

    private GoogleAnalytics(Context context) {
        thread = new GAThread(context);
        thread.requestAppOptOut(new AppOptOutSaver(this));
        thread.requestClientId(new ClientIdSaver(this));
        GAServiceManager.getInstance().initialize(context, thread);
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context);
        }
        return instance;
    }

    public final Tracker getTracker(String trackingId) {
        // A new tracker on each call, unlike the SDK, which reuses one per id.
        return new Tracker(trackingId, this);
    }

    /** Opts the app out of (true) or into (false) sending; hits are dropped while opted out. */
    public final void setAppOptOut(boolean appOptOut) {
        thread.setAppOptOut(appOptOut);
        thread.requestAppOptOut(new AppOptOutSaver(this));
    }

    /** Logs each hit that is sent. */
    public final void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public final void sendHit(Map map) {
        if (debug) {
            Log.d("Sending hit " + map);
        }
        thread.sendHit(map);
    }
}
