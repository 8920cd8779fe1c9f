package com.google.analytics.tracking.android;

/**
 * Stands in for the analytics SDK's utils (its missing internal): the value parsers of the formatters.
 */
final class Utils {
    private Utils() {
    }

    /** True for "true", "yes" and "1", in any case. */
    static boolean parseBoolean(String value) {
        return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** The number a string holds, or 0 when it holds none. */
    static double parseDouble(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            Log.e("Cannot parse a number from " + value);
            return 0;
        }
    }
}
