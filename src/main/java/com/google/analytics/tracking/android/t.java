package com.google.analytics.tracking.android;

/**
 * Runnable that calls sendQueue on the proxy.
 */
final class t implements Runnable {
    private GAServiceProxy hl;

    t(GAServiceProxy proxy) {
        this.hl = proxy;
    }

    @Override
    public final void run() {
        this.hl.sendQueue();
    }
}
