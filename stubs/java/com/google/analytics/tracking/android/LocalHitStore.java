package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the analytics SDK's local hit store (its missing internal). There is no server to send
 * to, so stored hits stay here; while none are stored, the manager is asked to save power.
 */
final class LocalHitStore implements HitStore {
    private final PowerSaveModeListener powerSaveListener;
    final List<Hit> hits = new ArrayList<Hit>();

    LocalHitStore(PowerSaveModeListener powerSaveListener, Context context) {
        this.powerSaveListener = powerSaveListener;
    }

    @Override
    public final synchronized void putHit(Map map, long time, String path, Collection commands) {
        hits.add(new Hit(map, time, path, new ArrayList(commands)));
    }

    @Override
    public final synchronized void dispatch() {
        Log.d(hits.size() + " hits stored, no server to send them to");
        powerSaveListener.onPowerSaveModeChanged(hits.isEmpty());
    }

    @Override
    public final void setDispatchPeriod(long interval) {
        // The dispatch period is kept and run by the manager (GAServiceManager).
    }
}
