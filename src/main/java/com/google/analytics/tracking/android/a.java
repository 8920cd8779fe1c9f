/*
 * Helper offering UTF-8 URL encoding, a check for whether an ads class loads, an ads-gated random
 * id, and the platform SDK level.
 */
package com.google.analytics.tracking.android;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class a {
    private boolean gD;

    static String encode(String s) {
        try {
            // UTF-8 is a charset every JVM must support, so the catch only converts the checked
            // exception into an error.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError("URL encoding failed for: " + s);
        }
    }

    a() {
        boolean installed = false;
        try {
            String name = "com.google.ads.AdRequest";
            // forName throws rather than returning null when the class is absent, so that path
            // leaves installed false through the empty catch.
            if (Class.forName(name) != null) {
                installed = true;
            }
        } catch (ClassNotFoundException e) {
        }
        this.gD = installed;
    }

    // Returns 0 unless the ads SDK is on the class path.
    final int bZ() {
        if (!this.gD) {
            return 0;
        }
        // Each call draws a fresh id through the shared b instance.
        return b.ca().cb();
    }

    public static int version() {
        try {
            // Build.VERSION.SDK holds the API level as a string; an unparsable value is logged and
            // reported as 0.
            return Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            Log.e("Invalid version number: " + Build.VERSION.SDK);
            return 0;
        }
    }
}
