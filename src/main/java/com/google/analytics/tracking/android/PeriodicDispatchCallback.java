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
        if (1 == message.what && GAServiceManager.gN.equals(message.obj)) {
            GAUsage.getInstance().setDisableUsage(true);
            this.gY.dispatch();
            GAUsage.getInstance().setDisableUsage(false);
            if (this.gY.gR > 0 && !this.gY.gW) {
                Message obtainMessage = this.gY.handler.obtainMessage(1, GAServiceManager.gN);
                Handler handler = this.gY.handler;
                handler.sendMessageDelayed(obtainMessage, (long) (this.gY.gR * 1000));
            }
        }
        return true;
    }
}
