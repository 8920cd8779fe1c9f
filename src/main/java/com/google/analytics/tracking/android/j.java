package com.google.analytics.tracking.android;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Dispatcher contract exposing its queue and its worker thread.
 */
interface j {
    void a(I callback);

    void a(Map map);

    void dispatch();

    LinkedBlockingQueue cf();

    Thread getThread();

    void a(k callback);

    void o(boolean powerSave);
}
