/*
 * Connection contract: connect, disconnect, and send hits with time, path and commands.
 */
package com.google.analytics.tracking.android;

import java.util.List;
import java.util.Map;

interface c {
    void connect();

    void disconnect();

    void cc();

    void a(Map map, long time, String path, List list);
}
