/*
 * Timer task that calls the proxy's co method when it fires; the byte constructor argument is
 * unused.
 */
package com.google.analytics.tracking.android;

import java.util.TimerTask;

final class y extends TimerTask {
    private GAServiceProxy hl;

    private y(GAServiceProxy proxy) {
        this.hl = proxy;
    }

    y(GAServiceProxy proxy, byte b) {
        this(proxy);
    }

    @Override
    public final void run() {
        this.hl.co();
    }
}
