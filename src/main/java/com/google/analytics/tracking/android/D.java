package com.google.analytics.tracking.android;

/**
 * Passes the tracker's flag to a boolean callback.
 */
final class D implements Runnable {

  private z hJ;
  private I hL;

  D(z tracker, I callback) {
    this.hJ = tracker;
    this.hL = callback;
  }

  @Override
  public final void run() {
    // Reads the flag when the task runs, not when it is created.
    hL.r(hJ.hA);
  }
}
