package com.google.analytics.tracking.android;

/**
 * Stands in for the analytics SDK's clock (its missing internal): the time source of the service proxy.
 */
interface l {
    long currentTimeMillis();
}
