/*
 * Forwards each power-save mode change to the held service manager, passing the manager's current
 * connected flag back unchanged.
 */
package com.google.analytics.tracking.android;

final class ManagerPowerSaveListener implements PowerSaveModeListener {
    private GAServiceManager gY;

    ManagerPowerSaveListener(GAServiceManager manager) {
        this.gY = manager;
    }

    @Override
    public final void onPowerSaveModeChanged(boolean powerSave) {
        this.gY.updatePowerSaveMode(powerSave, this.gY.connected);
    }
}
