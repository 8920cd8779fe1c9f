package com.google.analytics.tracking.android;

/**
 * Formatter for booleans.
 */
final class BooleanFormatter implements ValueFormatter {
  /**
   * Always produces "1" or "0", never null.
   */
  @Override
  public final String format(String value) {
    // Any value Utils.parseBoolean accepts becomes "1"; everything else, "0".
    return Utils.parseBoolean(value) ? "1" : "0";
  }
}
