/*
 * Told the new flag when power save mode switches on or off.
 */
package com.google.analytics.tracking.android;

interface PowerSaveModeListener {
    void onPowerSaveModeChanged(boolean powerSave);
}
