/*
 * Connect-timeout timer task: if the proxy is still CONNECTING when it fires, the connection is
 * reported as failed.
 */
package com.google.analytics.tracking.android;

import java.util.TimerTask;

final class w extends TimerTask {
    private GAServiceProxy hl;

    private w(GAServiceProxy proxy) {
        this.hl = proxy;
    }

    w(GAServiceProxy proxy, byte b) {
        this(proxy);
    }

    @Override
    public final void run() {
        if (this.hl.state == GAServiceProxy.ConnectState.CONNECTING) {
            this.hl.onConnectionFailed();
        }
    }
}
