package com.google.analytics.tracking.android;

/**
 * Callback that receives a boolean.
 */
public interface AppOptOutCallback {
  /**
   * Called once with the boolean being reported.
   */
  void reportAppOptOut(boolean appOptOut);
}
