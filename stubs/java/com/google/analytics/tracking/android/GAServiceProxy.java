package com.google.analytics.tracking.android;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stands in for the analytics SDK's service proxy (its missing internal). The analytics service and
 * server can't be had here, so the proxy never connects and its connection timers (v, w, y, t) are not
 * started: hits wait in the queue until a dispatch hands them on to the local store.
 */
final class GAServiceProxy {
    /** Connection states of the proxy. */
    enum ConnectState {
        DISCONNECTED, CONNECTING, CONNECTED_SERVICE
    }

    volatile ConnectState state = ConnectState.DISCONNECTED;
    final Queue<Hit> queue = new ConcurrentLinkedQueue<Hit>();
    /** Time of the latest hit. */
    volatile long lastHitTime;
    /** Idle time after which a connection is closed. */
    final long hk = 300000L;
    final l clock = new s(this);
    /** Timer of the connection; with no connection it is never made. */
    Timer hh;

    final void putHit(Map<String, String> params, long time, String path, List commands) {
        queue.add(new Hit(params, time, path, commands));
        lastHitTime = clock.currentTimeMillis();
    }

    final void dispatch() {
        sendQueue();
    }

    /** Hands the queued hits on to the local store and dispatches it. */
    final synchronized void sendQueue() {
        HitStore store = GAServiceManager.getInstance().getStore();
        for (Hit hit = queue.poll(); hit != null; hit = queue.poll()) {
            store.putHit(hit.getParams(), hit.getTime(), hit.getPath(), hit.getCommands());
        }
        store.dispatch();
    }

    /** Connects; with no service to connect to, the attempt fails at once. */
    final void co() {
        state = ConnectState.CONNECTING;
        onConnectionFailed();
    }

    /** The connection failed: hits keep waiting for a dispatch. */
    final void onConnectionFailed() {
        Log.w("No analytics service; hits wait for dispatch");
        state = ConnectState.DISCONNECTED;
    }

    final void disconnect() {
        state = ConnectState.DISCONNECTED;
    }
}
