package com.google.analytics.tracking.android;

/**
 * Stores a reported flag in the given settings.
 */
final class G implements I {

  private GoogleAnalytics jb;

  G(GoogleAnalytics target) {
    this.jb = target;
  }

  @Override
  public final void r(boolean value) {
    // Writes the reported flag straight into the settings field.
    this.jb.iY = value;
  }

}
