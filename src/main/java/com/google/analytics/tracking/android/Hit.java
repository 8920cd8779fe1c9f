/*
 * Holds one hit's parameter map, timestamp, path and command list in final fields; each getter
 * returns the same reference given to the constructor.
 */
package com.google.analytics.tracking.android;

import java.util.List;
import java.util.Map;

final class Hit {
    private final List hx;
    private final Map hv;
    private final String path;
    private final long hw;

    public Hit(Map params, long time, String path, List list) {
        this.hv = params;
        this.hw = time;
        this.path = path;
        this.hx = list;
    }

    public final Map getParams() {
        return this.hv;
    }

    public final long getTime() {
        return this.hw;
    }

    public final List getCommands() {
        return this.hx;
    }

    public final String getPath() {
        return this.path;
    }
}
