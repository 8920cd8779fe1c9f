package com.google.analytics.tracking.android;

import java.util.Collection;
import java.util.Map;

/**
 * Dispatch, enqueue with time, path and a collection, and an interval setter.
 */
interface h {
    void dispatch();

    void a(Map map, long time, String path, Collection collection);

    void a(long interval);
}
