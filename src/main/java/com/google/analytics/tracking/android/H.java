package com.google.analytics.tracking.android;

/**
 * Stores a reported client id in the given settings.
 */
final class H implements k {

  private GoogleAnalytics jb;

  H(GoogleAnalytics target) {
    this.jb = target;
  }

  @Override
  public final void z(String clientId) {
    // Writes the reported client id straight into the settings field.
    this.jb.hE = clientId;
  }
}
