package com.google.analytics.tracking.android;

/**
 * Stores a reported flag in the given settings.
 */
final class AppOptOutSaver implements AppOptOutCallback {

  private GoogleAnalytics googleAnalytics;

  /**
   * Keeps the given settings object; each report overwrites its appOptOut field, so the last
   * report wins.
   */
  AppOptOutSaver(GoogleAnalytics googleAnalytics) {
    this.googleAnalytics = googleAnalytics;
  }

  @Override
  public final void reportAppOptOut(boolean appOptOut) {
    // Writes the reported flag straight into the settings field.
    this.googleAnalytics.appOptOut = appOptOut;
  }

}
