package com.google.analytics.tracking.android;

/**
 * Runnable that triggers the dispatch of hits.
 */
final class B implements Runnable {

  private z hJ;

  B(z tracker) {
    this.hJ = tracker;
  }

  @Override
  public final void run() {
    // Dispatch is delegated to the tracker's sender.
    hJ.hG.dispatch();
  }
}
