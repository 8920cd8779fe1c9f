package com.google.analytics.tracking.android;

/**
 * Formatter for param values.
 */
public interface M {
  /**
   * Turns a raw value into its url form.
   */
  String format(String value);
}
