package com.google.analytics.tracking.android;

/**
 * Formatter for param values.
 */
public interface ValueFormatter {
  /**
   * Turns a raw value into its url form.
   */
  String format(String value);
}
