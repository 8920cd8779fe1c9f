/*
 * Stores hits with their time, path and commands, dispatches them, and accepts an interval.
 */
package com.google.analytics.tracking.android;

import java.util.Collection;
import java.util.Map;

interface HitStore {
    void dispatch();

    void putHit(Map map, long time, String path, Collection collection);

    void setDispatchPeriod(long interval);
}
