/*
 * Single-method callback that receives an integer status code.
 */
package com.google.analytics.tracking.android;

public interface g {
    void C(int status);
}
