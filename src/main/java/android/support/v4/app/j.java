package android.support.v4.app;

import com.teltario.playto.multitask.Log;

/**
 * The analytics SDK's own log.
 */
public final class j {

    private static final String ANALYTICS_TAG = "GAV3";

    private j() {
    }

    /** The analytics SDK's error log. */
    public static void b(String msg) {
        Log.e(ANALYTICS_TAG, msg);
    }

    /** The analytics SDK's debug log. */
    public static void d(String msg) {
        Log.d(ANALYTICS_TAG, msg);
    }

    /** The analytics SDK's warning log. */
    public static void f(String msg) {
        Log.w(ANALYTICS_TAG, msg);
    }
}
