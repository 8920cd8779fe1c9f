package com.google.analytics.tracking.android;

/**
 * Stores a reported client id in the given settings.
 */
final class ClientIdSaver implements ClientIdCallback {

  private GoogleAnalytics googleAnalytics;

  /**
   * Keeps the given settings object; each report overwrites clientId, so the last report wins,
   * null included.
   */
  ClientIdSaver(GoogleAnalytics googleAnalytics) {
    this.googleAnalytics = googleAnalytics;
  }

  @Override
  public final void reportClientId(String clientId) {
    // Writes the reported client id straight into the settings field.
    this.googleAnalytics.clientId = clientId;
  }
}
