package com.google.analytics.tracking.android;

/**
 * Formatter for booleans.
 */
final class P implements M {
  @Override
  public final String format(String value) {
    // Any value ac.J accepts becomes "1"; everything else, "0".
    return ac.J(value) ? "1" : "0";
  }
}
