package com.google.analytics.tracking.android;

final class q implements i {
    private GAServiceManager gY;

    q(GAServiceManager manager) {
        this.gY = manager;
    }

    @Override
    public final void n(boolean powerSave) {
        // Keeps the current connectivity and changes only power-save state.
        this.gY.a(powerSave, this.gY.connected);
    }
}
