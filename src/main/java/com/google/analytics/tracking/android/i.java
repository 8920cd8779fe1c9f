package com.google.analytics.tracking.android;

/**
 * Notified when power-save mode changes.
 */
interface i {
    void n(boolean powerSave);
}
