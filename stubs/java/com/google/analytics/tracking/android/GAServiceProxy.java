package com.google.analytics.tracking.android;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stands in for the analytics SDK's service proxy (its missing internal). The analytics service and
 * server can't be had here, so the proxy never connects and its connection timers (v, w, y, t) are not
 * started: hits wait in hd until a dispatch hands them on to the local store.
 */
final class GAServiceProxy {
    volatile GAServiceProxy$ConnectState ha = GAServiceProxy$ConnectState.DISCONNECTED;
    final Queue<Hit> hd = new ConcurrentLinkedQueue<Hit>();
    /** Time of the latest hit. */
    volatile long gZ;
    /** Idle time after which a connection is closed. */
    final long hk = 300000L;
    final l hj = new s(this);
    /** Timer of the connection; with no connection it is never made. */
    Timer hh;

    final void putHit(Map<String, String> params, long time, String path, List commands) {
        hd.add(new Hit(params, time, path, commands));
        gZ = hj.currentTimeMillis();
    }

    final void dispatch() {
        cl();
    }

    /** Hands the queued hits on to the local store and dispatches it. */
    final synchronized void cl() {
        HitStore store = GAServiceManager.getInstance().getStore();
        for (Hit hit = hd.poll(); hit != null; hit = hd.poll()) {
            store.putHit(hit.getParams(), hit.getTime(), hit.getPath(), hit.getCommands());
        }
        store.dispatch();
    }

    /** Connects; with no service to connect to, the attempt fails at once. */
    final void co() {
        ha = GAServiceProxy$ConnectState.CONNECTING;
        cn();
    }

    /** The connection failed: hits keep waiting for a dispatch. */
    final void cn() {
        Log.w("No analytics service; hits wait for dispatch");
        ha = GAServiceProxy$ConnectState.DISCONNECTED;
    }

    final void cp() {
        ha = GAServiceProxy$ConnectState.DISCONNECTED;
    }
}
