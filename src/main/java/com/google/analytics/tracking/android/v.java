/*
 * Idle-check timer task for the proxy, which keeps rescheduling a fresh copy of itself on the
 * proxy's timer hh every hk milliseconds.
 */
package com.google.analytics.tracking.android;

import java.util.TimerTask;

final class v extends TimerTask {
    private GAServiceProxy hl;

    private v(GAServiceProxy proxy) {
        this.hl = proxy;
    }

    v(GAServiceProxy proxy, byte b) {
        this(proxy);
    }

    // Disconnects an idle service connection, otherwise checks again later.
    @Override
    public final void run() {
        // All three must hold; for example, with hk 300000 and the last hit 400000 ms ago, an
        // empty queue and a connected service cause a disconnect.
        if (this.hl.state == GAServiceProxy.ConnectState.CONNECTED_SERVICE && this.hl.queue.isEmpty() && this.hl.lastHitTime + this.hl.hk < this.hl.clock.currentTimeMillis()) {
            Log.d("Disconnecting due to inactivity");
            this.hl.disconnect();
            return;
        }
        // A new instance is scheduled because a TimerTask that has already been scheduled cannot
        // be scheduled again.
        this.hl.hh.schedule(new v(this.hl), this.hl.hk);
    }
}
