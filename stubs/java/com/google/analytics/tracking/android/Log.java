package com.google.analytics.tracking.android;

/**
 * Stands in for the analytics SDK's log (its missing internal): its messages go to android.util.Log
 * under the tag "GAV3".
 */
final class Log {

    private static final String TAG = "GAV3";

    private Log() {
    }

    static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }

    static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    static void w(String msg) {
        android.util.Log.w(TAG, msg);
    }
}
