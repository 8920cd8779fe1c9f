package com.google.analytics.tracking.android;

/**
 * Callback that receives a boolean.
 */
public interface I {
  /**
   * Called once with the boolean being reported.
   */
  void r(boolean value);
}
