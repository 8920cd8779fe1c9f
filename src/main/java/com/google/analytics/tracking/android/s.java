/*
 * Clock for the proxy that reads the current system time in milliseconds.
 */
package com.google.analytics.tracking.android;

final class s implements l {
    s(GAServiceProxy proxy) {
    }

    @Override
    public final long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
