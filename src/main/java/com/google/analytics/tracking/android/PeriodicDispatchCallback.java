/*
 * Handler callback that turns each what-1 message carrying DISPATCH_TOKEN into a manager dispatch
 * and schedules the next one.
 */
package com.google.analytics.tracking.android;

import android.os.Handler;
import android.os.Message;

final class PeriodicDispatchCallback implements Handler.Callback {
    private GAServiceManager gY;

    PeriodicDispatchCallback(GAServiceManager manager) {
        this.gY = manager;
    }

    @Override
    public final boolean handleMessage(Message message) {
        if (1 == message.what && GAServiceManager.DISPATCH_TOKEN.equals(message.obj)) {
            // Usage recording is switched off around the call so timer-driven dispatches are not
            // recorded as DISPATCH usage.
            GAUsage.getInstance().setDisableUsage(true);
            this.gY.dispatch();
            GAUsage.getInstance().setDisableUsage(false);
            // Reposts only while the period is positive and power save is off; a period of 14400
            // gives the next message in 14400000 ms.
            if (this.gY.dispatchPeriod > 0 && !this.gY.powerSaveMode) {
                Message obtainMessage = this.gY.handler.obtainMessage(1, GAServiceManager.DISPATCH_TOKEN);
                this.gY.handler.sendMessageDelayed(obtainMessage, (long) (this.gY.dispatchPeriod * 1000));
            }
        }
        // Returning true for every message stops the Handler from running its own handleMessage.
        return true;
    }
}
