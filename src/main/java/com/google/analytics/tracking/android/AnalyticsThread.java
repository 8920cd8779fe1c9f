/*
 * Contract for the worker that takes hit maps, dispatches them, exposes its queue and thread, and
 * answers client-id and opt-out requests.
 */
package com.google.analytics.tracking.android;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

interface AnalyticsThread {
    void requestAppOptOut(AppOptOutCallback callback);

    void sendHit(Map map);

    void dispatch();

    LinkedBlockingQueue getQueue();

    Thread getThread();

    void requestClientId(ClientIdCallback callback);

    void setAppOptOut(boolean appOptOut);
}
