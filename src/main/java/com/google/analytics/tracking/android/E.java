package com.google.analytics.tracking.android;

/**
 * Passes the client id to a string callback.
 */
final class E implements Runnable {

  private z hJ;
  private k hM;

  E(z tracker, k callback) {
    this.hJ = tracker;
    this.hM = callback;
  }

  @Override
  public final void run() {
    // Reads the client id when the task runs, not when it is created.
    hM.z(hJ.hE);
  }

}
